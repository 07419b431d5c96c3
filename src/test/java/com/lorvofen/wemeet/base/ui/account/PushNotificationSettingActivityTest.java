/*
 * Drives the on/off switches of the push notification and outside mode screens, both opened from
 * the settings screen. After each flip, the test reads back the type-0 prefs the notify store
 * keeps for the logged-in user. A switch is flipped by a synthetic touch: a down at x=1, then an
 * up at x=1 for off or x=1000 for on. The first test shows that the message, sound and vibration
 * prefs are linked. Turning messages off clears all three, and turning sound on sets messages
 * again while vibration stays off.
 */
package com.lorvofen.wemeet.base.ui.account;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.lorvofen.wemeet.R;
import com.lorvofen.wemeet.Start;
import com.lorvofen.wemeet.im.ui.SettingActivity;
import com.lorvofen.wemeet.support.Users;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

/** The push-notification and outside-mode switches of the settings screen, kept per user. */
@RunWith(RobolectricTestRunner.class)
public class PushNotificationSettingActivityTest extends BackendTestCase {

	@Before
	public void logIn() {
		Users.logIn(app, "13800000103", "Sun");
	}

	/** A tap released on the left half of a switch turns it off, on the right half on. */
	private static void slide(View slipButton, boolean on) {
		// An up at 1000 lands on the right half of any switch narrower than 2000 pixels, and an up
		// at 1 lands on the left half of any switch at least 2 pixels wide; the down is always at
		// x=1.
		float x = on ? 1000 : 1;
		long t = SystemClock.uptimeMillis();
		slipButton.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
		slipButton.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, 1, 0));
	}

	/**
	 * Clicks a settings row and returns the activity it started, made running by Start.follow.
	 */
	private Activity open(int item) throws Exception {
		Activity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
		settings.findViewById(item).performClick();
		return Start.follow(settings);
	}

	@Test
	public void messagesOffSilencesSoundAndVibration() throws Exception {
		Activity push = open(R.id.rl_set_notification_out);
		slide(push.findViewById(R.id.set_message), false);
		// Prefs come back as a map of string flags, "1" for on and "0" for off, and they are read
		// again after each slide.
		Map<String, String> prefs = app.getCoreClient().getNotifyStore().loadPrefsByType(app.getLoginUser().getUid(), 0);
		assertEquals("0", prefs.get("set_new_msg"));
		assertEquals("0", prefs.get("set_sound_msg"));
		assertEquals("0", prefs.get("set_vibrator_msg"));

		// turning sound back on turns messages on too, vibration stays off
		slide(push.findViewById(R.id.set_sound), true);
		prefs = app.getCoreClient().getNotifyStore().loadPrefsByType(app.getLoginUser().getUid(), 0);
		assertEquals("1", prefs.get("set_new_msg"));
		assertEquals("1", prefs.get("set_sound_msg"));
		assertEquals("0", prefs.get("set_vibrator_msg"));
	}

	@Test
	public void outsideModeIsStoredOnAndOff() throws Exception {
		Activity outside = open(R.id.rl_set_outside_mode);
		slide(outside.findViewById(R.id.meet_set_out_side), true);
		assertEquals("1", app.getCoreClient().getNotifyStore()
				.loadPrefsByType(app.getLoginUser().getUid(), 0).get("out_side_mode"));
		slide(outside.findViewById(R.id.meet_set_out_side), false);
		assertEquals("0", app.getCoreClient().getNotifyStore()
				.loadPrefsByType(app.getLoginUser().getUid(), 0).get("out_side_mode"));
	}
}
