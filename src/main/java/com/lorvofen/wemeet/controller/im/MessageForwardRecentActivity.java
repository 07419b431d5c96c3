/*
 * Lists recent chats so that a message, given by msgId and fromType in the photoMessage extra, can
 * be forwarded to one of them. Loader 1 builds a RecentChatsLoader for the current user, and its
 * cursor goes straight into the adapter. A chosen message goes to showForwardConfirm, which asks
 * for confirmation and names the target. The message service is bound only while the screen is in
 * the foreground.
 */
package com.lorvofen.wemeet.controller.im;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager.LoaderCallbacks;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorvofen.wemeet.ForwardHelper;
import com.lorvofen.wemeet.R;
import com.lorvofen.wemeet.controller.AbstractMyFragmentActivity;
import com.lorvofen.wemeet.core.entity.account.User;
import com.lorvofen.wemeet.core.entity.chat.RecentMessage;
import com.lorvofen.wemeet.core.service.WeMeetMsgService;
import com.lorvofen.wemeet.im.util.Logger;

/***
 * 分享和转发到最近聊天界面
 */
public class MessageForwardRecentActivity extends AbstractMyFragmentActivity implements LoaderCallbacks
{

	private ListView recentList;
	private RelativeLayout createChatButton;
	private TextView backButton;

	ForwardTask forwardTask;
	RecentTask recentTask;
	private RecentChatAdapter recentAdapter;

	private Intent				 serviceIntent;
	private Cursor               recentCursor;

	private ServiceConnection serviceConnection;

	int messageId;
	String fromType;

	ForwardHelper helper;
	private AlertDialog confirmDialog;
	private View confirmView;


	/**
	 * The send listener gets both the dialog and the chosen message, while the cancel listener
	 * gets only the dialog.
	 */
	private void bindConfirmButtons(AlertDialog dialog,TextView cancelBtn,TextView sendBtn,RecentMessage message)
	{
		cancelBtn.setOnClickListener(new CancelClickListener(this,dialog));
		sendBtn.setOnClickListener(new SendClickListener(this,dialog,message));
	}

	//初始化分享和转发到最近聊天的适配器
	private void initAdapter()
	{
		recentAdapter = new RecentChatAdapter(this, this, null);
		recentList.setAdapter(recentAdapter);
		// The adapter starts with no cursor; onChatsLoaded supplies one when loader 1 finishes.
		getSupportLoaderManager().initLoader(1, null, this);
	}

	private void bindClickListeners()
	{
		backButton.setOnClickListener(new BackClickListener(this));
		createChatButton.setOnClickListener(new CreateChatClickListener(this));
		recentList.setOnItemClickListener(new RecentItemClickListener(this));
	}


	//服务链接
	private void initServiceConnection()
	{
		serviceIntent = new Intent(this, WeMeetMsgService.class);
		serviceIntent.setAction("com.lorvofen.wemeet.messageservice");
		serviceConnection = new RecentServiceConnection(this);
	}

	//解绑定服务
	private void unbindMsgService()
	{
		try
		{
			// Unbinding without an active bind throws IllegalArgumentException, which is only
			// logged.
			unbindService(serviceConnection);
		}
		catch(IllegalArgumentException illegalargumentexception)
		{
			Logger.warn("MessageForwardRecentActivity", "Service wasn't bound!");
		}
	}

	//绑定服务
	private void bindMsgService()
	{
		// Flag 1 is BIND_AUTO_CREATE.
		bindService(serviceIntent, serviceConnection, 1);
	}

	//把最近聊天列表加载到适配器中
	public void onChatsLoaded(Loader loader, Cursor cursor)
	{
		// Null results and other loader ids are ignored, so the adapter keeps its current cursor.
		if(cursor == null)
			return;
		if(loader.getId() == 1)
			recentAdapter.setCursor(cursor);
	}

	public void showForwardConfirm(RecentMessage msg){
		confirmView = LayoutInflater.from(this).inflate(R.layout.dialog_message_forward_confirm,null);
		confirmDialog = new AlertDialog.Builder(this).setView(confirmView).create();
		confirmDialog.show();
		// Touches outside the dialog do not dismiss it.
		confirmDialog.setCanceledOnTouchOutside(false);
		TextView toUser = (TextView) confirmView.findViewById(R.id.wemeet_forward_username);
		TextView cancelBtn = (TextView) confirmView.findViewById(R.id.wemeet_msg_cancel);
		TextView sendBtn = (TextView) confirmView.findViewById(R.id.wemeet_msg_send);
		// Types 0, 1 and 5 show the sender through User.getDisplayName, and types 2, 3 and 4 show
		// the group name; any other type leaves the label as the layout defines it.
		if(msg.getType() == 0 ||
				msg.getType() == 1 ||
				msg.getType() == 5) {
			toUser.setText(User.getDisplayName(msg.getFromUser()));
		} else if(msg.getType() == 2 ||
				msg.getType() == 3 ||
				msg.getType() == 4){
			toUser.setText(msg.getGroup().getName());
		}
		bindConfirmButtons(confirmDialog, cancelBtn, sendBtn, msg);
	}

	@Override
	protected void onCreate(Bundle bundle)
	{
		super.onCreate(bundle);
		setContentView(R.layout.activity_share_recent);
		createChatButton = (RelativeLayout)findViewById(R.id.wemeet_create_new_chat);
		recentList = (ListView)findViewById(R.id.wemeet_recent_chat_friend);
		backButton = (TextView)findViewById(R.id.wowo_about_back);
		Bundle bundle1 = new Bundle();
		Bundle bundleExtra = getIntent().getBundleExtra("photoMessage");
		// The message id and its source type are kept for the forward.
		messageId = bundleExtra.getInt("msgId");
		fromType = bundleExtra.getString("fromType");
		bindClickListeners();
		initAdapter();
		initServiceConnection();
	}

	@Override
	public Loader onCreateLoader(int i, Bundle bundle)
	{
		// Every loader id gets a RecentChatsLoader scoped to the current user.
		return new RecentChatsLoader(i, application.getCurrentUser().getUid(), this);
	}

	@Override
	public void onLoadFinished(Loader loader, Object obj)
	{
		onChatsLoaded(loader, (Cursor)obj);
	}

	@Override
	public void onLoaderReset(Loader loader)
	{
		if(recentCursor != null && !recentCursor.isClosed())
			recentCursor.close();
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// Unbinding and task cancelling both happen on every pause, pairing with the bind in
		// onResume.
		unbindMsgService();
		if(forwardTask != null)
			forwardTask.cancel(true);
		if(recentTask != null)
			recentTask.cancel(true);
	}

	@Override
	public void onResume()
	{
		super.onResume();
		bindMsgService();
	}

}
