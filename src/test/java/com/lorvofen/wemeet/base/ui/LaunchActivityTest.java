/*
 * Drives LaunchActivity under Robolectric against a stub backend that is started before and
 * stopped after every test. Each launch is handed to Start.follow, and the test checks the class
 * of the screen it returns. The first test clicks through the guide. The second seeds the
 * isFirstIn preference and the saved account to choose between the first-install, login and main
 * screens. The third drives everything with synthetic touches through tap, swipeLeft and touch,
 * which idle the main looper and draw frames so that clicks and page scrolls complete before the
 * next check.
 */
package com.lorvofen.wemeet.base.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.lorvofen.wemeet.R;
import com.lorvofen.wemeet.Start;
import com.lorvofen.wemeet.im.core.api.UserApi;
import com.lorvofen.wemeet.im.core.entity.account.User;
import com.lorvofen.wemeet.im.ui.FirstInstallActivity;
import com.lorvofen.wemeet.im.ui.UserLoginActivity;
import com.lorvofen.wemeet.im.util.CommonUtils;
import com.lorvofen.wemeet.preference.WeMeetApplication;
import com.lorvofen.wemeet.im.core.ImDatabaseHelper;
import com.lorvofen.wemeet.search.core.SearchDatabase;
import com.lorvofen.wemeet.story.core.ProcessSingletons;
import com.lorvofen.wemeet.story.core.StoryDatabase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;

import stubserver.BackendServer;

