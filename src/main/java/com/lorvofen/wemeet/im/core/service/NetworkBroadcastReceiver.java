/*
 * Tracks the type of the last connected network in a static field and, for a logged-in user, turns
 * connectivity broadcasts into service commands. initNetworkStatus seeds that field from the
 * current active network. onReceive compares each new active network against it to choose between
 * disconnect, reconnect and keep-alive ping. Each connectivity change also restarts a
 * DnsRefreshThread, and the chosen actions go as start commands to the core service and the two
 * queue services. A shutdown broadcast instead stops the core service.
 */
package com.lorvofen.wemeet.im.core.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.lorvofen.wemeet.im.util.Logger;
import com.lorvofen.wemeet.preference.WeMeetApplication;
import com.lorvofen.wemeet.story.core.service.SpecialEffectQueueService;
import com.lorvofen.wemeet.story.core.service.StoryQueueService;

public class NetworkBroadcastReceiver extends BroadcastReceiver
{
	/**
	 * ConnectivityManager type of the last network seen connected, or -1 for none; static so it
	 * outlives each receiver instance.
	 */
	private static int networkType = -1;

	private static DnsRefreshThread refreshThread;

	/**
	 * Seeds the baseline onReceive compares against: it resets to -1, then stores the active
	 * network's type only when it is connected, so a present but disconnected network leaves -1.
	 */
	public static void initNetworkStatus(Context context)
	{
		ConnectivityManager conn_mgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetInfo = conn_mgr.getActiveNetworkInfo();

		networkType = -1;
		if (activeNetInfo != null) {
			Logger.logDebugTag("WeMeet.BroadcastReceiver", "Init: ACTIVE NetworkInfo: " + activeNetInfo.toString());
			if (activeNetInfo.isConnected()) {
				networkType = activeNetInfo.getType();
			}
		}
		Logger.logDebugTag("WeMeet.BroadcastReceiver", "initNetworkStatus -> " + networkType);
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		Logger.logDebugTag("WeMeet.BroadcastReceiver", "onReceive " + intent);
		final WeMeetApplication app = (WeMeetApplication) context.getApplicationContext();
		if (app.getLoginUser() == null || app.getLoginUser().getLoginStatus() != 1) {
			// 没有登录就不接收网络事件
			return;
		}

		if (intent.getAction().equals("android.intent.action.ACTION_SHUTDOWN")) {
			// System is shutting down, we won't try anything fancy
			Logger.logDebugTag("WeMeet.BroadcastReceiver", "System shutdown, stopping IMService");

			Intent iservice = new Intent(context, WeMeetCoreService.class);
			context.stopService(iservice);
		}
		else if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
			boolean connected = false;
			boolean reconnected = false;
			boolean disconnected = false;

			/** Refreshing DNS server list **/
			if (refreshThread != null)
				refreshThread.interrupt();
			// Each connectivity broadcast interrupts the previous refresh thread and starts a new
			// one, keeping the static field pointing at the latest.
			refreshThread = new DnsRefreshThread();
			refreshThread.start();

			// WeMeet Core service
			Intent isPing = new Intent(context, WeMeetCoreService.class);

			Intent isMsgQueue = new Intent(context, StoryQueueService.class);
			// special effect queue service
			Intent seQueueIntent = new Intent(context, SpecialEffectQueueService.class);

			/** Checking the active network interface **/
			ConnectivityManager connectivityManager = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
			if (activeNetInfo != null) {
				connected = activeNetInfo.isConnected();
			}

			// Example: with a Wi-Fi type stored and no connected active network, this flags a
			// disconnect and resets to -1; with -1 already stored nothing is flagged here.
			if (networkType != -1 && !connected) { // disconnected
				Logger.logDebugTag("WeMeet.BroadcastReceiver", "we got disconnected");
				disconnected = true;
				networkType = -1;
			} else if (connected && (activeNetInfo.getType() != networkType)) { // re-connected
				Logger.logDebugTag("WeMeet.BroadcastReceiver", "we got (re)connected: " + activeNetInfo.toString());
				reconnected = true;
				networkType = activeNetInfo.getType();
			}

			if (disconnected) { // We had a connection before which is
				// now lost
				isPing.setAction("com.lorvofen.wemeet.service.msg.disconnect");
			} else {
				if (reconnected) { // We have a new connection which we
					// have
					// not setup yet
					isPing.setAction("com.lorvofen.wemeet.service.msg.reconnect");

					// 移动网络下出入墙模式打开时不接收离线故事
					int out_side_mode = 0;
					if (activeNetInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
						String out_side_mode_io = app.getCoreClient().getNotifyStore()
								.loadPref(app.getLoginUser().getUid(), "out_side_mode", 0)
								.get("out_side_mode");
						out_side_mode = Integer.valueOf(out_side_mode_io);
					}
					// Mode 1 ends the story download queue and clears the user's pending delete
					// syncs instead of continuing it.
					if (out_side_mode == 1) {

						isMsgQueue.setAction("com.lorvofen.wemeet.story.download.action.queue.end");

						app.getStoryCore().getSyncDao().clearDeleteSyncs(app.getLoginUser().getUid());
					} else {
						isMsgQueue.setAction("com.lorvofen.wemeet.story.action.queue.continue");
					}

					seQueueIntent.setAction("com.lorvofen.wemeet.specialeffect.action.queue.continue");

				} else if (connected && activeNetInfo.getType() == networkType) {
					// nothing happened, so we issue a keep-alive
					// through
					// the
					// service
					Logger.logDebugTag("WeMeet.BroadcastReceiver",
							"we stay connected, sending a ping");
					isPing.setAction("com.lorvofen.wemeet.service.msg.ping");

					isMsgQueue.setAction("com.lorvofen.wemeet.story.action.queue.continue");
					seQueueIntent.setAction("com.lorvofen.wemeet.specialeffect.action.queue.continue");
				} else {
					// Reached only when nothing is connected and no earlier connection was
					// recorded, so no service is started.
					return;
				}
			}

			// In the disconnect case the two queue intents carry no action when they are started.
			context.startService(isPing);
			context.startService(isMsgQueue);
			context.startService(seQueueIntent);
		}

	}

}
