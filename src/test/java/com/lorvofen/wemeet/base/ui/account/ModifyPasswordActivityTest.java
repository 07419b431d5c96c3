/*
 * Tests the change-password flow reached from AccountSafetyActivity for a freshly logged-in user.
 * typeAndSubmit passes the old-password dialog, fills both new-password fields and taps confirm.
 * One test checks that a matching password is stored and accepted by login; the other checks that
 * a mismatch or "bad pass!" only shows a toast and leaves the stored password as it was.
 */
package com.lorvofen.wemeet.base.ui.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;

import com.lorvofen.wemeet.R;
import com.lorvofen.wemeet.Start;
import com.lorvofen.wemeet.im.core.api.UserApi;
import com.lorvofen.wemeet.im.util.CommonUtils;
import com.lorvofen.wemeet.support.Users;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Changing my password from the account-safety screen. */
@RunWith(RobolectricTestRunner.class)
public class ModifyPasswordActivityTest extends BackendTestCase {

	private String telephone;

	@Before
	public void logIn() {
		// The number is 13810000000 plus the last six digits of System.nanoTime, so each test most
		// likely registers a new number; a nanoTime ending in 123456 gives 13810123456.
		telephone = String.valueOf(13810000000L + System.nanoTime() % 1000000);
		Users.logIn(app, telephone, "Sun");
	}

	/**
	 * Each call builds a new AccountSafetyActivity, so a second call starts the flow from the
	 * beginning.
	 */
	private Activity typeAndSubmit(String first, String second) throws Exception {
		Activity safety = Robolectric.buildActivity(AccountSafetyActivity.class).setup().get();
		safety.findViewById(R.id.wowo_set_password).performClick();
		android.app.Dialog verify = ShadowDialog.getLatestDialog();
		((EditText) verify.findViewById(R.id.wowo_old_password)).setText("secret1");
		verify.findViewById(R.id.sure).performClick();
		// Start.follow is given the safety screen and returns the activity it moved on to, the
		// new-password screen.
		Activity password = Start.follow(safety);
		((EditText) password.findViewById(R.id.first_password)).setText(first);
		((EditText) password.findViewById(R.id.second_repassword)).setText(second);
		password.findViewById(R.id.btn_success).performClick();
		return password;
	}

	@Test
	public void newPasswordLogsIn() throws Exception {
		Activity password = typeAndSubmit("newpass2", "newpass2");
		Start.follow(password);
		assertTrue(password.isFinishing());
		assertEquals(password.getString(R.string.meet_change_password_success), ShadowToast.getTextOfLatestToast());
		assertEquals(CommonUtils.md5("newpass2"), app.getLoginUser().getPassword());
		// A code of 0 from a fresh login shows the backend took the new hash.
		assertEquals(0, new UserApi(app).login(telephone, CommonUtils.md5("newpass2")).getCode());
	}

	@Test
	public void mismatchOrBadPasswordIsNotSent() throws Exception {
		Activity password = typeAndSubmit("newpass2", "newpass3");
		assertEquals(password.getString(R.string.meet_reg_two_password), ShadowToast.getTextOfLatestToast());
		password = typeAndSubmit("bad pass!", "bad pass!");
		assertEquals(password.getString(R.string.meet_passwor_set_tip), ShadowToast.getTextOfLatestToast());
		Start.follow(password);
		assertFalse(password.isFinishing());
		// The stored password still equals Users.PASSWORD, so neither rejected attempt changed it.
		assertEquals(Users.PASSWORD, app.getLoginUser().getPassword());
	}
}
