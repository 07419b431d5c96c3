package com.lorvofen.wemeet.controller;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.lorvofen.wemeet.R;
import com.lorvofen.wemeet.im.core.entity.account.User;
import com.lorvofen.wemeet.preference.WeMeetApplication;
import com.lorvofen.wemeet.support.Users;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

/** The older notification screen stores its switches where the notifier reads them (type-0 prefs of the user). */
@RunWith(RobolectricTestRunner.class)
public class PushNotificationActivityTest {

	/** A touch lifted on the left half of a switch turns it off, on the right half on. */
	private static void slide(View slipButton, boolean on) {
		float x = on ? 1000 : 1;
		long t = SystemClock.uptimeMillis();
		slipButton.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
		slipButton.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, 1, 0));
	}

	@Test
	public void switchesAreStoredForTheNotifier() {
		// This class starts no backend. The user is built locally with login_status 1 and logged
		// in directly.
		WeMeetApplication app = (WeMeetApplication) RuntimeEnvironment.getApplication();
		Users.freshStores();
		User user = new User();
		user.setUid(20001);
		user.setLogin_status(1);
		app.login(user);
		Activity push = Robolectric.buildActivity(PushNotificationActivity.class).setup().get();

		slide(push.findViewById(R.id.set_message), false);
		// Read with the same uid 20001 and pref type 0 that the notifier reads.
		Map<String, String> prefs = app.getCoreClient().getNotifyStore().loadPrefsByType(20001, 0);
		assertEquals("0", prefs.get("set_new_msg"));
		assertEquals("0", prefs.get("set_sound_msg"));
		assertEquals("0", prefs.get("set_vibrator_msg"));

		// vibration back on turns messages on too, sound stays off
		slide(push.findViewById(R.id.set_shake), true);
		prefs = app.getCoreClient().getNotifyStore().loadPrefsByType(20001, 0);
		assertEquals("1", prefs.get("set_new_msg"));
		assertEquals("0", prefs.get("set_sound_msg"));
		assertEquals("1", prefs.get("set_vibrator_msg"));
	}
}
