/*
 * Walks the phone registration screens against a local BackendServer: phone and password with a
 * confirm dialog, then the code screen, then the profile screen. sendCode drives the first screen
 * and returns the screen it leads to, and each test uses its own phone number. The full flow must
 * end on MainActivity with the new nickname on the logged-in user. A code containing a letter must
 * leave the code screen in place with the verify-error toast.
 */
package com.lorvofen.wemeet.im.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.app.Dialog;
import android.widget.EditText;

import com.lorvofen.wemeet.R;
import com.lorvofen.wemeet.Start;
import com.lorvofen.wemeet.base.ui.MainActivity;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.BackendServer;

/**
 * Registration: phone and password, the SMS code, then the profile; the new account is logged in
 * and lands on the main screen. A wrong code stays on the code screen.
 */
@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {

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

	/**
	 * Types the phone and a fixed password, taps next, confirms in the dialog that next opened,
	 * and returns the screen Start.follow reaches; the confirm button is looked up on the latest
	 * dialog, so that dialog must be the one next opened.
	 */
	private static Activity sendCode(String telephone) throws InterruptedException {
		Activity screen = Robolectric.buildActivity(RegisterTelephoneAvtivity.class).setup().get();
		type(screen, R.id.meet_input_tel_num, telephone);
		type(screen, R.id.meet_set_password, "secret1");
		screen.findViewById(R.id.meet_ref_next).performClick();
		Dialog confirm = ShadowDialog.getLatestDialog();
		confirm.findViewById(R.id.meet_reg_sure).performClick();
		return Start.follow(screen);
	}

	@Test
	public void phoneCodeAndProfileRegisterAndLogIn() throws Exception {
		WeMeetApplication app = (WeMeetApplication) RuntimeEnvironment.getApplication();
		// Only this test binds the core service; the wrong-code test stops on the code screen.
		Start.bindCoreService(app);

		Activity code = sendCode("13800000003");
		assertEquals(RegisterCodeActivity.class, code.getClass());

		// The stub records the code it sent for each phone, so the test can type the real one.
		type(code, R.id.input_code_number_editext, BackendServer.smsCode("13800000003"));
		code.findViewById(R.id.meet_reg_code_next).performClick();
		Activity profile = Start.follow(code);
		assertEquals(RegisterUserInfoActivity.class, profile.getClass());

		type(profile, R.id.wemeet_reg_user_nickname, "Wang");
		profile.findViewById(R.id.wemeet_reg_finish).performClick();
		assertEquals(MainActivity.class, Start.follow(profile).getClass());
		// The nickname typed on the profile screen must reach the logged-in user.
		assertNotNull(app.getLoginUser());
		assertEquals("Wang", app.getLoginUser().getNickname());
	}

	@Test
	public void wrongCodeStaysOnTheCodeScreen() throws Exception {
		Activity code = sendCode("13800000004");
		// 0000x holds a letter, so it can never match a sent code.
		type(code, R.id.input_code_number_editext, "0000x");
		code.findViewById(R.id.meet_reg_code_next).performClick();
		// The same activity coming back from Start.follow means the code screen stayed open.
		assertEquals(code, Start.follow(code));
		assertEquals(code.getString(R.string.meet_verify_error), ShadowToast.getTextOfLatestToast());
	}
}
