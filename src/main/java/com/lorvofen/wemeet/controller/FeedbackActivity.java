/*
 * Collects feedback text and submits it through FeedbackSubmitListener. isInputValid rejects blank
 * input with a toast, and onPause cancels any running feedbackTask.
 */
package com.lorvofen.wemeet.controller;

import android.os.Bundle;
import android.os.Handler;
import android.widget.Button;
import android.widget.EditText;

import com.lorvofen.wemeet.R;
import com.lorvofen.wemeet.widget.ToastUtils;

public class FeedbackActivity extends AbstractMyActivity {

	EditText feedbackInput;
	private Button submitButton;
	FeedbackTask feedbackTask;
	Handler feedbackHandler = new Handler();

	final boolean isInputValid() {
		boolean isSuccess = false;
		// The text is trimmed first, so input made only of spaces or newlines counts as empty; for
		// example, "  " shows the toast and returns false.
		if (feedbackInput.getText().toString().trim().equals("")) {
			ToastUtils.makeText(
					this,
					getString(R.string.wowo_feedback_empty),
					0).show();
		} else {
			isSuccess = true;
		}
		return isSuccess;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.setContentView(R.layout.activity_feedback);
		super.onCreate(savedInstanceState);
		setTitleText(getString(R.string.about_idea_feedback));
		feedbackInput = (EditText) findViewById(R.id.wowo_back_feed);
		submitButton = (Button) findViewById(R.id.wowo_backfeed_submit);
		submitButton.setOnClickListener(new FeedbackSubmitListener(this));
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Stops a submit still running when the screen leaves the foreground.
		if (feedbackTask != null) {
			feedbackTask.cancel(true);
		}
	}

}
