/*
 * Lets the user edit their nickname. The field starts with the current user's nickname, and a
 * submit listener built with this activity handles the button. isNickNameValid checks the text for
 * emptiness and for words the word filter flags, and on the first failure it shows a short toast
 * and returns false. A nickname update task that is still running is cancelled when the screen
 * pauses.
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
 * 修改昵称
 */
public class ModifyNickNameActivity extends AbstractMyActivity {
	private Button submitButton;

	EditText nicknameInput;
	NickNameUpdateTask nickNameTask;

	/**
	 * Both checks use the trimmed text, so an input of only spaces counts as empty and gets the
	 * not-empty toast.
	 */
	final boolean isNickNameValid() {
		String nickname = nicknameInput.getText().toString().trim();
		if(nickname.equals("") || nickname.length() <=0){
			ToastUtils.makeText(this,getString(R.string.wowo_name_not_empty), Toast.LENGTH_SHORT).show();
			return false;
		}
		if(AppSession.getDataManager().getWordFilter().containsIllegalWord(nicknameInput.getText().toString().trim())){
			ToastUtils.makeText(this,getString(R.string.wowo_name_invalid), Toast.LENGTH_SHORT).show();
			return false;
		}
		return true;
	}

	@Override
	protected void onCreate(Bundle bundle) {
		setContentView(R.layout.activity_change_user_name);
		super.onCreate(bundle);
		setTitleText(getString(R.string.change_username));
		// The layout was set before super.onCreate, so the base class's onCreate already runs with
		// these views in place.
		nicknameInput = (EditText) findViewById(R.id.wowo_changeusername);
		if (!(AppSession.getCurrentUser().getNickname() == null || AppSession
				.getCurrentUser().getNickname().equals(""))) {
			nicknameInput.setText(AppSession.getCurrentUser().getNickname());
			// Putting the cursor after the last character lets the user append to the old nickname
			// at once.
			nicknameInput.setSelection(nicknameInput.getText().length());
		}
		submitButton = (Button) findViewById(R.id.wowo_change_submit);
		submitButton.setOnClickListener(new NickNameSubmitListener(this));
	}


	@Override
	protected void onPause() {
		super.onPause();
		if (nickNameTask != null)
			nickNameTask.cancel(true);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

}
