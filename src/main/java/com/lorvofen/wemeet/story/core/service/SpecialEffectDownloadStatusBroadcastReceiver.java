/*
 * Receives broadcasts, logs every intent, and calls the registered listener's onStatusChanged only
 * when the action matches one fixed string.
 */
package com.lorvofen.wemeet.story.core.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lorvofen.wemeet.im.util.Logger;

public class SpecialEffectDownloadStatusBroadcastReceiver extends BroadcastReceiver {
	
	private DownloadStatusListener listener;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		Logger.logDebug("onReceive:" + intent);
		// Intents with any other action are logged but otherwise ignored.
		if (intent.getAction().equals("com.lorvofen.wemeet.specialeffect.downloadstatuschange.action")) {
			// No listener set means the matching broadcast has no effect beyond the log line.
			if (listener != null) {
				listener.onStatusChanged();
			}
		}
	}

	public interface DownloadStatusListener {
		void onStatusChanged();
	}
}
