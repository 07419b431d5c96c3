package com.lorvofen.wemeet.base.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.support.v4.view.ViewPager;

import com.lorvofen.wemeet.R;
import com.lorvofen.wemeet.Start;
import com.lorvofen.wemeet.im.core.entity.account.User;
import com.lorvofen.wemeet.im.ui.FirstInstallActivity;
import com.lorvofen.wemeet.im.ui.UserLoginActivity;
import com.lorvofen.wemeet.preference.WeMeetApplication;
import com.lorvofen.wemeet.im.core.ImDatabaseHelper;
import com.lorvofen.wemeet.search.core.SearchDatabase;
import com.lorvofen.wemeet.story.core.ProcessSingletons;
import com.lorvofen.wemeet.story.core.StoryDatabase;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.BackendServer;

/**
 * The start chain: the launcher checks the version against the backend, then the first run goes
 * through the guide to the register-or-login screen; a later run goes to the register-or-login
 * screen when no account was saved, to the login screen when the saved one logged out, and to the
 * main screen while it is logged in.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchActivityTest {

	/**
	 * The launcher checks the version against the backend, so the stub must be running.
	 */
	@BeforeClass
	public static void startBackend() throws Exception {
		BackendServer.start();
	}

	@Before
	public void newProcess() {
		// a new app process: the databases it keeps open are opened again in this test's folder
		ProcessSingletons.forget(ImDatabaseHelper.class, StoryDatabase.class, SearchDatabase.class);
	}

	@Test
	public void firstRunGoesThroughTheGuideToTheFirstInstallScreen() throws Exception {
		// The screen the launcher leads to after its check is the guide.
		Activity guide = Start.follow(Robolectric.buildActivity(LaunchActivity.class).setup().get());
		assertEquals(WelcomeActivity.class, guide.getClass());

		// the start button is on the fourth page
		((ViewPager) guide.findViewById(R.id.wowo_launcher_pager)).setCurrentItem(3);
		guide.findViewById(R.id.juweimi_welcome_experience).performClick();
		Activity next = Start.follow(guide);
		assertEquals(FirstInstallActivity.class, next.getClass());
		// The guide finishes itself, so Back from the next screen does not return to it.
		assertTrue(guide.isFinishing());
		// The guide leaves isFirstIn set to true. A later test sets it the same way to skip the
		// guide.
		assertTrue(guide.getSharedPreferences("app_experience_2", Context.MODE_PRIVATE).getBoolean("isFirstIn", false));
	}

	@Test
	public void laterRunsGoToFirstInstallLoginOrMainByTheSavedAccount() throws Exception {
		WeMeetApplication app = (WeMeetApplication) RuntimeEnvironment.getApplication();
		// Marks the guide as done, so this run starts like a later run.
		app.getSharedPreferences("app_experience_2", Context.MODE_PRIVATE).edit().putBoolean("isFirstIn", true).commit();
		// No account saved yet: the register-or-login screen.
		assertEquals(FirstInstallActivity.class,
				Start.follow(Robolectric.buildActivity(LaunchActivity.class).setup().get()).getClass());

		// an account that logged in once and out again stays saved for the next login
		User user = new User(0);
		user.setUid(100001);
		user.setTelephone("13800000001");
		user.setPassword("e14fcd72fc01736928c70c08a0328de5");
		// A login status of 1 marks the account as logged in.
		user.setLogin_status(1);
		assertTrue(app.login(user));
		// Logging out keeps the account saved, which sends the next launch to the login screen.
		assertTrue(app.markLoggedOut());
		assertEquals(UserLoginActivity.class,
				Start.follow(Robolectric.buildActivity(LaunchActivity.class).setup().get()).getClass());

		// still logged in: straight to the main screen
		assertTrue(app.login(user));
		// The core service is bound before launching; MainActivityTest does the same for a
		// logged-in user.
		Start.bindCoreService(app);
		assertEquals(MainActivity.class,
				Start.follow(Robolectric.buildActivity(LaunchActivity.class).setup().get()).getClass());
	}
}
