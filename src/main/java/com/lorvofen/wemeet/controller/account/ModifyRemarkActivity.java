/*
 * Edits the remark name the current user shows for one friend. The friend id comes from an intent
 * extra. The friend record is looked up by the current user's uid together with that id, and a
 * non-empty remark name fills the input with the cursor at its end. A submit listener given this
 * activity handles the confirm button, and a running remark task is cancelled on pause.
 */
package com.lorvofen.wemeet.controller.account;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;

import com.lorvofen.wemeet.R;
import com.lorvofen.wemeet.controller.AbstractMyActivity;
import com.lorvofen.wemeet.controller.MainActivity;
import com.lorvofen.wemeet.core.entity.account.User;

public class ModifyRemarkActivity extends AbstractMyActivity {
	
	private Button confirmButton;
	
	EditText remarkInput;
	RemarkUpdateTask remarkTask;
	
	private User friendUser;
	int friendId = 0;

	private void loadRemarkName() {
		friendUser = AppSession.getDataManager().getFriendDao().getFriend(AppSession.getCurrentUser().getUid(),
				friendId);
		if (friendUser != null && friendUser.getRemarkName() != null
				&& !friendUser.getRemarkName().equals("")) {
			remarkInput.setText(friendUser.getRemarkName());
			remarkInput.setSelection(friendUser.getRemarkName().length());
		}
	}

	private void setupSubmitListener() {
		confirmButton.setOnClickListener(new RemarkSubmitListener(this));
	}

	@Override
	protected void onCreate(Bundle bundle) {
		setContentView(R.layout.activity_change_remark);
		super.onCreate(bundle);
		setTitleText(getString(R.string.friend_comment_name));
		// A missing extra gives 0, and any id of 0 or below opens MainActivity; the rest of
		// onCreate still runs with that id.
		friendId = getIntent().getIntExtra("com.lorvofen.wemeet.extra.view.friend_info",
					0);
		if (friendId <= 0) {
			Intent intent = new Intent(this, MainActivity.class);
			startActivity(intent);
		}
		remarkInput = (EditText) findViewById(R.id.friend_new_comment_name);
		confirmButton = (Button) findViewById(R.id.change_name_sure);
		loadRemarkName();
		setupSubmitListener();
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (remarkTask != null)
			remarkTask.cancel(true);
	}

}
