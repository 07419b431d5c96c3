/*
 * Checks that the place chooser hands a typed address back to its caller and offers it again on
 * the next launch. The test opens the chooser twice while logged in. The first run gets its
 * address through the launch intent and confirms it. The second run gets no address, waits for the
 * saved list to load, and picks the only row. The second half passes only if the first run's
 * confirm stored the address where the second run reads it.
 */
package com.lorvofen.wemeet.controller.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.lorvofen.wemeet.im.core.entity.account.User;
import com.lorvofen.wemeet.preference.WeMeetApplication;
import com.lorvofen.wemeet.R;
import com.lorvofen.wemeet.support.Users;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

/** The event place chooser: a typed address is handed back and saved; next time it is listed and can be picked. */
@RunWith(RobolectricTestRunner.class)
public class EventLocationChooserActivityTest {

	@Test
	public void typedAddressIsSavedAndOfferedAgain() throws Exception {
		// The count of one asserted below depends on the stores starting with no saved address.
		Users.freshStores();
		WeMeetApplication app = (WeMeetApplication) RuntimeEnvironment.getApplication();
		User me = new User();
		me.setUid(40106);
		me.setLogin_status(1);
		app.login(me);

		// The "address" extra fills the text field, which the next assertion checks before
		// anything is confirmed.
		EventLocationChooserActivity first = Robolectric.buildActivity(EventLocationChooserActivity.class,
				new Intent().putExtra("address", "Park gate")).setup().get();
		assertEquals("Park gate", ((EditText) first.findViewById(R.id.wemeet_location)).getText().toString());
		// Confirming has to both finish the screen and put the field's text into the result intent
		// under the same "address" key.
		first.findViewById(R.id.wemeet_ok_btn).performClick();
		assertTrue(first.isFinishing());
		assertEquals(Activity.RESULT_OK, Shadows.shadowOf(first).getResultCode());
		assertEquals("Park gate", Shadows.shadowOf(first).getResultIntent().getStringExtra("address"));

		// Launched with an empty intent, so any address shown can only come from what the first
		// run saved.
		EventLocationChooserActivity second = Robolectric.buildActivity(EventLocationChooserActivity.class,
				new Intent()).setup().get();
		ListView list = (ListView) second.findViewById(R.id.wemeet_location_list);
		// The list fills asynchronously, so the main looper is idled every 50 ms for up to 10
		// seconds until a row appears; if time runs out the count assertion below fails instead of
		// hanging.
		for (long end = System.currentTimeMillis() + 10000; list.getCount() == 0
				&& System.currentTimeMillis() < end; Thread.sleep(50)) {
			ShadowLooper.idleMainLooper();
		}
		assertEquals(1, list.getCount());
		// The list has no child views until Robolectric populates it, and getChildAt(0) would then
		// be null.
		Shadows.shadowOf(list).populateItems();
		list.performItemClick(list.getChildAt(0), 0, 0);
		assertTrue(second.isFinishing());
		assertEquals("Park gate", Shadows.shadowOf(second).getResultIntent().getStringExtra("address"));
	}
}
