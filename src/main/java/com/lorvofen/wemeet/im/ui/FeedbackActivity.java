/*
 * Collects a free-text feedback message and sends it to the server in a background request task.
 * The submit button checks that the trimmed text is not empty and that a network is available,
 * cancels any running task and starts a new one. onPause also cancels the task. The task passes
 * the request's content parameter to FeedbackApi. For result code 0 it clears the box and shows a
 * success toast; otherwise it shows an error toast.
 */
package com.lorvofen.wemeet.im.ui;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.lorvofen.wemeet.R;
import com.lorvofen.wemeet.RequestDialogTask;
import com.lorvofen.wemeet.im.core.api.FeedbackApi;
import com.lorvofen.wemeet.core.entity.Result;
import com.lorvofen.wemeet.im.core.entity.net.Request;
import com.lorvofen.wemeet.im.core.entity.net.Response;
import com.lorvofen.wemeet.utils.NetUtils;
import com.lorvofen.wemeet.widget.CachedToast;
import com.liuguangqiang.swipeback.SwipeBackLayout;

public class FeedbackActivity extends AbstractMyActivity {

	private EditText myFeedback;
	private Button button;

	private SubmitFeedbackTask submitTask;

	/**
	 * Created together with the activity, so it is bound to the main thread's looper. It is passed
	 * to every SubmitFeedbackTask.
	 */
	private Handler mHandler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.setContentView(R.layout.meet_activity_feedback);
		super.onCreate(savedInstanceState);
		setDragEdge(SwipeBackLayout.DragEdge.LEFT);
		setTitleText(getString(R.string.meet_about_idea_feedback));
		setTitleColor(R.drawable.text_back_selector_green);
		setBackButtonIcon(R.drawable.back_selector_green);
		myFeedback = (EditText) findViewById(R.id.wowo_back_feed);
		button = (Button) findViewById(R.id.wowo_backfeed_submit);
		button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (validateInput()) {
					if (NetUtils.isNetworkAvailable(FeedbackActivity.this)) {
						if (submitTask != null) {
							// Only one submission runs at a time: a second tap cancels the earlier
							// task before starting a fresh one.
							submitTask.cancel(true);
						}
						submitTask = new SubmitFeedbackTask(
								FeedbackActivity.this, mHandler);
						// The same trimmed text that passed validateInput is sent, so leading and
						// trailing spaces never reach the server.
						submitTask.execute(new Request()
								.addParam(
										"content",
										myFeedback.getText().toString().trim()));
					} else {
						CachedToast.showToastText(
								FeedbackActivity.this,
								getString(R.string.meet_toast_stored_offline),
								Toast.LENGTH_SHORT).show();
					}

				}

			}
		});
	}

	private boolean validateInput() {
		boolean result = false;
		// Text made only of spaces trims to the empty string and is rejected like an empty box.
		if (myFeedback.getText().toString().trim().equals("")) {
			CachedToast.showToastText(this,
					getString(R.string.meet_feedback_empty), Toast.LENGTH_SHORT).show();
		} else {
			result = true;
		}
		return result;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// A submission still in progress is abandoned when the screen pauses, and the user has to
		// tap submit again after returning.
		if (submitTask != null) {
			submitTask.cancel(true);
		}
	}

	private class SubmitFeedbackTask extends
			RequestDialogTask {

		public SubmitFeedbackTask(Context context, Handler handler) {
			super(context, handler);
			setShowOnStart(true);
		}

		@Override
		protected Response sendRequest(Request request) {
			FeedbackApi api = new FeedbackApi(FeedbackActivity.this);
			String content = request.getStringParam("content");
			Result result = api.reportFeedback(content);
			// The API result is stored under the key "result", which onResponse reads back. A null
			// result is passed through unchanged.
			return new Response.Builder().getResponse()
					.addParam("result", result);
		}

		@Override
		protected void onResponse(Response response) {
			super.onResponse(response);
			Result result = (Result) response.getObjectParam("result");
			// A null result skips both branches and reaches the error toast at the end.
			if (result != null) {
				if (result.getCode() == 0) {
					// The text is cleared only on code 0, so after any failure the message stays
					// in place and can be submitted again.
					myFeedback.setText("");
					CachedToast.showToastText(FeedbackActivity.this,
							getString(R.string.meet_feedback_commit), Toast.LENGTH_SHORT).show();
					return;
				} else {
					CachedToast.showToastText(FeedbackActivity.this,
							getString(R.string.meet_feedback_error), Toast.LENGTH_SHORT).show();
				}
			}
			CachedToast.showToastText(FeedbackActivity.this,
					getString(R.string.meet_feedback_error), Toast.LENGTH_SHORT).show();
		}
	}
}
