/*
 * Runs on its own thread and handles UploadTask objects one at a time from a queue filled through
 * enqueue. run() waits on the lock while the queue is empty, takes one task under a partial wake
 * lock, then sleeps 1.5 seconds before the next. A task either uploads a local file with throttled
 * progress reports or shares a server file by key. The outcome is written back as message status 2
 * on success or 3 on failure, and an interrupt or setStopRequested(true) ends the loop.
 */
package com.lorvofen.wemeet.im.proto.upload;

import android.content.Context;
import android.os.PowerManager;

import com.alibaba.fastjson.JSON;
import com.lorvofen.juweimi.packet.Message;
import com.lorvofen.wemeet.im.core.api.MediaApi;
import com.lorvofen.wemeet.core.entity.Result;
import com.lorvofen.wemeet.im.proto.MediaMessage;
import com.lorvofen.wemeet.im.util.ImageUtils;
import com.lorvofen.wemeet.im.util.Logger;
import com.lorvofen.wemeet.preference.WeMeetApplication;
import com.lorvofen.wemeet.utils.HttpUtils;

import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class UploadWorker implements Runnable {
    private volatile boolean stopRequested = false;//工作线程停止的标识
    private volatile boolean running = false;//工作线程的运行标识

    private Queue<UploadTask> pending; // 即将上传的任务
    private final Object lock = new Object();//队列同步控制对象

    private WeMeetApplication app;

    // 实现上传进度
    private long lastProgressTime = 0L;
    /**
     * Progress throttle state used by reportProgress and reset for each task in processNext.
     */
    private long lastProgressBytes = 0L;

    public UploadWorker(WeMeetApplication application) {
        app = application;
        pending = new ConcurrentLinkedQueue<UploadTask>();
    }

    /**
     * The add and notify happen under the lock that run() waits on, so a task added between its
     * empty check and wait cannot be missed.
     */
    public void enqueue(UploadTask task) {
        synchronized (lock) {
            pending.add(task);
            lock.notify();
        }
    }

    public boolean isQueueEmpty() {
        synchronized (lock) {
            return pending.isEmpty();
        }
    }

    @Override
    public void run() {

        running = true;
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);// 低优先级

        while (!stopRequested) {
            synchronized (lock) {
                // The empty check is repeated after each wake-up, since wait can return with no
                // new task; isQueueEmpty re-enters the same lock, which Java allows.
                while (isQueueEmpty() && !stopRequested) {
                    try {
                        lock.wait();//等待队列不为空
                    } catch (InterruptedException iex) {
                        // An interrupt while waiting is treated as a stop request.
                        stopRequested = true;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            // Only this thread removes tasks, so a non-empty check here still holds when
            // processNext polls.
            if (!isQueueEmpty() && !stopRequested) {
                processNext();//处理等待队列下一个对象
            }
            try {
                // At most one task starts per 1.5 seconds plus its upload time; an interrupt
                // during the pause also stops the loop.
                Thread.sleep(1500);
            } catch (InterruptedException e) {
                stopRequested = true;
            }
        }

        running = false;
    }


    /**
     * 上传进度回调过于频繁，仅在新增超过 4096 字节且距上次超过 1 秒，或已上传完成时才更新消息
     *
     * @param type 会话类型
     * @param packetid
     * @param processBytes
     * @param totalBytes
     */
    protected synchronized void reportProgress(String type, String packetid,
                                               long processBytes, long totalBytes) {

        // Example: after a reset, a first callback at 5000 bytes passes because 5000 > 4096 and
        // the time since 0 is huge; one 500 ms later at 20000 bytes is skipped; the last one, with
        // processBytes equal to totalBytes, always passes.
        long processTime = System.currentTimeMillis();
        if ((processBytes - lastProgressBytes > 4096
                && processTime - lastProgressTime > 1000)
                || processBytes >= totalBytes) {
            MediaMessage msg = null;
            try {
                if (type.equals("chat")) {
                    // The stored content is parsed, given the new byte counts and written back as
                    // JSON under the same packet id.
                    msg = MediaMessage.getMessage(app.getCoreClient().getMessageDao().getMessageContentByPacketId(packetid));
                } else {
                    msg = MediaMessage.getMessage(app.getCoreClient().getMessageDao().getGroupMessageContentByPacketId(packetid));
                }
                Logger.logInfo("--->" + totalBytes + "--->" + processBytes);
                if (msg != null) {
                    msg.setProcessBytes(processBytes);
                    msg.setTotalBytes(totalBytes);
                    if (type.equals("chat")) {
                        app.getCoreClient().getMessageDao().updateMessageContentByPacketId(JSON.toJSONString(msg), packetid);
                    } else {
                        app.getCoreClient().getMessageDao().updateGroupMessageContentByPacketId(JSON.toJSONString(msg), packetid);
                    }
                }
            } catch (Exception e) {
                // Failures are only printed; the counters still advance, so the next update waits
                // for the throttle again.
                e.printStackTrace();
            }
            lastProgressBytes = processBytes;
            lastProgressTime = processTime;
        }


    }


    ///////////////////////////////////////////////////////////////////////////
    // 一些公共方法
    ///////////////////////////////////////////////////////////////////////////
    private void processNext() {

        PowerManager.WakeLock cwl = null;
        UploadTask task = null;
        try {
            // A partial wake lock keeps the CPU on for the whole upload and is released in finally
            // even if the upload throws.
            cwl = ((PowerManager) app.getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                    "wemeet_upload_lock");
            cwl.acquire();
            // Resetting the counters keeps the new task's first report from being throttled
            // against the previous task.
            lastProgressTime = 0L;
            lastProgressBytes = 0L;
            // 取出任务
            task = pending.poll();

            if (task != null) {
                // A task whose state is not 1 is dropped with no status update.
                if (task.state == 1) {
                    if (!task.batch) {
                        uploadMedia(task);
                    } else {
                        uploadForwardMessage(task);
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            if (task != null) {
                try {
                    // Any exception, such as a bad path in uploadMedia, becomes a null result, so
                    // the message gets status 3.
                    handleUploadResult(task, null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } finally {
            if (cwl != null) {
                cwl.release();
            }
        }

    }


    /**
     * 按文件 key 转发服务器上已有的图片
     *
     * @param task
     */
    private void uploadForwardMessage(UploadTask task) {

        Result result;
        // No file is sent: the server is asked to share the existing file key with every id in the
        // comma list under one packet id.
        MediaApi apiService = new MediaApi(app);

        result = apiService.sharePhoto(task.packetId, task.recipient, task.chatType, task.fileKey);
        handleUploadResult(task, result);
    }

    private void handleUploadResult(UploadTask task, Result result) {

        Logger.logInfo("upload result:" + result);
        // Only a non-null result with code 0 counts as success; "chat" selects the user table and
        // any other chatType the group table.
        if (result != null && result.getCode() == 0) {
            if (task.chatType.equals("chat")) {
                app.getCoreClient().getMessageDao().updateMessageStatusByPacketId(task.packetId,
                        2);
            } else {
                app.getCoreClient().getMessageDao().updateGroupMessageStatusByPacketId(task.packetId,
                        2);
            }


        } else {
            if (task.chatType.equals("chat")) {
                app.getCoreClient().getMessageDao().updateMessageStatusByPacketId(task.packetId,
                        3);
            } else {
                app.getCoreClient().getMessageDao().updateGroupMessageStatusByPacketId(task.packetId,
                        3);
            }
        }
    }


    private void uploadMedia(UploadTask task) {

        Result result;
        // Example: /a/b.jpg gives /a/b_compress.jpg. A path without '.' makes substring(0, -1)
        // throw, which processNext catches and marks the message as failed.
        String imageZoom = task.localPath.substring(0, task.localPath.lastIndexOf(".")) + "_compress."
                + task.localPath.substring(task.localPath.lastIndexOf(".") + 1, task.localPath.length());
        // Parameters are built before compression, so they do not depend on which file is finally
        // sent.
        Map<String, String> params = task.toParams();
        if (task.getMode() == Message.Mode.photo.ordinal()) {
            // If compression fails, the original file is uploaded instead.
            if (ImageUtils.compressFile(task.localPath, imageZoom)) {
                Logger.logInfo("---> compress uri:" + imageZoom);
                task.localPath = imageZoom;
            }
        } else {
            // 视频把时长放在 reclen 中
            params.put("reclen", params.get("ttl"));
            params.remove("ttl");
        }
        result = new MediaApi(app).sendMediaWithProgress(task.localPath, task.getMode() == Message.Mode.video.ordinal() ? "video" : "photo", params, new HttpUtils.UploadProgressListener() {

            @Override
            public void onProgress(String type, String packetid,
                                   long progressBytes, long totalBytes) {
                // Forwards to the synchronized throttle with the type and packet id the listener
                // passes in.
                reportProgress(type, packetid, progressBytes, totalBytes);
            }

        });

        handleUploadResult(task, result);
    }

    /**
     * Changing the flag under the lock with notify wakes a waiting run() so it sees the new value
     * at once.
     */
    public void setStopRequested(boolean stopRequested) {
        synchronized (lock) {
            this.stopRequested = stopRequested;
            lock.notify();
        }
    }

    public boolean isRunning() {
        return running;
    }
}
