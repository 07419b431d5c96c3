/*
 * Drives the forgot-password screens against a local BackendServer. The success test first
 * registers the account through UserApi with the SMS code the stub recorded for the phone. It then
 * requests a code on the forgot screen, enters it, and sets a new password on the reset screen. It
 * checks that the flow lands on MainActivity and that logging in with the old password now returns
 * code -2004. The failure test types a code containing a letter and expects the screen to stay in
 * place with the verify-error toast.
 */
package com.lorvofen.wemeet.im.ui;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.EditText;

import com.lorvofen.wemeet.R;
import com.lorvofen.wemeet.Start;
import com.lorvofen.wemeet.base.ui.MainActivity;
import com.lorvofen.wemeet.im.core.api.UserApi;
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
 * Forgot password: the SMS code sent to the account's phone opens the reset screen; the new
 * password replaces the old one and logs the account in.
 */
@RunWith(RobolectricTestRunner.class)
public class ForgetPasswordActivityTest {

	/**
	 * No other class in these tests uses this number, so this class's registration cannot collide
	 * with theirs.
	 */
	private static final String TELEPHONE = "13800000005";

	@BeforeClass
	public static void startBackend() throws Exception {
		BackendServer.start();
	}

	@Before
	public void newProcess() {
		// a new app process: the databases it keeps open are opened again in this test's folder
		ProcessSingletons.forget(ImDatabaseHelper.class, StoryDatabase.class, SearchDatabase.class);
	}

	private static void type(Activity screen, int id, String text) {
		((EditText) screen.findViewById(id)).setText(text);
	}

	@Test
	public void codeOpensResetAndTheNewPasswordLogsIn() throws Exception {
		WeMeetApplication app = (WeMeetApplication) RuntimeEnvironment.getApplication();
		UserApi api = new UserApi(app);
		api.sendRegCode(TELEPHONE);
		// The registration code is read back from the stub after sendRegCode, which has to come
		// first so that the stub holds a code for this phone.
		api.register(TELEPHONE, CommonUtils.md5("secret1"), BackendServer.smsCode(TELEPHONE), "Zhao", 2);
		// Bound before any screen opens, because the reset flow ends logged in on MainActivity.
		Start.bindCoreService(app);

		Activity forget = Robolectric.buildActivity(ForgetPasswordActivity.class).setup().get();
		type(forget, R.id.input_phone_number_editext, TELEPHONE);
		forget.findViewById(R.id.meet_get_code).performClick();
		// Start.follow returns the screen reached after the click; its result is not checked here,
		// and the received code is typed only after it returns.
		Start.follow(forget);
		type(forget, R.id.input_code_number_editext, BackendServer.smsCode(TELEPHONE));
		forget.findViewById(R.id.next_button).performClick();
		Activity reset = Start.follow(forget);
		assertEquals(ReSetPasswordActivity.class, reset.getClass());

		type(reset, R.id.first_password, "secret9");
		reset.findViewById(R.id.meet_sure).performClick();
		assertEquals(MainActivity.class, Start.follow(reset).getClass());
		// The old password, md5-hashed the same way register received it, is refused with code
		// -2004 once the reset has gone through.
		assertEquals(-2004, api.login(TELEPHONE, CommonUtils.md5("secret1")).getCode());
	}

	@Test
	public void wrongCodeStaysAndSaysSo() throws Exception {
		Activity forget = Robolectric.buildActivity(ForgetPasswordActivity.class).setup().get();
		type(forget, R.id.input_phone_number_editext, TELEPHONE);
		// No code was requested in this test, and 12a4 holds a letter.
		type(forget, R.id.input_code_number_editext, "12a4");
		forget.findViewById(R.id.next_button).performClick();
		// When Start.follow gives back the same activity, no new screen was opened.
		assertEquals(forget, Start.follow(forget));
		assertEquals(forget.getString(R.string.meet_verify_error), ShadowToast.getTextOfLatestToast());
	}
}
