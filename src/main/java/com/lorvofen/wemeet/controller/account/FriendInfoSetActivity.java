/*
 * Settings screen for one friend, identified by an id from the intent extra. On each resume it
 * shows the friend's remark name, read from the local friend DAO, and it wires the remark-name row
 * and the delete button to listeners that get this activity. It binds WeMeetMsgService while
 * resumed and unbinds in onPause, where it also cancels loadTask when set. onProgress forwards a
 * progress value and a group id to messageBinder, so it needs that binder to be set.
 */
package com.lorvofen.wemeet.controller.account;

import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorvofen.wemeet.ForwardHelper;
import com.lorvofen.wemeet.R;
import com.lorvofen.wemeet.controller.AbstractMyActivity;
import com.lorvofen.wemeet.controller.MainActivity;
import com.lorvofen.wemeet.core.entity.account.User;
import com.lorvofen.wemeet.core.service.WeMeetMsgService;
import com.lorvofen.wemeet.im.util.Logger;

/** 好友详细信息-> 好友设定*/
public class FriendInfoSetActivity extends AbstractMyActivity {

	/**
	 * The fully qualified class name, used as the log tag.
	 */
	final static String TAG = FriendInfoSetActivity.class.getName();
	/** 标记要加载的好友*/
	int friendId = 0;
	ForwardHelper messageBinder;
    /** 删除该好友的按钮*/
	private Button deleteButton;
	FriendInfoSetTask loadTask;
    /** 备注名*/
	private TextView commentNameView;
    /** 要显示设定的好友信息*/
	private User friendUser;
	private Intent serviceIntent;
	private ServiceConnection serviceConnection;
    /** 备注名设置栏*/
	private RelativeLayout nameLayout;

	/**
	 * Static, so one handler is shared by every instance of this screen.
	 */
	static Handler handler = new Handler();

	/**
	 * There is no null check here; messageBinder must already be assigned.
	 */
	final void onProgress(int progress, int newGroupId) {
		messageBinder.update(progress, newGroupId);
	}

	private void initService() {
		serviceIntent = new Intent(this, WeMeetMsgService.class);
		serviceIntent.setAction("com.lorvofen.wemeet.messageservice");
		serviceConnection = new FriendInfoSetServiceConnection(this);
	}

	private void unbindMsgService() {
		try {
			unbindService(serviceConnection);
		} catch (IllegalArgumentException e) {
			Logger.warn(TAG, "Service wasn't bound!");
		}
	}

	private void bindMsgService() {
		bindService(serviceIntent, serviceConnection, BIND_AUTO_CREATE);
	}

	/** 更新好友备注名*/
	private void refreshRemarkName() {
		// Re-read on every resume so a remark name changed while away shows on return.
		friendUser = application.getDataManager().getFriendDao()
				.getFriend(application.getAccount().getUid(), friendId);
		// A missing record, a null name or an empty name all clear the field.
		if (friendUser != null && friendUser.getRemarkName() != null && !friendUser.getRemarkName().equals("")) {
			commentNameView.setText(friendUser.getRemarkName());
        }else {
			commentNameView.setText("");
		}
	}

    /** 设置监听*/
	private void setClickListeners(){
		// 设置好友备注名
		nameLayout.setOnClickListener(new FriendInfoSetNameClickListener(this));

		//删除好友按钮
		deleteButton.setOnClickListener(new FriendInfoSetDeleteClickListener(this));
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_friend_info_set);
		super.onCreate(savedInstanceState);
		setTitleText(getString(R.string.friend_info_set));

		// 取得好友ID
		Intent intent = getIntent();
		// A missing extra yields 0.
		friendId = intent.getIntExtra("com.lorvofen.wemeet.extra.view.friend_info", 0);
		
		// An id of 0 or below starts MainActivity without returning, so setup continues.
		if (friendId <= 0) {
			startActivity(new Intent(this, MainActivity.class));
		}

		// 删除该好友
		deleteButton = (Button) findViewById(R.id.wowo_delete_friend);
		// 备注名
		commentNameView = (TextView) findViewById(R.id.wowo_friend_comment_name);
		//点击设置好友备注名
		nameLayout = (RelativeLayout) findViewById(R.id.wowo_friend_name);

		// Only the intent and connection are built here; the bind happens in onResume.
		initService();
		
		setClickListeners();
	}

	@Override
	protected void onPause() {
		super.onPause();
		unbindMsgService();
		if (loadTask != null) {
			loadTask.cancel(true);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The name is refreshed before binding, so it shows even if the service connects later.
		refreshRemarkName();
		bindMsgService();
	}
}
