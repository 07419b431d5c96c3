/*
 * Keeps a background queue thread for video editing and holds a binding to the core message
 * service. onCreate starts the thread and binds; a start action starts a new thread only when none
 * is alive, an end action interrupts and drops it, and onDestroy unbinds and stops it. Each
 * QueueThread first checks that it is still the service's current thread, then runs the idle and
 * cycle hooks under a partial wake lock that is released in finally.
 */
package com.lorvofen.wemeet.story.core.service;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.Process;

import com.lorvofen.wemeet.im.RosterAdapter;
import com.lorvofen.wemeet.im.core.service.MessageService;
import com.lorvofen.wemeet.im.core.service.WeMeetCoreService;
import com.lorvofen.wemeet.im.util.Logger;
import com.lorvofen.wemeet.preference.WeMeetApplication;

public class VideoEditQueueService extends Service {

    private WeMeetApplication application;
    private QueueThread queueThread;
    /**
     * Static lock held by startQueueThread while it checks and replaces the thread.
     */
    private static final Object queueLock = new Object();

    private Intent coreServiceIntent;
    private ServiceConnection coreConnection;
    private RosterAdapter coreServiceClient;

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients can only start this service, not bind to it.
        return null;
    }

    private void startQueueThread() {
        synchronized (queueLock) {
            if (queueThread == null || !queueThread.isAlive()) {
                restartQueueThread();
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY lets the system restart the service with a null intent; that case and any
        // other action are only logged.
        if (intent != null) {
            if (intent.getAction() != null && intent.getAction().equals("com.lorvofen.wemeet.videoedit.action.queue.start")) {
                startQueueThread();
            } else if (intent.getAction() != null && intent.getAction().equals("com.lorvofen.wemeet.videoedit.action.queue.end")) {
                if (queueThread != null) {
                    queueThread.interrupt();
                    queueThread = null;
                }
            }
        }

        Logger.logInfo("---> " + intent);

        return START_STICKY;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        application = (WeMeetApplication) getApplication();
        restartQueueThread();
        initCoreServiceConnection();
        bindCoreService();
    }

    private void restartQueueThread() {
        if (queueThread != null) {
            queueThread.interrupt();
        }
        // The field is set before start(), so the new thread passes its identity check, while an
        // older thread that hasn't reached that check returns there.
        queueThread = new QueueThread();
        queueThread.start();
    }

    @Override
    public void onDestroy() {
        unbindCoreService();
        if (queueThread != null) {
            queueThread.interrupt();
            queueThread = null;
        }
    }

    private void onQueueIdle() {

    }

    private static void onQueueCycle() {

    }

    private void initCoreServiceConnection() {
        coreServiceIntent = new Intent(this, WeMeetCoreService.class);
        coreServiceIntent.setAction("com.lorvofen.wemeet.service.msg");
        coreConnection = new ServiceConnection() {

            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // Wraps the AIDL binder in a RosterAdapter; on disconnect the field keeps the old
                // client.
                coreServiceClient = new RosterAdapter(MessageService.Stub.asInterface(binder));
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }

        };
    }

    private void unbindCoreService() {
        try {
            // unbindService throws IllegalArgumentException for a connection that isn't bound;
            // swallowing it lets onDestroy go on to stop the thread.
            this.unbindService(coreConnection);
        } catch (IllegalArgumentException e) {}
    }

    private void bindCoreService() {
        bindService(coreServiceIntent, coreConnection, Context.BIND_AUTO_CREATE);
    }

    private final class QueueThread extends Thread {

        public QueueThread() {
            Logger.logInfo("---> run queue post thread");
        }

        @Override
        public void run() {
            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
            android.os.PowerManager.WakeLock wakeLock = null;
            try {
                if (VideoEditQueueService.this.queueThread != this) {
                    return;
                }
                PowerManager pm = (PowerManager) VideoEditQueueService.this.application.getSystemService(POWER_SERVICE);
                wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "juweimi_video_edit_locker");
                // Acquired without a timeout; the finally block releases it even when a hook
                // throws.
                wakeLock.acquire();

                onQueueIdle();
                onQueueCycle();

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (wakeLock != null) {
                    wakeLock.release();
                }
            }
        }
    }
}
