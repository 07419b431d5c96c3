/*
 * Lets the user rename a child record that is loaded from the local child store by the id passed
 * in the intent. onCreate fills in the name field, and the confirm click checks the trimmed name
 * and the network. It then writes the new name into the shared child object and starts an
 * UpdateChildTask. The task sends the edit through ChildApi, saves the child locally when the
 * server code is 0, and onResponse closes the screen or shows a system error toast. A running task
 * is cancelled before a new one starts and when the activity pauses.
 */
package com.lorvofen.wemeet.im.ui.meet;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.lorvofen.wemeet.R;
import com.lorvofen.wemeet.im.core.api.ChildApi;
import com.lorvofen.wemeet.core.entity.Result;
import com.lorvofen.wemeet.im.core.entity.meet.Child;
import com.lorvofen.wemeet.im.core.entity.net.Request;
import com.lorvofen.wemeet.im.core.entity.net.Response;
import com.lorvofen.wemeet.im.ui.AbstractMyActivity;
import com.lorvofen.wemeet.utils.NetUtils;
import com.lorvofen.wemeet.widget.CachedToast;

/**
 * 修改子女信息界面
 */
public class ChildModifyActivity extends AbstractMyActivity {
	private Handler handler = new Handler();

	private EditText nameInput;					//子女名称
	private Button confirmButton;				//确定按钮
	private UpdateChildTask updateTask;			//更新任务
	
	private int childId;
	private Child child;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.meet_activity_change_child_name);
		super.onCreate(savedInstanceState);
		
		nameInput = (EditText) findViewById(R.id.meet_child_name);
		confirmButton = (Button) findViewById(R.id.change_name_sure);

		// With no extra the id falls back to 0, and that id is looked up as is.
		childId = getIntent().getIntExtra("com.lorvofen.wemeet.extra.child_id", 0);
		child = application.getCoreClient().getChildDao().findChild(childId);
		// The field is filled in only for a non-null, non-empty name, with the cursor placed after
		// the last character.
		if (child.getName() != null && !child.getName().equals("")) {
			nameInput.setText(child.getName());
			nameInput.setSelection(nameInput.getText().length());
		}

		bindConfirmListener();
	}
	
	public void bindConfirmListener() {
		confirmButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isNameValid()) {
					if (NetUtils.isNetworkAvailable(ChildModifyActivity.this)) {
						// Cancelling the earlier task first means repeated clicks leave only the
						// newest update task in play.
						if (updateTask != null)
							updateTask.cancel(true);
						// The new name goes into the same Child instance loaded in onCreate, so
						// that object holds it even if the request later fails.
						child.setName(nameInput.getText().toString().trim());
						updateTask = new UpdateChildTask(ChildModifyActivity.this, handler);
						updateTask.execute(new Request().addChildParam("child", child));
					} else {
						CachedToast.showToastText(ChildModifyActivity.this, getString(R.string.meet_network_error), Toast.LENGTH_SHORT).show();
					}
				}
			}
		});
	}

	/**
	 * 验证名字是否有效，“”不为空，字符长度大于1，小于等于16
	 * @return
	 */
	private boolean isNameValid() {
		// A trimmed length of 2 to 16 passes. For example, "   " gets the empty-name toast, while
		// "A" or a 17-character name gets the too-short toast, and "Tom" passes.
		boolean result = false;
		if (nameInput.getText().toString().trim().equals("")) {
			nameInput.requestFocus();
			CachedToast.showToastText(this, getString(R.string.meet_chat_child_name_empty), Toast.LENGTH_SHORT).show();
		} else if (nameInput.getText().toString().trim().length() > 1 && nameInput.getText().toString().trim().length() <= 16) {
			result = true;
		} else {
			nameInput.requestFocus();
			CachedToast.showToastText(this, getString(R.string.meet_chat_child_name_lesstwo), Toast.LENGTH_SHORT).show();
		}
		return result;
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (updateTask != null)
			updateTask.cancel(true);
	}
	
	private class UpdateChildTask extends com.lorvofen.wemeet.RequestDialogTask {
		public UpdateChildTask(Context context, Handler handler) {
			super(context, handler);
			// Makes the task's dialog show as soon as the request starts.
			setShowOnStart(true);
		}

		@Override
		protected Response sendRequest(Request request) {
			Child child = request.getChildParam("child");
			ChildApi childApi = new ChildApi(ChildModifyActivity.this);
			Result result = childApi.editChild(child, 1);
			if (result != null) {
				// A failed local save turns code 0 into -9999, so onResponse treats it as an error
				// rather than success.
				if (result.getCode() == 0) {
					application.getCoreClient().getChildDao().saveChild(child);
					boolean saved = application.getCoreClient().getChildDao().saveChild(child);
					if (!saved) {
						result.setCode(-9999);
					}
					finish();
				}
			}
			// The result may be null when the API returns none; it reaches onResponse under the
			// key "result".
			return new Response.Builder().getResponse().addParam("result", result);
		}

		@Override
		protected void onResponse(Response response) {
			super.onResponse(response);
			Result result = (Result) response.getObjectParam("result");
			
			// Only code 0 closes the screen; a null result and any other code, including -9999,
			// show the same system error toast.
			if (result != null) {
				if (result.getCode() == 0) {
					finish();
				} else {
					CachedToast.showToastText(ChildModifyActivity.this, getString(R.string.meet_system_error), Toast.LENGTH_SHORT).show();
				}
			} else {
				CachedToast.showToastText(ChildModifyActivity.this, getString(R.string.meet_system_error), Toast.LENGTH_SHORT).show();
			}
		}
	}

}
