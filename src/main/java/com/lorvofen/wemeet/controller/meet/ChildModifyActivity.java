/*
 * Lets the user rename an existing child. onCreate loads the child by the id in the intent extra,
 * pre-fills the name and binds the confirm button to ChangeNameClickListener. That listener
 * receives this activity and can use validateName, handler and modifyTask. onPause cancels any
 * modify task still running.
 */
package com.lorvofen.wemeet.controller.meet;

import android.os.Bundle;
import android.os.Handler;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.lorvofen.wemeet.R;
import com.lorvofen.wemeet.controller.AbstractMyActivity;
import com.lorvofen.wemeet.core.entity.meet.Child;
import com.lorvofen.wemeet.widget.ToastUtils;

public class ChildModifyActivity extends AbstractMyActivity {

	Handler handler;
	ModifyChildTask modifyTask;
	private int childId;
	Child child;
	EditText nameInput;
	private Button sureButton;
	
	public ChildModifyActivity() {
		super();
		this.handler = new Handler();
	}


	/**
	 * A trimmed name that is empty, one character or longer than 16 fails, and focus moves back to
	 * the input. A length of 2 to 16 passes, as in ChildCreateActivity.
	 */
	final boolean validateName() {
		boolean result = false;
			if(this.nameInput.getText().toString().trim().equals("")) {
				this.nameInput.requestFocus();
				ToastUtils.makeText(this, getString(R.string.meet_child_name_empty), Toast.LENGTH_SHORT).show();
			} else {
				if(this.nameInput.getText().toString().trim().length() <= 1 || this.nameInput.getText().toString().trim().length() > 16) {
					this.nameInput.requestFocus();
					ToastUtils.makeText(this, getString(R.string.meet_child_name_lesstwo), Toast.LENGTH_SHORT).show();
				} else {
					result = true;
				}
			}
		return result;
	}


	public void bindClickListeners() {
		this.sureButton.setOnClickListener(new ChangeNameClickListener(this));
	}


	/* (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_change_child_name);
		super.onCreate(savedInstanceState);
		this.nameInput = (EditText) this.findViewById(R.id.meet_child_name);
		this.sureButton = (Button) this.findViewById(R.id.change_name_sure);
		// Defaults to 0 when the extra is missing; the lookup result is used without a null check.
		this.childId = this.getIntent().getIntExtra("com.lorvofen.wemeet.extra.child_id", 0);
		child = this.application.getDatabase().getChildDao().findChild(this.childId);
		if(child.getName() != null && !child.getName().equals("")) {
			this.nameInput.setText(child.getName());
			// Puts the cursor after the pre-filled name so typing appends to it.
			this.nameInput.setSelection(this.nameInput.getText().length());
		}
		this.bindClickListeners();
	}
	
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onPause()
	 */
	@Override
	protected void onPause() {
		super.onPause();
		if(this.modifyTask != null) {
			// Interrupts the rename request when the screen goes to the background.
			this.modifyTask.cancel(true);
		}
	}

}
