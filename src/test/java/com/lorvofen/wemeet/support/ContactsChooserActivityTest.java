/*
 * Launches the contacts chooser under Robolectric with no extras and no backend, clicks its family
 * row and checks the component of the next started intent. If nothing was started,
 * getNextStartedActivity returns null and the test fails with an exception instead of an
 * assertion.
 */
package com.lorvofen.wemeet.support;

import static org.junit.Assert.assertEquals;

import com.lorvofen.wemeet.R;
import com.lorvofen.wemeet.im.ui.FamilyListChatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/** The contacts chooser: its header rows open the lists they name. */
@RunWith(RobolectricTestRunner.class)
public class ContactsChooserActivityTest {

	@Test
	public void familyRowOpensTheFamilyChats() {
		ContactsChooserActivity screen = Robolectric.buildActivity(ContactsChooserActivity.class).setup().get();

		screen.findViewById(R.id.wowo_my_family).performClick();
		assertEquals(FamilyListChatActivity.class.getName(),
				Shadows.shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
	}
}
