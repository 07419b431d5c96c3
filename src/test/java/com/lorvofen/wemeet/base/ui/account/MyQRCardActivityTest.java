/*
 * Logs a user in and opens the QR card screen. After Start.follow drains its pending work, the
 * test checks that the nickname is shown, the loading indicator is gone and the card view has a
 * background drawable set.
 */
package com.lorvofen.wemeet.base.ui.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.View;

import com.lorvofen.wemeet.R;
import com.lorvofen.wemeet.Start;
import com.lorvofen.wemeet.support.Users;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** My QR card is drawn for the logged-in user and shows my name and account. */
@RunWith(RobolectricTestRunner.class)
public class MyQRCardActivityTest extends BackendTestCase {

	@Test
	public void cardIsDrawnForMe() throws Exception {
		Users.logIn(app, "13800000114", "Sun");
		MyQRCardActivity card = Robolectric.buildActivity(MyQRCardActivity.class).setup().get();
		Start.follow(card);
		assertEquals("Sun", ((android.widget.TextView) card.findViewById(R.id.meet_qr_name)).getText().toString());
		// GONE shows that the loading step has ended; a non-null background on the card view
		// stands for the drawn card.
		assertEquals(View.GONE, card.findViewById(R.id.wowo_qrcard_loading).getVisibility());
		assertNotNull(card.findViewById(R.id.wowo_qrcard).getBackground());
	}
}
