/*
 * Lets the user send a join request with a message to the group whose id arrives in the intent.
 * Each onResume starts LoadGroupTask, which fetches the group by id and type and keeps it only
 * when its code is 0. The verify button then runs JoinGroupTask, which needs that stored group and
 * network access. A successful join saves the loaded group with its members locally and closes the
 * screen; failures show a toast picked by result code.
 */
package com.lorvofen.wemeet.im.ui;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.lorvofen.wemeet.R;
import com.lorvofen.wemeet.RequestDialogTask;
import com.lorvofen.wemeet.im.core.api.GroupApi;
import com.lorvofen.wemeet.im.core.api.SearchApi;
import com.lorvofen.wemeet.core.entity.Result;
import com.lorvofen.wemeet.im.core.entity.meet.Group;
import com.lorvofen.wemeet.im.core.entity.net.Request;
import com.lorvofen.wemeet.im.core.entity.net.Response;
import com.lorvofen.wemeet.utils.NetUtils;
import com.lorvofen.wemeet.widget.CachedToast;

public class AddToGroupActivity extends AbstractActivity {

	/**
	 * Group id from the intent, 0 when absent; it is both the group to load and the join target.
	 */
	private long applyGroupId;
	private JoinGroupTask joinTask;
	private EditText applyInfoInput;
	/**
	 * Null until LoadGroupTask gets a group with code 0. The verify button refuses to join while
	 * it is null, and a successful join saves this object.
	 */
	private Group group;
	private LoadGroupTask loadGroupTask;
	private ImageView clearButton;
	private Button verifyButton;
	private int groupType;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The layout is set before super.onCreate, because the base class looks up
		// views from it.
		setContentView(R.layout.meet_chat_activity_add_to_group);
		super.onCreate(savedInstanceState);
		setTitleText(getString(R.string.meet_chat_add_group_verify));
		applyGroupId = getIntent().getLongExtra("com.lorvofen.wemeet.extra.apply_add_group", 0);
		groupType = getIntent().getIntExtra("com.lorvofen.wemeet.extra.group_type", 0);
		applyInfoInput = (EditText) findViewById(R.id.add_group_info);
		clearButton = (ImageView) findViewById(R.id.wemeet_apply_message_delete);
		verifyButton = (Button) findViewById(R.id.wowo_add_verify);
		// Prefills the message with the logged-in user's nickname, so a login user must exist when
		// this screen opens; the cursor is then placed after the text.
		applyInfoInput.setText(getString(R.string.meet_apply_friend_msg, application.getLoginUser().getNickname()));
		applyInfoInput.setSelection(applyInfoInput.getText().length());
		// The clear icon follows whether the trimmed text is empty, here for the prefilled text
		// and in the watcher after each edit; whitespace-only text counts as empty.
		if(applyInfoInput.getText().toString().trim().length()>0){
			clearButton.setVisibility(View.VISIBLE);
		}else{
			clearButton.setVisibility(View.GONE);
		}
		applyInfoInput.addTextChangedListener(new TextWatcher(){

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				if(applyInfoInput.getText().toString().trim().length()==0){
					clearButton.setVisibility(View.GONE);
				}else{
					clearButton.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void afterTextChanged(Editable s) {}
			
		});
		clearButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				applyInfoInput.setText("");
			}
		});
		verifyButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Three checks in order: network, non-blank message, loaded group. A missing group
				// shows the same toast as missing network.
				if(NetUtils.isNetworkAvailable(AddToGroupActivity.this)){
					if(applyInfoInput.getText().toString().trim().length()>0){
						// Any earlier join still held is cancelled first; the message is then sent
						// as typed, untrimmed.
						if(joinTask!=null)
							joinTask.cancel(true);
						if(group!=null){
							joinTask = new JoinGroupTask(AddToGroupActivity.this);
							joinTask.execute(new Request()
							.addParam("groupId", Long.valueOf(applyGroupId))
							.addParam("mVerify",applyInfoInput.getText().toString()));
						}else{
							CachedToast.showToastText(AddToGroupActivity.this,getString(R.string.meet_toast_stored_offline),Toast.LENGTH_SHORT).show();
						}
					}else{
						CachedToast.showToastText(AddToGroupActivity.this,getString(R.string.meet_chat_group_verify_msg),Toast.LENGTH_SHORT).show();
					}
				}else{
					CachedToast.showToastText(AddToGroupActivity.this,getString(R.string.meet_toast_stored_offline),Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	@Override
	protected void onPause() {
		// Only the join is cancelled on pause; the load task is not cancelled here but is replaced
		// on the next resume.
		super.onPause();
		if(joinTask!=null)
			joinTask.cancel(true);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Reloads the group on every resume, cancelling a load still held from before, so the
		// stored group reflects the latest fetch.
		if(loadGroupTask!=null)
			loadGroupTask.cancel(true);
		loadGroupTask = new LoadGroupTask(this);
		loadGroupTask.execute(new Request()
		.addParam("groupId", Long.valueOf(applyGroupId))
		.addParam("group_type", groupType));
	}

	private class JoinGroupTask extends RequestDialogTask {
		
		public JoinGroupTask(Context context) {
			super(context);
			setShowOnStart(true);
		}

		@Override
		protected Response sendRequest(Request request) {
			long groupId = request.getLongParam("groupId");
			String mVerify = request.getStringParam("mVerify");
			GroupApi groupApi = new GroupApi(AddToGroupActivity.this);
			// GroupApi takes the id as a string, so the long is converted with String.valueOf.
			Result result = groupApi.applyJoinGroup(String.valueOf(groupId),mVerify);
			return new Response.Builder().getResponse().addParam("result", result);
		}

		@Override
		protected void onResponse(Response response) {
			super.onResponse(response);
			Result result = (Result) response.getObjectParam("result");
			// Code 0 saves the group and closes the screen, and -3010 and -1005 each show their
			// own toast. Any other code shows nothing and keeps the screen open. A null result
			// shows the same toast as -3010.
			if(result!=null){
				if(result.getCode()==0){
					CachedToast.showToastText(AddToGroupActivity.this,getString(R.string.meet_chat_add_group_apply_success),Toast.LENGTH_SHORT).show();
					// Saves the group loaded on resume; the button check ensured it was non-null
					// when this join started.
					application.getCoreClient().getGroupDao().saveGroupWithMembers(group);
					finish();
				}else if(result.getCode() == -3010){
					CachedToast.showToastText(AddToGroupActivity.this,getString(R.string.meet_chat_already_join_in_group),Toast.LENGTH_SHORT).show();
				}else if(result.getCode() == -1005){
					CachedToast.showToastText(AddToGroupActivity.this,getString(R.string.meet_server_error),Toast.LENGTH_SHORT).show();
				}
			}else{
				CachedToast.showToastText(AddToGroupActivity.this,getString(R.string.meet_chat_already_join_in_group),Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	public class LoadGroupTask extends RequestDialogTask{

		public LoadGroupTask(Context context) {
			super(context);
			setShowOnStart(true);
		}
		
		@Override
		protected Response sendRequest(Request request) {
			long groupId = request.getLongParam("groupId");
			int type = request.getIntParam("group_type");
			SearchApi searchApi = new SearchApi(AddToGroupActivity.this);
			Group group = searchApi.getGroupInfo(groupId, type);
			// The group may be null here; onResponse checks for that.
			return new Response.Builder().getResponse().addParam("group", group);
		}
		
		@Override
		protected void onResponse(Response response) {
			super.onResponse(response);
			Group group= (Group) response.getObjectParam("group");
			if(group!=null){
				// Only a group with code 0 replaces the stored one. A null or failed load leaves
				// the previous value, which stays null on first open and keeps joining blocked.
				if(group.getCode() == 0){
					AddToGroupActivity.this.group = (Group) response.getObjectParam("group");
				}
			}
		}
		
	}
}
