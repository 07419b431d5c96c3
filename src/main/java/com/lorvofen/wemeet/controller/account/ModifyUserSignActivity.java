/*
 * Edits the current user's signature, held as the status message. The field is refilled on each
 * resume. isSignValid rejects trimmed text that the word filter flags and shows a toast; it does
 * no empty check, so an empty signature passes. A running sign task is cancelled on pause.
 */
package com.lorvofen.wemeet.controller.account;

import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.lorvofen.wemeet.R;
import com.lorvofen.wemeet.controller.AbstractMyActivity;
import com.lorvofen.wemeet.widget.ToastUtils;

/**
 * 修改个性签名
 */
public class ModifyUserSignActivity extends AbstractMyActivity {
	EditText signInput;

	private Button submitButton;

	SignUpdateTask signTask;

	final boolean isSignValid() {
		if(AppSession.getDataManager().getWordFilter().containsIllegalWord(signInput.getText().toString().trim())){
			ToastUtils.makeText(this,getString(R.string.wowo_sign_invalid), Toast.LENGTH_SHORT).show();
			return false;
		}
		return true;
	}

	@Override
	protected void onCreate(Bundle bundle) {
		super.setContentView(R.layout.activity_change_user_sign);
		super.onCreate(bundle);
		setTitleText(getString(R.string.change_usersign));
		signInput = (EditText) findViewById(R.id.wowo_changeusersign);
		submitButton = (Button) findViewById(R.id.wowo_change_submit);
		submitButton.setOnClickListener(new SignSubmitListener(this));
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (signTask != null)
			signTask.cancel(true);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Only a non-null message is written, and a null one leaves the field as it is. Because
		// this runs on every resume, coming back to the screen replaces any text typed but not
		// submitted.
		if (AppSession.getCurrentUser().getStatusMessage() != null)
			signInput.setText(AppSession.getCurrentUser().getStatusMessage());
	}

}
