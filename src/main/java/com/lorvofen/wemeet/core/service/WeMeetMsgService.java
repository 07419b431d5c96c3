/*
 * Runs the instant-messaging connection as a sticky Android service. Start commands carry action
 * strings that disconnect, reconnect, ping, reload members or invite a member, and any other start
 * asks for a connection. The connection and its proto client are created on the first connect and
 * both use the account manager. Each state change is pushed to the registered MessageListener
 * objects. A bind whose data holds a positive id gets the chat binder and records the id as a
 * private or group chat, and every other bind gets the message binder, while a failed connection
 * can be retried through an alarm broadcast whose delay doubles.
 */
package com.lorvofen.wemeet.core.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;
import android.os.RemoteCallbackList;
import android.os.RemoteException;

import com.lorvofen.wemeet.R;
import com.lorvofen.wemeet.controller.im.MessageListener;
import com.lorvofen.wemeet.core.entity.account.User;
import com.lorvofen.wemeet.preference.ConnectionStateConstants;
import com.lorvofen.wemeet.proto.client.ProtoMessageClient;
import com.lorvofen.wemeet.im.util.Logger;

import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class WeMeetMsgService extends BaseService {

	MessageConnection connection;
	
	ProtoMessageClient protoClient;
	
	/**
	 * Set in onCreate and on plain starts, and cleared by disconnect and onDestroy; failure
	 * handling schedules a reconnect alarm only while it is true.
	 */
	AtomicBoolean connectionDemanded = new AtomicBoolean(false); // 防止连接断开后又会重新连接

	/**
	 * Seconds until the next reconnect alarm; doubled after each scheduled retry and reset to 1 on
	 * an explicit reconnect action.
	 */
	int reconnectDelay = 1; // 重连接间隔
	/**
	 * Text for the UI; buildStatusText appends the connection's status detail after it.
	 */
	private String statusMessage = "";

	/**
	 * onCreate registers reconnectReceiver for this action, so an alarm set after a failure comes
	 * back into this service.
	 */
	private Intent reconnectIntent = new Intent(
			"com.lorvofen.wemeet.reconnect.alarm");
	private PendingIntent reconnectPendingIntent;

	private BroadcastReceiver reconnectReceiver = new ReconnectReceiver(this);
	private ReconnectHelper reconnectHelper = null;
	
	/**
	 * Listeners that broadcastState notifies of each state change; the list is killed in
	 * onDestroy.
	 */
	RemoteCallbackList messageCallbacks  = new RemoteCallbackList<MessageListener>();  

	RemoteCallbackList connectionCallbacks = new RemoteCallbackList<>();
	
	
	private MessageBinder messageBinder;
	private ChatBinder chatBinder;
	
	
	/**
	 * Ids of bound chats, added in onBind and onRebind according to the intent's "type" extra (0
	 * private, any other value group) and removed in onUnbind.
	 */
	HashSet privateChatUids = new HashSet<Integer>(); 
	HashSet groupChatUids = new HashSet<Integer>(); 
	
	private boolean bound = false;
	
	
	/**
	 * 邀请好友
	 * @param intent
	 */
	private void handleInviteMember(Intent intent) {
		if (connection != null) {
			// The member id is parsed from the intent data string; non-numeric data throws
			// NumberFormatException.
			connection.inviteMember(Integer.valueOf(intent.getDataString()), intent.getStringExtra("invite_code"));
		}
	}
	/**
	 * 通知UI，连接状态改变
	 * @param state
	 */
	private void broadcastState(ConnectionStateConstants state) {
		
		try {  
            // beginBroadcast must be paired with finishBroadcast; a RemoteException from one
            // listener is only logged, so the remaining listeners still get the state.
            int len = messageCallbacks.beginBroadcast();  
            for (int i=0; i<len; i++) {  
                try {  
                	((MessageListener) messageCallbacks.getBroadcastItem(i)).onStateChanged(state.ordinal());
                } catch (RemoteException e) {  
                	Logger.error("caught RemoteException: " + e.getMessage());  
                }  
            }  
            messageCallbacks.finishBroadcast();  
        } catch (Exception e) {  
        	e.printStackTrace();
        }  
		
	}
	
	
	private void failConnection(String message) {
		Logger.debug("failConnection: " + message);
		// The message is broadcast together with the state the connection had before it is set to
		// DISCONNECTED.
		statusMessage = message;
		broadcastCurrentState();
		if (connection != null)
            connection.setState(ConnectionStateConstants.DISCONNECTED);
	}
	
	
	
	/**
	 * 处理消息事件
	 * 
	 * @param intent
	 */
	private void handleReloadMember(Intent intent) {
		
		if (connection != null)
			connection.reloadMember(Integer.valueOf(intent.getDataString()), intent.getIntExtra("group_type", 1));
	}
	
	
	private void connectionFailed2(String reason) {
		Logger.debug("connectionFailed: " + reason + ">>>" + connectionDemanded);

		// Three cases: with no network the state becomes RECONNECT_NETWORK and no alarm is set;
		// while a connection is demanded a retry is scheduled; otherwise the connection is treated
		// as closed.
		if (!isNetworkAvailable()) {
			statusMessage = getString(R.string.meet_conn_no_network);
			connection.setState(ConnectionStateConstants.RECONNECT_NETWORK);
		} else if (connectionDemanded.get()) {
			statusMessage = getString(R.string.meet_conn_reconnect, reconnectDelay);
			connection.setState(ConnectionStateConstants.RECONNECT_DELAYED);
			Logger.debug("connectionFailed(): registering reconnect in "
					+ reconnectDelay + "s");

			AlarmManager alarmMgr = (AlarmManager) getSystemService(ALARM_SERVICE);
			// RTC_WAKEUP fires even while the device sleeps; with reconnectDelay 4 the alarm goes
			// off 4000 ms from now.
			alarmMgr.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis()
					+ reconnectDelay * 1000, reconnectPendingIntent);

			// Waits run 1, 2, 4, 8 and 16 seconds; after 16 the value 32 reaches the cap and drops
			// back to 1, so no wait exceeds 16 seconds.
			reconnectDelay *= 2;
			if (reconnectDelay >= 30)
				reconnectDelay = 1;
		} else
			onConnectionClosed();
	}

	private void handlePing() {
		// Pings only when a user is logged in with login status 1 and a connection exists.
		if (accountManager.getCurrentUser() != null
				&& accountManager.getCurrentUser().getLoginStatus() == 1
				&& connection != null)
			connection.ping();
	}

	private void createChatBinder() {
		chatBinder = new PrivateBinderImpl(this);
		
	}
	private void createMessageBinder() {
		messageBinder = new ServiceBinderImpl(this);
	}
	
	

	

	/**
	 * 构建连接现实的消息
	 * @return
	 */
	final String buildStatusText() {
		// With statusMessage "Connecting" and detail "timeout" the result is
		// "Connecting\ntimeout"; with no detail it is the message alone.
		StringBuilder sbMessage = new StringBuilder();
		sbMessage.append(statusMessage);
		if (connection != null && connection.getStatusDetail() != null) {
			sbMessage.append("\n");
			sbMessage.append(connection.getStatusDetail());
		}
		return sbMessage.toString();
	}

	final void broadcastCurrentState() {
		// With no connection yet, listeners are told OFFLINE.
		ConnectionStateConstants curState = connection != null ? connection.getState() : ConnectionStateConstants.OFFLINE;
		broadcastState(curState);
	}

	final void connect() {
		statusMessage = getString(R.string.meet_conn_connecting);
		broadcastCurrentState();
		
		// The connection and its callback are built once, and later connects reuse them.
		if (connection == null) {
			initConnection();
			attachConnectionListener();
		}

		
		// Without a current user whose login status is 1, the connection keeps its state and only
		// a warning is logged.
		if(accountManager.getCurrentUser()!=null 
				&&accountManager.getCurrentUser().getLoginStatus() == 1)
		{
			 connection.setState(ConnectionStateConstants.ONLINE);
		}else
		{
			Logger.warn("failed to connect -->not login in");
		}
		

	}

	
	
	
	private NetworkInfo getNetworkInfo() {
		ConnectivityManager connMgr = (ConnectivityManager) getApplicationContext()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
		return networkInfo;
	}
	
	
	

	/**
	 * 是否有已连接的网络
	 */
	private boolean isNetworkAvailable() {
		final NetworkInfo networkInfo = getNetworkInfo();
		return networkInfo != null && networkInfo.isConnected();
	}

	

	/**
	 * Stops the service, marks the current user with login status 3 and sends the login error
	 * broadcast to the UI.
	 */
	final void onLoginFailed() {
		Logger.debug("---> login failed to disconnected");

		// stop service
		stopSelf();

		if (accountManager.getCurrentUser()!=null) {
			User crtUser = accountManager.getCurrentUser();
			crtUser.setLogin_status(3);
			accountManager.saveUser(crtUser);
		}

		// Send Broadcast Message to UI
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.lorvofen.wemeet.login.error");
		sendBroadcast(broadcastIntent);
	}
	
	/**
	 * Works like onLoginFailed, but stores login status 2 and sends the conflict broadcast.
	 */
	final void onConflict() {
		Logger.debug("---> conflict stream to disconnected");

		// stop service
		stopSelf();

		if (accountManager.getCurrentUser() != null) {
			User crtUser = accountManager.getCurrentUser();
			crtUser.setLogin_status(2);
			accountManager.saveUser(crtUser);
		}

		// Send Broadcast Message to UI
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.lorvofen.wemeet.login.conflict");
		sendBroadcast(broadcastIntent);
	}
	

	private void onConnectionClosed() {
		Logger.debug("connectionClosed.");
		statusMessage = "";
		// The close is handed to the ReconnectHelper instance taken in onCreate.
		reconnectHelper.onClosed(this, connectionListener);
		
	}
	

	

	private void initConnection() {
		System.setProperty("smack.debugEnabled", "false");

		// 初始化连接通道
		try {
			// The proto client wraps this connection, so the two are created together; a
			// NullPointerException here is only printed and can leave either field null.
			connection = new SmackConnection(accountManager, getContentResolver(), this);
			protoClient = new ProtoMessageClient(accountManager, connection);
		} catch (NullPointerException e) 
		{
			e.printStackTrace();
		}
	}
	
	
	final boolean isNewMessageNotifyEnabled() {
		// With no settings map or no "set_new_msg" key, notifications count as on; "0" turns them
		// off, any other number leaves them on, and non-numeric text throws NumberFormatException.
		Map values = accountManager.getDatabase().getSettings().getValues(accountManager.getCurrentUser().getUid(), 0);
		if (values != null) {
			if (values != null && values.get("set_new_msg") != null) {
				if (0 != Integer.valueOf(
						(String) values.get("set_new_msg")).intValue()) {
					return true;
				} else {
					return false;
				}
			}
		}
		return true;
	}


	private void attachConnectionListener() {
		// The callback is attached only right after initConnection, from connect.
		connection.setCallback(new ConnectionStateCallback(this));
	}
	
	
	

	@Override
	public IBinder onBind(Intent intent) {
		super.onBind(intent);
		
		String data = intent.getDataString();
		
		// Null or empty data, or an id of 0 or below, falls through to the message binder.
		if (data != null && !data.equals("")) 
		{
			int id =  Integer.valueOf(data);
			
			int type = intent.getIntExtra("type", 0);
			
			Logger.debug("onBind(), uid:" + data);
			
			//是否要进入聊天
			if (id > 0) {
				if(type == 0)
				{
					onPrivateChatBind(id);
					privateChatUids.add(id);
				}else  
				{
					onGroupChatBind(id);
					groupChatUids.add(id);
				}
				return chatBinder;
				
			}
		}
		// bound is set only on the message-binder path, not when a chat binder is returned.
		bound = true;
		return messageBinder;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		createMessageBinder();
		createChatBinder();
		
		// FLAG_UPDATE_CURRENT keeps a single pending intent, so each alarm set with it replaces
		// any earlier pending reconnect.
		reconnectPendingIntent = PendingIntent.getBroadcast(
				this, 
				0, 
				reconnectIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		registerReceiver(reconnectReceiver, new IntentFilter(reconnectIntent.getAction()));
		connectionDemanded.set(true);
		SystemBroadcastReceiver.register(getApplicationContext());

		
		// Starting itself keeps the service alive apart from its binders, and the resulting plain
		// start runs the first connect in onStartCommand.
		startService(new Intent(this, WeMeetMsgService.class));

		reconnectHelper = ReconnectHelper.getInstance();

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Logger.debug("onDestroy()");
		
		
		((AlarmManager) getSystemService(ALARM_SERVICE))
				.cancel(reconnectPendingIntent);
		
		
		// After the reconnect alarm is cancelled, both callback lists are killed so no further
		// broadcasts reach listeners.
		messageCallbacks.kill();
		connectionCallbacks.kill();
		

		if (connection!=null) 
		{
			// disconnect clears connectionDemanded and sets the state to OFFLINE before the
			// connection is closed.
			disconnect();
			connection.close();
		}
		// Pairs with the registerReceiver call in onCreate.
		unregisterReceiver(reconnectReceiver);

		if (notificationManager != null) {
			notificationManager.cancelAll();
		}
		
		if(protoClient!=null)
			protoClient.release();
		
		connectionDemanded.set(false);
	}
	

	@Override
	public void onRebind(Intent intent) {
		super.onRebind(intent);
		Logger.debug("onRebind()");
		
		// Repeats the chat bookkeeping of onBind, but returns nothing because the binder handed
		// out earlier is reused.
		String data = intent.getDataString();
		
		int type = intent.getIntExtra("type", 0);
		
		if (data != null && !data.equals("")) {
			
			int id =  Integer.valueOf(intent.getDataString());
			
			//是否要进入聊天
			if (id > 0)
			{
				if(type == 0)
				{
					onPrivateChatBind(id);
					privateChatUids.add(id);
				}else  
				{
					onGroupChatBind(id);
					groupChatUids.add(id);
				}
			}
		}
		bound = true;
	}

	@Override
	public int onStartCommand(Intent intent, 
			int flags, 
			int startId) 
	{
		Logger.debug("onStartCommand(), mConnectionDemanded=" + connectionDemanded
				+ ", action=" + intent);
		if (intent != null) {
			// Each recognised action returns early without touching connectionDemanded; only
			// another action or a null intent, as on a restart of the sticky service, sets the
			// flag and connects.
			if ("com.lorvofen.wemeet.service.msg.disconnect".equals(intent.getAction())) {
				failConnection(getString(R.string.meet_conn_no_network));
				return START_STICKY;
			} else if ("com.lorvofen.wemeet.service.msg.reconnect".equals(intent
					.getAction())) {
				// An explicit reconnect restarts the backoff at 1 second.
				reconnectDelay = 1;
				connect();
				return START_STICKY;
			} else if ("com.lorvofen.wemeet.service.msg.ping".equals(intent.getAction())) {
				handlePing();
				return START_STICKY;
			} else if ("com.lorvofen.wemeet.service.msg.reload.member".equals(intent.getAction())) {
				handleReloadMember(intent);
				return START_STICKY;
			} else if ("com.lorvofen.wemeet.service.msg.invite.member".equals(intent.getAction())) {
				handleInviteMember(intent);
				return START_STICKY;
			}

		}
		connectionDemanded.set(true);
		connect();
		return START_STICKY;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		Logger.debug("onUnbind()");
		
		String data = intent.getDataString();
		
		
		if(data!=null && !data.equals(""))
		{
			int uid = Integer.valueOf(intent.getDataString());
			int type = intent.getIntExtra("type", 0);
			if(uid > 0){
				if(type == 0)
				{
					onPrivateChatBind(uid);
					privateChatUids.remove(uid);
				}else  
				{
					onGroupChatBind(uid);
					groupChatUids.remove(uid);
				}
				
			}
			
		}
		bound = false;
		// Returning true makes the system call onRebind instead of onBind when a client binds
		// again.
		return true;
	}

	public void disconnect() {
		// With the flag cleared first, failure handling afterwards closes the connection instead
		// of scheduling a retry.
		connectionDemanded.set(false);

		statusMessage = getString(R.string.meet_conn_disconnecting);
		
		notifyOffline();
	}

	public void notifyOffline() {

		if (connection != null) {
            connection.setState(ConnectionStateConstants.OFFLINE);
		}
	}

	
}