/**
 * The start chain: the launcher checks the version against the backend, then the first run goes
 * through the guide to the register-or-login screen; a later run goes to the register-or-login
 * screen when no account was saved, to the login screen when the saved one logged out, and to the
 * main screen while it is logged in.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchActivityTest {

	// each test has the backend to itself: a test in another graphics mode runs in another sandbox,
	// whose copy of the backend needs the ports free
	@Before
	public void startBackend() throws Exception {
		BackendServer.start();
	}

	@After
	public void stopBackend() {
		BackendServer.stop();
	}

	@Before
	public void newProcess() {
		// a new app process: the databases it keeps open are opened again in this test's folder
		ProcessSingletons.forget(ImDatabaseHelper.class, StoryDatabase.class, SearchDatabase.class);
	}

	@Test
	public void firstRunGoesThroughTheGuideToTheFirstInstallScreen() throws Exception {
		// setup() takes the launcher through create, start and resume, and the test checks only
		// the class of the screen Start.follow returns.
		Activity guide = Start.follow(Robolectric.buildActivity(LaunchActivity.class).setup().get());
		assertEquals(WelcomeActivity.class, guide.getClass());

		// the start button is on the fourth page
		((ViewPager) guide.findViewById(R.id.wowo_launcher_pager)).setCurrentItem(3);
		// performClick fires the handler directly, skipping the shown and on-screen checks that
		// tap makes in the touch test.
		guide.findViewById(R.id.juweimi_welcome_experience).performClick();
		Activity next = Start.follow(guide);
		assertEquals(FirstInstallActivity.class, next.getClass());
		assertTrue(guide.isFinishing());
		// The click must have stored isFirstIn as true; the default of false makes a missing key
		// fail the check.
		assertTrue(guide.getSharedPreferences("app_experience_2", Context.MODE_PRIVATE).getBoolean("isFirstIn", false));
	}

	@Test
	public void laterRunsGoToFirstInstallLoginOrMainByTheSavedAccount() throws Exception {
		WeMeetApplication app = (WeMeetApplication) RuntimeEnvironment.getApplication();
		// commit writes synchronously rather than in the background like apply, so the launcher
		// built on the next line already reads isFirstIn as true and skips the guide.
		app.getSharedPreferences("app_experience_2", Context.MODE_PRIVATE).edit().putBoolean("isFirstIn", true).commit();
		assertEquals(FirstInstallActivity.class,
				Start.follow(Robolectric.buildActivity(LaunchActivity.class).setup().get()).getClass());

		// an account that logged in once and out again stays saved for the next login
		User user = new User(0);
		user.setUid(100001);
		user.setTelephone("13800000001");
		user.setPassword("e14fcd72fc01736928c70c08a0328de5");
		user.setLogin_status(1);
		// login must return true to save the account, and markLoggedOut keeps it saved but marked
		// as logged out.
		assertTrue(app.login(user));
		assertTrue(app.markLoggedOut());
		assertEquals(UserLoginActivity.class,
				Start.follow(Robolectric.buildActivity(LaunchActivity.class).setup().get()).getClass());

		// still logged in: straight to the main screen
		assertTrue(app.login(user));
		// The core service is bound only before the launch expected to reach MainActivity, after
		// the same user is logged in again.
		Start.bindCoreService(app);
		assertEquals(MainActivity.class,
				Start.follow(Robolectric.buildActivity(LaunchActivity.class).setup().get()).getClass());
	}

	/**
	 * The qualifiers set a 360 by 740 dp screen, and native graphics does real layout and drawing,
	 * so the bounds checks in tap and the frames drawn in touch work on real sizes.
	 */
	@Test
	@Config(qualifiers = "w360dp-h740dp")
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void walksByTouchFromTheGuideThroughLoginToEachMainPage() throws Exception {
		WeMeetApplication app = (WeMeetApplication) RuntimeEnvironment.getApplication();
		UserApi api = new UserApi(app);
		// Registration is tried only when sendRegCode returns code 0; otherwise the test goes
		// straight on to log in with this number.
		if (api.sendRegCode("13800000031").getCode() == 0) {
			// The SMS code is read back from the stub backend, and the password is sent as
			// CommonUtils.md5 of the same plain text later typed into the login screen.
			api.register("13800000031", CommonUtils.md5("secret1"), BackendServer.smsCode("13800000031"), "Zhao", 1);
		}
		Start.bindCoreService(app);

		Activity guide = Start.follow(Robolectric.buildActivity(LaunchActivity.class).setup().get());
		((ViewPager) guide.findViewById(R.id.wowo_launcher_pager)).setCurrentItem(3, false);
		// setCurrentItem(3, false) jumps to the page without animation, and tap then requires the
		// start button to be shown and wholly on screen.
		tap(guide, R.id.juweimi_welcome_experience);
		Activity first = Start.follow(guide);
		assertEquals(FirstInstallActivity.class, first.getClass());
		tap(first, R.id.meet_user_login);
		Activity login = Start.follow(first);
		assertEquals(UserLoginActivity.class, login.getClass());
		((EditText) login.findViewById(R.id.wemeet_username)).setText("13800000031");
		((EditText) login.findViewById(R.id.wemeet_password)).setText("secret1");
		tap(login, R.id.login_button);
		Activity main = Start.follow(login);
		assertEquals(MainActivity.class, main.getClass());

		// the camera page opens the messages, which lead back; a swipe goes on to the stories, which lead
		// back to the camera or on to the channels, which lead back to the stories
		ViewPager pager = (ViewPager) main.findViewById(R.id.meet_main_viewpager);
		// Each tap idles and draws 14 frames of 50 ms, so the page index read right after it
		// reflects the finished scroll.
		tap(main, R.id.meet_camera_msg);
		assertEquals(0, pager.getCurrentItem());
		tap(main, R.id.meet_title_previous);
		assertEquals(1, pager.getCurrentItem());
		// The finger moves from 90% to 10% of the pager's width, which should advance it one page.
		swipeLeft(main, pager);
		assertEquals(2, pager.getCurrentItem());
		tap(main, R.id.meet_back_to_camera);
		assertEquals(1, pager.getCurrentItem());
		swipeLeft(main, pager);
		// The second swipe is left unchecked; this tap only lands if that swipe brought the
		// control on screen.
		tap(main, R.id.juweimi_go_to_juweimi);
		assertEquals(3, pager.getCurrentItem());
		tap(main, R.id.meet_back_to_feed);
		// meet_back_to_feed does not move the pager; it starts MainActivity again, which the
		// shadow records as the next started activity.
		Intent back = Shadows.shadowOf(main).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
		// The default of -1 makes a missing extra fail; page 2 is the stories.
		assertEquals(2, back.getIntExtra("com.lorvofen.wemeet.extra.selectedMainPage", -1));
	}

	/** Touches the middle of a control, which must be shown, not 0 px and wholly on the screen. */
	private static void tap(Activity screen, int id) {
		Shadows.shadowOf(Looper.getMainLooper()).idle(); // the screen is laid out before a finger comes
		View view = screen.findViewById(id);
		// The resource entry name labels each failed assertion with the control's id.
		String name = screen.getResources().getResourceEntryName(id);
		View window = screen.getWindow().getDecorView();
		int[] at = new int[2];
		// The location is relative to the window and is compared with the decor view's size, so a
		// clipped or off-screen control fails before it is touched.
		view.getLocationInWindow(at);
		assertTrue(name + " is shown", view.isShown());
		assertTrue(name + " is not 0 px", view.getWidth() > 0 && view.getHeight() > 0);
		assertTrue(name + " lies on the screen", at[0] >= 0 && at[1] >= 0
				&& at[0] + view.getWidth() <= window.getWidth() && at[1] + view.getHeight() <= window.getHeight());
		// Example: a control at x 100, y 200, 80 by 48 px is touched at (140, 224). Because fromX
		// and toX are the same, touch sends no moves.
		float y = at[1] + view.getHeight() / 2f;
		touch(screen, y, at[0] + view.getWidth() / 2f, at[0] + view.getWidth() / 2f);
	}

	/** Drags a finger from the right of the pager to its left. */
	private static void swipeLeft(Activity screen, View pager) {
		int[] at = new int[2];
		pager.getLocationInWindow(at);
		// Example: a pager at x 0 and 1080 px wide is dragged from x 972 to x 108 along its
		// vertical middle.
		touch(screen, at[1] + pager.getHeight() / 2f, at[0] + pager.getWidth() * 0.9f, at[0] + pager.getWidth() * 0.1f);
	}

	/** A finger down at the first x, moved in steps to the last, and up, at one height of the window. */
	private static void touch(Activity screen, float y, float fromX, float toX) {
		View window = screen.getWindow().getDecorView();
		long now = SystemClock.uptimeMillis();
		screen.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, fromX, y, 0));
		// Sends ten moves 10 ms apart, each a tenth further along; from 972 to 108 that is 86.4 px
		// a step. Equal x values skip the loop.
		for (int step = 1; step <= 10 && fromX != toX; step++) {
			screen.dispatchTouchEvent(MotionEvent.obtain(now, now + 10 * step, MotionEvent.ACTION_MOVE,
					fromX + (toX - fromX) * step / 10, y, 0));
		}
		// The up event comes at 120 ms, 20 ms after the last move.
		screen.dispatchTouchEvent(MotionEvent.obtain(now, now + 120, MotionEvent.ACTION_UP, toX, y, 0));
		// the click runs from the main looper; a page change scrolls over the next frames, which the host draws here
		Canvas frame = new Canvas(Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888));
		// Fourteen rounds of 50 ms advance the main looper 700 ms in all, drawing the whole window
		// into the bitmap after each round.
		for (int i = 0; i < 14; i++) {
			Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			window.draw(frame);
		}
	}
}
