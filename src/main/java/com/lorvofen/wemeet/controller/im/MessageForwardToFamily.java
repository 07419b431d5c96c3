/*
 * Lists the user's groups so that a message, given by msgId and fromType in the photoMessage
 * extra, can be forwarded to one of them. A ChatMemberLoader fills the group adapter's cursor, and
 * a tap on an item goes to GroupItemClickListener. showConfirmDialog names the chosen group and
 * wires the cancel and send buttons, passing that group to the send listener. The message service
 * is bound on resume and unbound on pause.
 */
package com.lorvofen.wemeet.controller.im;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager.LoaderCallbacks;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lorvofen.wemeet.ForwardHelper;
import com.lorvofen.wemeet.R;
import com.lorvofen.wemeet.controller.AbstractMyFragmentActivity;
import com.lorvofen.wemeet.controller.meet.ChatMemberLoader;
import com.lorvofen.wemeet.core.entity.meet.Group;
import com.lorvofen.wemeet.core.service.WeMeetMsgService;

import java.util.ArrayList;

/*****************************
 * 分享和转发到组群聊
 *****************************/
public class MessageForwardToFamily extends AbstractMyFragmentActivity implements LoaderCallbacks
{
	
	private ListView           groupList;
	private GroupListAdapter   groupAdapter;
	
	FamilyForwardTask pendingTask;
	ForwardHelper helper;
	
	String fromType;
	int    messageId;
	
	private ServiceConnection serviceConnection;
	private Intent            serviceIntent;
	ArrayList selectedGroups;
	AlertDialog confirmDialog;
	private View confirmView;
	
	public MessageForwardToFamily()
	{
		selectedGroups = new ArrayList();
	}
	
	/**
	 * Each call inflates a new view and dialog and replaces the confirmDialog field; touches
	 * outside the dialog do not dismiss it.
	 */
	private void showConfirmDialog(Group group){
		confirmView = LayoutInflater.from(this).inflate(R.layout.dialog_message_forward_confirm,null);
		confirmDialog = new AlertDialog.Builder(this).setView(confirmView).create();
		confirmDialog.show();
		confirmDialog.setCanceledOnTouchOutside(false);
		TextView toUser = (TextView) confirmView.findViewById(R.id.wemeet_forward_username);
		TextView cancelBtn = (TextView) confirmView.findViewById(R.id.wemeet_msg_cancel);
		TextView sendBtn = (TextView) confirmView.findViewById(R.id.wemeet_msg_send);
		toUser.setText(group.getName());
		cancelBtn.setOnClickListener(new FamilyCancelListener(this));
		sendBtn.setOnClickListener(new FamilySendListener(this,group));
	}
	
	private void bindItemClick()
	{
		groupList.setOnItemClickListener(new GroupItemClickListener(this));
	}
	
	//服务连接
	private void initMsgService()
	{
		serviceIntent = new Intent(this, WeMeetMsgService.class);
		serviceIntent.setAction("com.lorvofen.wemeet.messageservice");
		serviceConnection = new FamilyServiceConnection(this);
	}
	
	private void unbindMsgService()
	{
		try
		{
			// Unbinding without an active bind throws IllegalArgumentException, which is ignored
			// here without logging.
			unbindService(serviceConnection);
		}
		catch(IllegalArgumentException illegalargumentexception) { }
	}
	
	private void bindMsgService()
	{
		// Flag 1 is BIND_AUTO_CREATE.
		bindService(serviceIntent, serviceConnection, 1);
	}
	
	//初始化组群列表适配器
	private void initGroupAdapter()
	{
		groupAdapter = new GroupListAdapter(this, this, null);
		groupList.setAdapter(groupAdapter);
		// onGroupsLoaded checks this same loader id, so a change must be made in both places.
		getSupportLoaderManager().initLoader(9437186, null, this);
	}
	
	//获取组群列表
	public void onGroupsLoaded(Loader loader, Cursor cursor)
	{
		// Null cursors and other ids are skipped; otherwise the new group cursor is swapped into
		// the adapter.
		if(loader.getId() == 9437186 && cursor != null)
			groupAdapter.changeCursor(cursor);
	}
	
	@Override
	public void onConfigurationChanged(Configuration configuration)
	{
		super.onConfigurationChanged(configuration);
	}
	
	@Override
	protected void onCreate(Bundle bundle)
	{
		setContentView(R.layout.activity_msg_to_family);
		super.onCreate(bundle);
		setTitleText(getString(R.string.meet_event_family_select));
		groupList = (ListView)findViewById(R.id.meet_publis_togroup_list);
		Bundle bundle1 = new Bundle();
		Bundle bundleExtra = getIntent().getBundleExtra("photoMessage");
		// msgId and fromType from the photoMessage bundle identify the message to forward.
		messageId = bundleExtra.getInt("msgId");
		fromType = bundleExtra.getString("fromType");
		bindItemClick();
		initGroupAdapter();
		initMsgService();
	}
	
	@Override
	public Loader onCreateLoader(int i, Bundle bundle)
	{
		return new ChatMemberLoader(this, i, 0);
	}
	
	@Override
	public void onLoadFinished(Loader loader, Object obj)
	{
		onGroupsLoaded(loader, (Cursor)obj);
	}
	
	@Override
	public void onLoaderReset(Loader loader)
	{
		// On reset the adapter is given a null cursor, so it stops reading the loader's data.
		if(groupAdapter != null)
			groupAdapter.changeCursor(null);
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		unbindMsgService();
		// A pending forward task is cancelled when the screen leaves the foreground.
		if(pendingTask != null)
			pendingTask.cancel(true);
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		bindMsgService();
	}
	
}
