/*
 * Walks the account-name registration flow against a local BackendServer. The flow goes from
 * account and password, to phone and SMS code on UserRegTelephoneActivity, to the nickname on
 * UserRegInfoActivity. Each step is tapped and followed with Start.follow, and the class of the
 * screen reached is checked. The flow must end on MainActivity with the logged-in user's phone set
 * to the number typed on the phone screen.
 */
package com.lorvofen.wemeet.im.ui;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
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

import stubserver.BackendServer;

/**
 * The second registration flow: an account name and password first, then phone and SMS code,
 * then the profile; the new account is logged in and lands on the main screen.
 */
@RunWith(RobolectricTestRunner.class)
public class UserRegWemeetAccountActivityTest {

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
	public void accountNameFlowRegistersAndLogsIn() throws Exception {
		WeMeetApplication app = (WeMeetApplication) RuntimeEnvironment.getApplication();
		// Bound before any screen opens, because the flow ends logged in on MainActivity.
		Start.bindCoreService(app);

		Activity account = Robolectric.buildActivity(UserRegWemeetAccountActivity.class).setup().get();
		type(account, R.id.wemeet_account, "wangwu1");
		type(account, R.id.wemeet_reg_account_password, "secret1");
		account.findViewById(R.id.next_button).performClick();
		Activity phone = Start.follow(account);
		assertEquals(UserRegTelephoneActivity.class, phone.getClass());

		type(phone, R.id.input_phone_number_editext, "13800000008");
		// The get-code tap is followed first, so the stub has issued a code for this phone before
		// the code is read.
		phone.findViewById(R.id.meet_get_code).performClick();
		Start.follow(phone);
		// The code comes from the stub for the number typed just above.
		type(phone, R.id.input_code_number_editext, BackendServer.smsCode("13800000008"));
		phone.findViewById(R.id.next_button).performClick();
		Activity profile = Start.follow(phone);
		assertEquals(UserRegInfoActivity.class, profile.getClass());

		type(profile, R.id.wemeet_reg_user_nickname, "Wu");
		profile.findViewById(R.id.wemeet_reg_finish).performClick();
		assertEquals(MainActivity.class, Start.follow(profile).getClass());
		// The logged-in user carries the phone from the second step, not only the account name
		// from the first.
		assertEquals("13800000008", app.getLoginUser().getTelephone());
	}

}
