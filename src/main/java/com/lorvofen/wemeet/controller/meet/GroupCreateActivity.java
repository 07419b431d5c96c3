/*
 * Shows a form for creating a family group (group_type extra 0, also the default) or an organize
 * group (any other type); the two differ only in the hint and title. validateGroupName checks the
 * typed name, and onPause cancels any running createTask.
 */
package com.lorvofen.wemeet.controller.meet;

import android.os.Bundle;
import android.widget.EditText;
import android.widget.TextView;

import com.lorvofen.wemeet.R;
import com.lorvofen.wemeet.controller.AbstractMyActivity;
import com.lorvofen.wemeet.widget.ToastUtils;

public class GroupCreateActivity extends AbstractMyActivity {
	EditText nameInput;
	private TextView createButton;
	CreateGroupTask createTask;
	int groupType;

	/**
	 * Checks the trimmed name in order. An empty name shows the empty-name toast, more than 16
	 * characters shows the format toast, and a word-filter hit shows the invalid toast. Only the
	 * first two move focus back to the field. For example, "  Team  " trims to 4 characters and
	 * passes the length checks. Returns true only when all checks pass.
	 */
	final boolean validateGroupName() {
		if ((this.nameInput.getText().toString().trim().equals(""))
				|| (this.nameInput.getText().toString().trim().length() == 0)) {
			this.nameInput.requestFocus();
			ToastUtils
					.makeText(this,
							getString(R.string.wowo_create_group_name_empty),
							0)
					.show();
		} else if ((this.nameInput.getText().toString().trim().length() < 1)
				|| (this.nameInput.getText().toString().trim().length() < 1 || this.nameInput
						.getText().toString().trim().length() > 16)) {
			this.nameInput.requestFocus();
			ToastUtils
					.makeText(this,
							getString(R.string.wowo_create_group_error_name_format),
							0).show();
		} else if (this.application
				.getDaoManager()
				.getWordFilter()
				.isBlocked(
						this.nameInput.getText().toString()
								.trim())) {
			ToastUtils
					.makeText(this,
							getString(R.string.wowo_create_group_error_invalid),
							0)
					.show();
		} else {
			return true;
		}

		return false;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_create_group);
		super.onCreate(savedInstanceState);

		groupType = getIntent().getIntExtra("com.lorvofen.wemeet.extra.group_type", 0);
		nameInput = (EditText) findViewById(R.id.meet_create_group_name);
		createButton = (TextView) findViewById(R.id.meet_create_success);
		if (groupType == 0) {
			nameInput.setHint(R.string.wowo_create_family_tip);
			setTitleText(getString(R.string.wowo_page_family_create));
		} else {
			nameInput.setHint(R.string.wowo_create_organize_tip);
			setTitleText(getString(R.string.wowo_page_group_create));
		}
		createButton.setOnClickListener(new CreateSubmitListener(this));
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (this.createTask != null)
			this.createTask.cancel(true);
	}
}
