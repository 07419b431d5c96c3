/*
 * Covers the settings, about and feedback screens for a logged-in account against a local
 * BackendServer. Before each test the singleton databases are dropped and the account is
 * registered if the stub still accepts a code for it. The account is then logged in through
 * UserApi and handed to the application with its phone, hashed password and login status 1. The
 * tests check that logout opens the login screen while the account stays stored, that the upgrade
 * check reports the latest version, that empty feedback is refused, and that the agreement and
 * privacy pages load bundled assets.
 */
package com.lorvofen.wemeet.im.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.webkit.WebView;
import android.widget.EditText;

import com.lorvofen.wemeet.R;
import com.lorvofen.wemeet.Start;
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
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

import stubserver.BackendServer;

/**
 * The logged-in user's settings and about screens: logout, the upgrade check, feedback, and the
 * agreement and privacy pages.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {

	/**
	 * No other class in these tests uses this number, so registration in logIn cannot clash with
	 * theirs.
	 */
	private static final String TELEPHONE = "13800000006";
	/**
	 * Set in logIn before each test and read by the assertions.
	 */
	private WeMeetApplication app;

	@BeforeClass
	public static void startBackend() throws Exception {
		BackendServer.start();
	}

	@Before
	public void logIn() {
		// a new app process: the databases it keeps open are opened again in this test's folder
		ProcessSingletons.forget(ImDatabaseHelper.class, StoryDatabase.class, SearchDatabase.class);
		app = (WeMeetApplication) RuntimeEnvironment.getApplication();
		UserApi api = new UserApi(app);
		// A code of 0 from sendRegCode is taken to mean the number is not yet registered. Any
		// other code skips register and goes straight to login, so logIn works whether or not an
		// earlier test has already registered the account.
		if (api.sendRegCode(TELEPHONE).getCode() == 0) {
			api.register(TELEPHONE, CommonUtils.md5("secret1"), BackendServer.smsCode(TELEPHONE), "Sun", 1);
		}
		// login returns the backend's user. The phone and password hash are set on it before
		// app.login, and the logout test later expects the stored account to carry this phone.
		User user = api.login(TELEPHONE, CommonUtils.md5("secret1"));
		user.setTelephone(TELEPHONE);
		user.setPassword(CommonUtils.md5("secret1"));
		user.setLogin_status(1);
		app.login(user);
	}

	@Test
	public void logoutReturnsToLoginAndKeepsTheAccount() throws Exception {
		Activity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
		settings.findViewById(R.id.wowo_exit_login).performClick();
		assertEquals(UserLoginActivity.class, Start.follow(settings).getClass());
		// After logout no user is logged in, yet findLatestAccount still returns the stored
		// account with its phone.
		assertNull(app.getLoginUser());
		assertEquals(TELEPHONE, app.getCoreClient().getAccountDao().findLatestAccount().getTelephone());
	}

	@Test
	public void upgradeCheckAsksTheBackend() throws Exception {
		Activity about = Robolectric.buildActivity(AboutUsActivity.class).setup().get();
		about.findViewById(R.id.wowo_about_check_update).performClick();
		// Followed so that the backend reply has arrived before the toast and the upgrade info are
		// read.
		Start.follow(about);
		// the backend's latest version is the app's own
		assertEquals(about.getString(R.string.meet_latest_version), ShadowToast.getTextOfLatestToast());
		assertNotNull(app.getUpgradeInfo());
		// Upgrade level 0 goes with the latest-version toast checked above.
		assertEquals(0, app.getUpgradeInfo().getUpgradeLevel());
	}

	@Test
	public void feedbackIsSentOnlyWhenWritten() throws Exception {
		Activity feedback = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
		EditText text = (EditText) feedback.findViewById(R.id.wowo_back_feed);
		// The first tap is made with the text box still empty.
		feedback.findViewById(R.id.wowo_backfeed_submit).performClick();
		assertEquals(feedback.getString(R.string.meet_feedback_empty), ShadowToast.getTextOfLatestToast());

		text.setText("the camera page starts slowly");
		feedback.findViewById(R.id.wowo_backfeed_submit).performClick();
		Start.follow(feedback);
		// After a successful submit the text box is cleared and the commit toast is shown.
		assertEquals("", text.getText().toString());
		assertEquals(feedback.getString(R.string.meet_feedback_commit), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void agreementAndPrivacyShowTheBundledPages() throws Exception {
		Activity about = Robolectric.buildActivity(AboutUsActivity.class).setup().get();
		about.findViewById(R.id.wowo_about_service_agreement).performClick();
		// Each tap is followed to the screen it opens, and that screen's WebView must have loaded
		// the bundled asset URL.
		Activity agreement = Start.follow(about);
		assertEquals("file:///android_asset/agreement.html",
				Shadows.shadowOf((WebView) agreement.findViewById(R.id.wowo_agreementweb)).getLastLoadedUrl());

		about.findViewById(R.id.wowo_about_idea_privacypolicy).performClick();
		Activity privacy = Start.follow(about);
		assertEquals("file:///android_asset/privacy.html",
				Shadows.shadowOf((WebView) privacy.findViewById(R.id.wowo_privacyweb)).getLastLoadedUrl());
	}
}
