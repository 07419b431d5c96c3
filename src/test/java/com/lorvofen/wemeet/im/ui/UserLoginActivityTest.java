/*
 * Tests the login screen against a local BackendServer, using an account registered under a phone
 * number of its own. Before each test the singleton databases are dropped, the account is
 * registered if the stub still issues a code for it, and the core service is bound. login types
 * the account and password, taps login, and returns the screen it leads to. The tests check that a
 * good login reaches MainActivity, that a short or a wrong password keeps the screen with the
 * password-error toast, and that after markLoggedOut a new login screen is prefilled and logs in
 * with the saved password.
 */
package com.lorvofen.wemeet.im.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;

import com.lorvofen.wemeet.R;
import com.lorvofen.wemeet.Start;
import com.lorvofen.wemeet.base.ui.MainActivity;
import com.lorvofen.wemeet.im.core.api.UserApi;
import com.lorvofen.wemeet.im.core.entity.account.User;
import com.lorvofen.wemeet.im.util.CommonUtils;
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
import org.robolectric.shadows.ShadowToast;

import stubserver.BackendServer;

/**
 * Login: a typed account and password reach the main screen once the message stream is online;
 * a short or a wrong password shows "password error" and stays; a saved account logs in with its
 * saved password.
 */
@RunWith(RobolectricTestRunner.class)
public class UserLoginActivityTest {

	private static final String TELEPHONE = "13800000002";
	/**
	 * Set before each test and read to check the logged-in user.
	 */
	private WeMeetApplication app;

	@BeforeClass
	public static void startBackend() throws Exception {
		BackendServer.start();
	}

	@Before
	public void registerAccountAndBindCoreService() {
		// a new app process: the databases it keeps open are opened again in this test's folder
		ProcessSingletons.forget(ImDatabaseHelper.class, StoryDatabase.class, SearchDatabase.class);
		app = (WeMeetApplication) RuntimeEnvironment.getApplication();
		UserApi api = new UserApi(app);
		// A code of 0 from sendRegCode is taken to mean the number is still free; otherwise
		// register is skipped, so the setup runs the same whether or not an earlier test already
		// registered the account.
		if (api.sendRegCode(TELEPHONE).getCode() == 0) {
			api.register(TELEPHONE, CommonUtils.md5("secret1"), BackendServer.smsCode(TELEPHONE), "Li", 1);
		}
		// Bound after registration and before any login screen is created.
		Start.bindCoreService(app);
	}

	/**
	 * The same screen comes back when login fails, which the wrong-password test relies on.
	 */
	private Activity login(Activity screen, String account, String password) throws InterruptedException {
		((EditText) screen.findViewById(R.id.wemeet_username)).setText(account);
		((EditText) screen.findViewById(R.id.wemeet_password)).setText(password);
		screen.findViewById(R.id.login_button).performClick();
		return Start.follow(screen);
	}

	@Test
	public void typedAccountLogsInAndOpensTheMainScreen() throws Exception {
		Activity screen = Robolectric.buildActivity(UserLoginActivity.class).setup().get();
		Activity reached = login(screen, TELEPHONE, "secret1");
		assertEquals(MainActivity.class, reached.getClass());
		User user = app.getLoginUser();
		assertNotNull(user);
		assertEquals(TELEPHONE, user.getTelephone());
		// A login with a typed phone and password is expected to record login type 1.
		assertEquals(1, user.getLoginType());
	}

	@Test
	public void shortOrWrongPasswordShowsItsMessageAndStays() throws Exception {
		Activity screen = Robolectric.buildActivity(UserLoginActivity.class).setup().get();
		String passwordError = screen.getString(R.string.meet_password_error);

		// 12345 is the short password and secret2 is long enough but wrong; both must keep the
		// screen and show the same toast.
		assertEquals(screen, login(screen, TELEPHONE, "12345"));
		assertEquals(passwordError, ShadowToast.getTextOfLatestToast());

		assertEquals(screen, login(screen, TELEPHONE, "secret2"));
		assertEquals(passwordError, ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void savedAccountLogsInWithItsSavedPassword() throws Exception {
		login(Robolectric.buildActivity(UserLoginActivity.class).setup().get(), TELEPHONE, "secret1");
		// markLoggedOut has to return true before the app is treated as started again.
		assertTrue(app.markLoggedOut());
		// the app is started again: a new process with its own message service
		Start.bindCoreService(app);

		Activity screen = Robolectric.buildActivity(UserLoginActivity.class).setup().get();
		// The new login screen is filled with the saved phone without any typing, and the button
		// is tapped without entering a password.
		assertEquals(TELEPHONE, ((EditText) screen.findViewById(R.id.wemeet_username)).getText().toString());
		screen.findViewById(R.id.login_button).performClick();
		assertEquals(MainActivity.class, Start.follow(screen).getClass());
	}
}
