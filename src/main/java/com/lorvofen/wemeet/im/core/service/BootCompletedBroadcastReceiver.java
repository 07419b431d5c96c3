/*
 * Restarts background work when a broadcast arrives and a user is logged in with login status 1.
 * It interrupts any DnsRefreshThread started by an earlier broadcast and starts a new one. It then
 * starts WeMeetCoreService with the reconnect action and StoryQueueService with the queue-continue
 * action.
 */
package com.lorvofen.wemeet.im.core.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lorvofen.wemeet.im.util.Logger;
import com.lorvofen.wemeet.preference.WeMeetApplication;
import com.lorvofen.wemeet.story.core.service.StoryQueueService;

public class BootCompletedBroadcastReceiver extends BroadcastReceiver {

    /**
     * Static so that a later broadcast in the same process can interrupt the thread the previous
     * one started.
     */
    private static DnsRefreshThread bootThread;

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.logDebugTag("WeMeet.BootCompletedBroadcastReceiver", "onReceive:" + intent);

        WeMeetApplication app = (WeMeetApplication)context.getApplicationContext();
        Logger.logDebug("--> current login info:"  +app.getLoginUser());
        if(app.getLoginUser() != null && app.getLoginUser().getLoginStatus() == 1) {

            if (bootThread != null) {
                bootThread.interrupt();
            }
            bootThread = new DnsRefreshThread();
            bootThread.start();
            Intent weMeetService = new Intent(context, WeMeetCoreService.class);
            Intent storyQueueService = new Intent(context, StoryQueueService.class);
            weMeetService.setAction("com.lorvofen.wemeet.service.msg.reconnect");
            storyQueueService.setAction("com.lorvofen.wemeet.story.action.queue.continue");
            context.startService(weMeetService);
            context.startService(storyQueueService);
        }
    }
}
