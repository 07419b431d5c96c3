/*
 * Sends a friend request. onCreate reads the target friend id from the intent, pre-fills the
 * message box with a greeting built from the user's nickname, limits input to 16 characters, and
 * hooks the send button to a listener that gets this activity. checkFriendId rejects ids of 10000
 * or below with a toast. While resumed, the activity is bound to WeMeetMsgService; onPause unbinds
 * and cancels verifyTask when set.
 */
package com.lorvofen.wemeet.controller.account;

import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputFilter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.lorvofen.wemeet.ForwardHelper;
import com.lorvofen.wemeet.R;
import com.lorvofen.wemeet.controller.AbstractMyActivity;
import com.lorvofen.wemeet.core.service.WeMeetMsgService;
import com.lorvofen.wemeet.im.util.Logger;
import com.lorvofen.wemeet.widget.ToastUtils;

/** 请求好友验证*/
public class FriendVerifyActivity extends AbstractMyActivity {

	static Handler handler = new Handler();
	int friendId;
    /** 验证好友的请求消息*/
    EditText verifyEdit;
    /** 申请发送按钮*/
    private Button sendButton;

    /** 好友验证信息*/
    String applyMessage;
	ForwardHelper messageBinder;
    /** 验证好友任务*/
	VerifyTask verifyTask;

    /** 检测要验证的好友ID是否有效*/
    final boolean checkFriendId() {
		// Ids up to and including 10000 are rejected: 10000 fails and 10001 passes. A missing
		// extra defaults to 0 and fails too.
		if (friendId <= 10000) {
			ToastUtils.makeText(this, R.string.wowo_invalid_friend, Toast.LENGTH_SHORT).show();
		}else {
            return true;
        }
		return false;
	}

	private Intent serviceIntent;

	private ServiceConnection serviceConnection;

	private void initService() {
		serviceIntent = new Intent(this, WeMeetMsgService.class);
		serviceIntent.setAction("com.lorvofen.wemeet.messageservice");
		serviceConnection = new FriendVerifyServiceConnection(this);
	}

	private void unbindMsgService() {
		try {
			unbindService(serviceConnection);
		} catch (IllegalArgumentException e) {
			Logger.warn("WeMeet.Account.FriendVerifyActivity",
					"Service wasn't bound!");
		}
	}
	
	private void bindMsgService() {
		bindService(serviceIntent, serviceConnection, BIND_AUTO_CREATE);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_friend_veriy);
		super.onCreate(savedInstanceState);

		setTitleText(getString(R.string.add_friend_verify));

		//取出传入的要加载好友ID
		Intent intent = getIntent();
		// A missing extra leaves 0 here; checkFriendId is what turns that into a toast.
		friendId = intent.getIntExtra("com.lorvofen.wemeet.extra.view.friend_info", 0);
		
		initService();

		//用户互相验证请求
		verifyEdit = (EditText) findViewById(R.id.add_friend_info);

        // The user's nickname is formatted into the greeting resource.
        applyMessage = getString(R.string.wowo_apply_friend_msg, application.getAccount().getNickname());

		// The text is set before the 16-character filter is added. Filters act only on later
		// edits, so a longer pre-filled greeting stays whole.
		verifyEdit.setText(applyMessage);

		//输入的最大长度
		verifyEdit.setFilters(new InputFilter[] {new InputFilter.LengthFilter(16)});

		//发送请求按钮
		sendButton = (Button) findViewById(R.id.wowo_search_add);

		//点击事件
		sendButton.setOnClickListener(new FriendVerifySearchClickListener(this));

	}

	@Override
	protected void onPause() {
		super.onPause();
		unbindMsgService();
		if (verifyTask != null) {
			verifyTask.cancel(true);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Binds on each resume, paired with the unbind in onPause.
		bindMsgService();
	}

}
