/*
 * Registers and logs in a user through UserApi against the local BackendServer, binds the core
 * service, then builds MainActivity and checks its pager. The pager must hold four pages and open
 * on page 1. A new intent with selectedMainPage 3, delivered between pause and resume, must move
 * it to page 3, and two Back presses must step it to 2 and then 1.
 */
package com.lorvofen.wemeet.base.ui;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.KeyEvent;

import com.lorvofen.wemeet.R;
import com.lorvofen.wemeet.Start;
import com.lorvofen.wemeet.im.core.api.UserApi;
import com.lorvofen.wemeet.im.core.entity.account.User;
import com.lorvofen.wemeet.im.util.CommonUtils;
import com.lorvofen.wemeet.im.widget.SlideViewPager;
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
import org.robolectric.android.controller.ActivityController;

import stubserver.BackendServer;

/**
 * The main screen: four pages (messages, camera, stories, channels), opened on the camera or on the
 * page the intent asks for; Back walks toward the camera.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@BeforeClass
	public static void startBackend() throws Exception {
		BackendServer.start();
	}

	/**
	 * Forgetting these process-wide holders before each test makes the next use open the databases
	 * again instead of reusing handles from an earlier test.
	 */
	@Before
	public void newProcess() {
		// a new app process: the databases it keeps open are opened again in this test's folder
		ProcessSingletons.forget(ImDatabaseHelper.class, StoryDatabase.class, SearchDatabase.class);
	}

	@Test
	public void fourPagesOpenOnTheCameraOrTheAskedPageAndBackWalksToTheCamera() throws Exception {
		WeMeetApplication app = (WeMeetApplication) RuntimeEnvironment.getApplication();
		UserApi api = new UserApi(app);
		api.sendRegCode("13800000007");
		// The SMS code is read from BackendServer after sendRegCode, and the password is sent as
		// its MD5 hash, the same form login is given.
		api.register("13800000007", CommonUtils.md5("secret1"), BackendServer.smsCode("13800000007"), "Qian", 1);
		User user = api.login("13800000007", CommonUtils.md5("secret1"));
		user.setLogin_status(1);
		app.login(user);
		Start.bindCoreService(app);

		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = controller.get();
		Start.follow(main);
		SlideViewPager pager = (SlideViewPager) main.findViewById(R.id.meet_main_viewpager);
		assertEquals(4, pager.getAdapter().getCount());
		assertEquals(1, pager.getCurrentItem());

		// pause, newIntent, resume follows the order Android uses to deliver a new intent to a
		// running activity.
		controller.pause().newIntent(new Intent(app, MainActivity.class)
				.putExtra("com.lorvofen.wemeet.extra.selectedMainPage", 3)).resume();
		assertEquals(3, pager.getCurrentItem());

		// Each Back press is a single ACTION_DOWN event passed straight to onKeyDown.
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(2, main.getCurrentPage());
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(1, pager.getCurrentItem());
	}
}
