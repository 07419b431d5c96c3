/*
 * Keeps the last connected network type in one static field shared by every instance.
 * initNetworkStatus seeds that field from the active network, and onReceive compares each
 * connectivity broadcast against it to pick a disconnect, reconnect or ping action for the core
 * service. Both paths update the field, so the order of broadcasts decides which action is sent.
 */
package com.lorvofen.wemeet.core.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.lorvofen.wemeet.im.core.service.WeMeetCoreService;
import com.lorvofen.wemeet.preference.WeMeetApplication;
import com.lorvofen.wemeet.im.util.Logger;

/**
 * Turns shutdown and connectivity broadcasts into stop or action intents for WeMeetCoreService, and
 * only for a logged-in user.
 */
public class SystemBroadcastReceiver extends BroadcastReceiver {
    
    private final static String LOGTAG = 
	    "WeMeet.BroadcastReceiver";
    
    /**
     * -1 means no connected network is known; otherwise it holds the ConnectivityManager type of
     * the last connected network.
     */
    private static int lastNetworkType = -1;
    
    /**
     * Resets the field to -1 first, so an active but unconnected network also leaves it at -1.
     */
    public static void initNetworkStatus(Context ctx) {
	// determine current state
	ConnectivityManager cm = (ConnectivityManager) ctx
		.getSystemService(Context.CONNECTIVITY_SERVICE);
	NetworkInfo ni = cm.getActiveNetworkInfo();

	// reset it always
	lastNetworkType = -1;

	if (ni != null) {
	    Logger.info(LOGTAG, "Init: ACTIVE NetworkInfo: " + ni.toString());
	    if (ni.isConnected()) {
		lastNetworkType = ni.getType();
	    }
	}
	Logger.info(LOGTAG, "initNetworkStatus -> " + lastNetworkType);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
	Logger.info(LOGTAG, "onReceive " + intent);

	WeMeetApplication application = (WeMeetApplication)context.getApplicationContext();
	
	// Only login status 1 counts; a null user or any other status drops every broadcast, shutdown
	// included.
	if (application.getLoginUser() == null ||
	    application.getLoginUser().getLoginStatus() != 1)
	    return; // nothing to do while the user is not logged in
	
	
	// stop the service if we receive a shudown broadcast
	if (intent.getAction().equals(Intent.ACTION_SHUTDOWN)) {
	    Logger.info(LOGTAG, "System shutdown, stopping IMService");
	    context.stopService(new Intent(context, WeMeetCoreService.class));
	} else if (intent.getAction().equals(
		ConnectivityManager.CONNECTIVITY_ACTION)) {
	    // re-establish our DNS configuration
	    try {
		// A DNS refresh failure is only logged and does not stop the service intent below.
		org.xbill.DNS.ResolverConfig.refresh();
		org.xbill.DNS.Lookup.refreshDefault();
	    } catch (Exception e) {
		Logger.debug(LOGTAG, "DNS init failed: " + e.getMessage());
	    }
	    
	    Intent newIntent = new Intent(context, WeMeetCoreService.class);
    	    	
	    // determine current state
	    ConnectivityManager cm = (ConnectivityManager) context
		    .getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo ni = cm.getActiveNetworkInfo();
	    boolean isConnected = ni != null && ni.isConnected();
	    // Example: last type was Wi-Fi and no network is active now, so the first branch sends
	    // disconnect and resets to -1; a later broadcast while still offline reaches the final
	    // return.
	    boolean hadConnectivity = lastNetworkType != -1;

	    if (hadConnectivity && !isConnected) {
		Logger.info(LOGTAG, "we got disconnected");
		lastNetworkType = -1;
		newIntent.setAction("com.lorvofen.wemeet.service.msg.disconnect");
		             
	    } else if (isConnected && ni.getType() != lastNetworkType) {
		Logger.info(LOGTAG, "we got (re)connected: " + ni.toString());
		lastNetworkType = ni.getType();

		newIntent.setAction("com.lorvofen.wemeet.service.msg.reconnect");
		
	    } else if (isConnected && ni.getType() == lastNetworkType) {
		Logger.info(LOGTAG, "we stay connected, sending a ping");
		newIntent.setAction("com.lorvofen.wemeet.service.msg.ping");
			
	    } else {
		// still disconnected
		return;
	    }
	    // Reached only after one of the three actions was set.
	    context.startService(newIntent);
	}
    }
}
