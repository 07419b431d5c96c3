/*
 * Sets a new password, typed in two fields. onCreate reads the current user's stored password
 * once. It gives this activity to focus listeners, text watchers, the submit listener and a back
 * listener on the title, and it prepares an intent for WeMeetMsgService. isPasswordValid gates a
 * submit: the first field must be non-empty, 6 to 16 characters long, and made only of letters,
 * digits and underscores, and the confirmation must equal it. Each failed check shows a toast and
 * returns false. A running update task is cancelled on pause.
 */
package com.lorvofen.wemeet.controller.account;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lorvofen.wemeet.R;
import com.lorvofen.wemeet.controller.AbstractMyActivity;
import com.lorvofen.wemeet.core.service.WeMeetMsgService;
import com.lorvofen.wemeet.widget.ToastUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ModifyPasswordActivity extends AbstractMyActivity {
	EditText passwordInput;
	EditText confirmPasswordInput;
	ImageView firstPasswordIcon;
	ImageView secondPasswordIcon;
	TextView firstPasswordTip;
	TextView secondPasswordTip;
	String originalPassword;
	String pendingPassword;

	PasswordUpdateTask passwordTask;
	private Button submitButton;

	private Intent serviceIntent;

	/**
	 * The intent only names WeMeetMsgService; nothing here starts or stops the service.
	 */
	private void createServiceIntent() {
		serviceIntent = new Intent(this, WeMeetMsgService.class);
	}

	final boolean isPasswordValid() {
		String firstPassword = passwordInput.getText().toString().trim();
		if (firstPassword.equals("")) {
			ToastUtils.makeText(this, getString(R.string.wowo_password_empty),
					Toast.LENGTH_SHORT).show();
			return false;
		} else if (!(firstPassword.length() >= 6 && firstPassword.length() <= 16)) {
			ToastUtils.makeText(this, getString(R.string.wowo_passwor_set_tip),
					Toast.LENGTH_SHORT).show();
			return false;
		}else {
			// The pattern runs on the untrimmed text, so " abc123" trims to 6 characters and
			// passes the length check, but the leading space fails the match here.
			Pattern p = Pattern.compile("^[a-zA-Z0-9_]{6,16}$");
			Matcher m = p.matcher(passwordInput.getText().toString());
			boolean b = m.matches();
			if (!b) {
				ToastUtils.makeText(this, getString(R.string.wowo_passwor_set_tip),
						Toast.LENGTH_SHORT).show();
				return false;
			}
		}
		String rePassword = confirmPasswordInput.getText().toString().trim();
		// The confirmation is trimmed too, so spaces around either entry do not affect this
		// comparison.
		if (!rePassword.equals(firstPassword)) {
			ToastUtils.makeText(this, getString(R.string.wowo_reg_two_password),
					Toast.LENGTH_SHORT).show();
			return false;
		}
		return true;

	}

	/**
	 * Returns true only when a decor view with a window token exists and the input method manager
	 * reports that it hid the keyboard; otherwise it returns false without calling the manager.
	 */
	protected boolean hideKeyboard() {
		View view = getWindow().peekDecorView();
		if (view != null && view.getWindowToken() != null) {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			return imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
		return false;
	}

	@Override
	protected void onCreate(Bundle bundle) {
		setContentView(R.layout.activity_user_change_password);
		super.onCreate(bundle);
		setTitleText(getString(R.string.wowo_set_new_password));
		originalPassword = AppSession.getCurrentUser().getPassword();
		passwordInput = (EditText) findViewById(R.id.first_password);
		confirmPasswordInput = (EditText) findViewById(R.id.second_repassword);
		firstPasswordIcon = (ImageView) findViewById(R.id.wowo_first_password);
		secondPasswordIcon = (ImageView) findViewById(R.id.wowo_second_password);
		firstPasswordTip = (TextView) findViewById(R.id.wowo_first_password_tip);
		secondPasswordTip = (TextView) findViewById(R.id.wowo_second_password_tip);
		submitButton = (Button) findViewById(R.id.btn_success);

		passwordInput.setOnFocusChangeListener(new PasswordFocusListener(this));
		confirmPasswordInput.setOnFocusChangeListener(new RePasswordFocusListener(this));
		passwordInput.addTextChangedListener(new PasswordTextWatcher(this));
		confirmPasswordInput.addTextChangedListener(new RePasswordTextWatcher(this));
		submitButton.setOnClickListener(new PasswordSubmitListener(this));
		// Tapping the title goes through PasswordBackListener rather than any default handling the
		// base class gives it.
		titleView.setOnClickListener(new PasswordBackListener(this));

		createServiceIntent();
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (passwordTask != null)
			passwordTask.cancel(true);
	}


}
