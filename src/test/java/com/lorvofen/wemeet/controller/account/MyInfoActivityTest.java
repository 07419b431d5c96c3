/*
 * Starts the stub backend once for the class, logs a user in through it and opens the older my
 * info screen. The sex label starts as the man string. Checking the woman button in the sex dialog
 * must, once the request is answered, set the login user's sex to 2 and the label to the woman
 * string. Because that update does not arrive at once, the test polls for up to ten seconds,
 * idling the main looper each round.
 */
package com.lorvofen.wemeet.controller.account;

import static org.junit.Assert.assertEquals;

import android.widget.RadioGroup;
import android.widget.TextView;

import com.lorvofen.wemeet.R;
import com.lorvofen.wemeet.preference.WeMeetApplication;
import com.lorvofen.wemeet.support.Users;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import stubserver.BackendServer;

/** The older "my info" screen: shows me, and a sex chosen in its dialog is sent to the server and shown. */
@RunWith(RobolectricTestRunner.class)
public class MyInfoActivityTest {

	@BeforeClass
	public static void startBackend() throws Exception {
		// Started once for all tests of the class; Users.logIn in the test talks to it.
		BackendServer.start();
	}

	@AfterClass
	public static void stopBackend() {
		BackendServer.stop();
	}

	@Test
	public void sexChangeIsSentAndShown() throws Exception {
		Users.freshStores();
		WeMeetApplication app = (WeMeetApplication) RuntimeEnvironment.getApplication();
		Users.logIn(app, "13800000631", "Eve");

		MyInfoActivity screen = Robolectric.buildActivity(MyInfoActivity.class).setup().get();
		assertEquals("Eve", ((TextView) screen.findViewById(R.id.wowo_user_name)).getText().toString());
		TextView sex = (TextView) screen.findViewById(R.id.wowo_user_sex);
		assertEquals(screen.getString(R.string.wowo_man), sex.getText().toString());

		screen.findViewById(R.id.wowo_set_user_sex).performClick();
		((RadioGroup) ShadowDialog.getLatestDialog().findViewById(R.id.sex)).check(R.id.sex_woman);
		// The loop stops as soon as sex is 2 or after ten seconds; the asserts that follow tell
		// which of the two happened.
		for (long end = System.currentTimeMillis() + 10000; app.getLoginUser().getSex() != 2
				&& System.currentTimeMillis() < end; Thread.sleep(50)) {
			ShadowLooper.idleMainLooper();
		}
		assertEquals(2, app.getLoginUser().getSex());
		assertEquals(screen.getString(R.string.wowo_woman), sex.getText().toString());
	}
}
