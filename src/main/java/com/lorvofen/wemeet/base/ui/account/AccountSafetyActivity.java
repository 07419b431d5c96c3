/*
 * Shows the signed-in account's identifier and lets the user reach ModifyPasswordActivity only
 * after confirming their current password in a dialog. onResume caches the stored password, and
 * the dialog's confirm button compares the CommonUtils.md5 result of the typed text against that
 * cached value. The dialog, its input field and the keyboard helper share fields, so each new
 * dialog replaces the references used by the previous one.
 */
package com.lorvofen.wemeet.base.ui.account;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lorvofen.wemeet.R;
import com.lorvofen.wemeet.im.util.CommonUtils;
import com.lorvofen.wemeet.im.ui.AbstractMyActivity;
import com.lorvofen.wemeet.widget.CachedToast;
import com.liuguangqiang.swipeback.SwipeBackLayout;

public class AccountSafetyActivity extends AbstractMyActivity{
	private EditText oldPasswordInput;
	private TextView accountLabelView;
	private TextView accountValueView;
	private LinearLayout passwordLayout;
	private String currentPassword;
	private View dialogView;
	private AlertDialog verifyDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.setContentView(R.layout.meet_activity_account_number_safety);
		super.onCreate(savedInstanceState);
		super.setDragEdge(SwipeBackLayout.DragEdge.LEFT);
		setTitleText(getString(R.string.meet_account_number_safety));
		setTitleColor(R.drawable.text_back_selector_green);
		setBackButtonIcon(R.drawable.back_selector_green);
		accountLabelView = (TextView) findViewById(R.id.wowo_account);
		accountValueView = (TextView) findViewById(R.id.wowo_user_account);
		passwordLayout = (LinearLayout) findViewById(R.id.wowo_set_password);
		// A login type of 1 shows the telephone number; any other value falls back to the display
		// username.
		if (application.getLoginUser().getLoginType() == 1) {
			accountLabelView.setText(R.string.meet_user_telephone);
			accountValueView.setText(application.getLoginUser().getTelephone());
		} else {
			accountLabelView.setText(R.string.meet_user_username);
			accountValueView.setText(application.getLoginUser().getUsernameDisplay());
		}
		passwordLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showVerifyPasswordDialog();
			}
		});
	}

	@Override
	protected void onResume(){
		// Re-read on every resume, so a password changed in ModifyPasswordActivity is what the
		// next dialog checks against when the user comes back.
		currentPassword = application.getLoginUser().getPassword();
		super.onResume();
	}

	/**
	 * Each call inflates a fresh view and dialog and overwrites dialogView, verifyDialog and
	 * oldPasswordInput.
	 */
	public void showVerifyPasswordDialog() {
		dialogView = LayoutInflater.from(AccountSafetyActivity.this)
				.inflate(R.layout.meet_layout_verify_password_dialog, null);
		verifyDialog = new AlertDialog.Builder(AccountSafetyActivity.this).setView(dialogView).create();
		verifyDialog.show();
		verifyDialog.setCanceledOnTouchOutside(false);
		// These lookups come after show() because an AlertDialog installs its content view only
		// when first shown; before that findViewById can return null.
		oldPasswordInput = (EditText) verifyDialog.findViewById(R.id.wowo_old_password);
		TextView cancel = (TextView) verifyDialog.findViewById(R.id.cancel);
		TextView sure = (TextView) verifyDialog.findViewById(R.id.sure);
		sure.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideKeyboard();
				// Surrounding whitespace is trimmed before hashing, so "  abc " is checked as
				// "abc"; input that is only spaces counts as empty.
				String oldPassword = oldPasswordInput.getText().toString().trim();
				String encryptPassword = CommonUtils.md5(oldPassword);
				if(oldPassword.length() > 0) {
					// On a mismatch only a toast appears and the dialog stays open for another
					// attempt.
					if(encryptPassword.equals(currentPassword)) {
						Intent intent = new Intent(AccountSafetyActivity.this,ModifyPasswordActivity.class);
						startActivity(intent);
						verifyDialog.dismiss();
					}else {
						CachedToast.showToastText(AccountSafetyActivity.this,getString(R.string.meet_oldpassword_error),Toast.LENGTH_SHORT).show();
					}
				}else {
					CachedToast.showToastText(AccountSafetyActivity.this,getString(R.string.meet_password_empty),Toast.LENGTH_SHORT).show();
				}
			}
		});
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideKeyboard();
				verifyDialog.dismiss();
			}
		});
	}

	public void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// Uses the input from the most recently created dialog to get the window token whose
		// keyboard is closed.
		imm.hideSoftInputFromWindow(oldPasswordInput.getWindowToken(), 0);
	}
}
