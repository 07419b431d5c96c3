/*
 * Lets the user rename a group chat whose id arrives in an intent extra. onCreate loads the group
 * from the local group store and prefills the input. The confirm button checks the trimmed name
 * and, only when the network is available, runs UpdateTalkNameTask. The task sends the new name
 * through GroupApi, writes it to the local store only on result code 0, and closes the screen on
 * that success. Pausing the screen cancels any request still running.
 */
package com.lorvofen.wemeet.im.ui.im.chat;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.lorvofen.wemeet.R;
import com.lorvofen.wemeet.RequestDialogTask;
import com.lorvofen.wemeet.im.core.api.GroupApi;
import com.lorvofen.wemeet.im.core.entity.meet.Group;
import com.lorvofen.wemeet.im.core.entity.net.Request;
import com.lorvofen.wemeet.im.core.entity.net.Response;
import com.lorvofen.wemeet.im.ui.AbstractActivity;
import com.lorvofen.wemeet.utils.NetUtils;
import com.lorvofen.wemeet.widget.CachedToast;

public class ModifyTalkNameActivity extends AbstractActivity {
	
	private long groupId;
	private int talkType;

	private EditText nameInput;
	private TextView confirmButton;
	
	private Group group;
	private UpdateTalkNameTask updateTask;
	
	protected void onCreate(Bundle savedInstanceState){
		setContentView(R.layout.meet_chat_activity_modify_talk_name);
		super.onCreate(savedInstanceState);
	    
		groupId = getIntent().getLongExtra("com.lorvofen.wemeet.extra.group_id", 0);
	    // Fixed type sent with every rename, both in the request params and on the Group passed to
	    // the server.
	    talkType = 2;
	    
	    nameInput = (EditText) findViewById(R.id.change_talk_name);
	    confirmButton = (TextView) findViewById(R.id.change_name_sure);
	    
	    group = application.getCoreClient().getGroupDao().getGroup(groupId);
	    nameInput.setText(group.getName());
	    nameInput.setSelection(nameInput.getText().length());
	    
	    confirmButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				if(validateName()){
					if(NetUtils.isNetworkAvailable(ModifyTalkNameActivity.this)) {
						// A second tap cancels the earlier task before starting a new one, so the
						// field holds only the latest task for onPause to cancel.
						if(updateTask != null) updateTask.cancel(true);
						updateTask = new UpdateTalkNameTask(ModifyTalkNameActivity.this);
						updateTask.execute(new Request[]{new Request()
							.addParam("name", nameInput.getText().toString().trim())
							.addParam("type", talkType)});
					} else {
						// Offline, the tap only shows this toast and sends nothing.
						CachedToast.showToastText(ModifyTalkNameActivity.this, getString(R.string.meet_toast_stored_offline), Toast.LENGTH_SHORT).show();
					}
					
				}
				
			}
		});
	}
	
	/**
	 * Returns true only for a trimmed name of 1 to 16 characters and otherwise focuses the input
	 * and shows the matching error toast, so "  abc  " passes as "abc" while a 17-character name
	 * fails.
	 */
	private boolean validateName() {
		if(nameInput.getText().toString().trim().equals("")) {
			nameInput.requestFocus();
			CachedToast.showToastText(ModifyTalkNameActivity.this, 
					getString(R.string.meet_chat_create_talk_error_name_empty), Toast.LENGTH_SHORT).show();
			return false;
		} else if(nameInput.getText().toString().trim().length() < 1
				|| nameInput.getText().toString().trim().length() > 16) {
			nameInput.requestFocus();
			CachedToast.showToastText(ModifyTalkNameActivity.this, 
					getString(R.string.meet_chat_create_talk_error_name_format), Toast.LENGTH_SHORT).show();
			return false;
		} 
		
		return true;
	}
	
	
	@Override
	protected void onPause() {
		super.onPause();
		if(updateTask != null) updateTask.cancel(true);
	}
	
	private class UpdateTalkNameTask extends RequestDialogTask {
		@Override
		protected void onPostExecute(Object result) {
			onResponse((Response) result);
		}

		public UpdateTalkNameTask(Context context) {
			super(context);
			setShowOnStart(true);
		}
		
		@Override
		protected Response sendRequest(Request request) {
			// The type read back from the request is only echoed into the response; the Group sent
			// to the server takes its type from the talkType field.
			int type = request.getIntParam("type");
			String name = request.getStringParam("name");
			GroupApi groupApi = new GroupApi(ModifyTalkNameActivity.this);
			
			Group updateGroup = new Group();
			updateGroup.setName(name);
			updateGroup.setGid(groupId);
			updateGroup.setType(talkType);
			
			com.lorvofen.wemeet.core.entity.Result result = groupApi.modifyMchat(updateGroup);

			// Only code 0 updates the local copy, so a failed or null server result leaves the
			// stored name unchanged.
			if(result != null && result.getCode() == 0)
			application.getCoreClient().getGroupDao().updateGroup(updateGroup);
			
			return new Response.Builder()
				    .getResponse()
				    .addParam("type", type)
				    .addParam("result", result);
		}
		
		@Override
		protected void onResponse(Response response) {
			super.onResponse(response);
			com.lorvofen.wemeet.core.entity.Result result = (com.lorvofen.wemeet.core.entity.Result)response.getObjectParam("result");
			if(result != null) {
				// Code 0 closes the screen, -2006 shows the invalid-name toast and a null result
				// shows the unknown-error toast; any other code shows nothing and keeps the screen
				// open.
				if(result.getCode() == 0) {
					finish();
				} else if(result.getCode() == -2006){
					CachedToast.showToastText(ModifyTalkNameActivity.this, 
							getString(R.string.meet_chat_create_talk_error_invalid), Toast.LENGTH_SHORT).show();						
				}
				
			} else {
				CachedToast.showToastText(ModifyTalkNameActivity.this, 
						getString(R.string.meet_chat_generate_invitecode_error_unknow), Toast.LENGTH_SHORT).show();
			}
		
		}
	}
}
