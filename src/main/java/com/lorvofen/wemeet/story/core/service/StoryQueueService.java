/*
 * Runs three background workers for the story feature: one sends locally queued changes to the
 * server (feed media uploads through Qiniu, comments, views, feed and comment removals), one
 * downloads recommended feed media on Wi-Fi or on mobile data when a preference allows, and one
 * downloads media for items from getDeleteSyncItems. The continue and start intents wake every
 * queue through a per-queue static monitor and pending flag; the end intents interrupt workers and
 * clear their fields. The two download workers share one TaskLock around each file download, and
 * each publishes the file key it is on in a field the other reads. Results go back through sync
 * DAO status updates, feed store writes and broadcasts.
 */
package com.lorvofen.wemeet.story.core.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import com.lorvofen.wemeet.IntentHelper.IntentBuilder;
import com.lorvofen.wemeet.core.entity.Entity;
import com.lorvofen.wemeet.core.entity.Result;
import com.lorvofen.wemeet.im.util.EntityParser;
import com.lorvofen.wemeet.im.util.Logger;
import com.lorvofen.wemeet.preference.WeMeetApplication;
import com.lorvofen.wemeet.story.core.api.CertificateApi;
import com.lorvofen.wemeet.story.core.api.CommentApi;
import com.lorvofen.wemeet.story.core.api.FeedApi;
import com.lorvofen.wemeet.story.core.api.ViewsApi;
import com.lorvofen.wemeet.story.core.entity.item.SyncItem;
import com.lorvofen.wemeet.story.core.entity.qiniu.Certificate;
import com.lorvofen.wemeet.story.core.entity.qiniu.QiniuUploader;
import com.lorvofen.wemeet.story.core.entity.story.Comment;
import com.lorvofen.wemeet.story.core.entity.story.Feed;
import com.lorvofen.wemeet.story.core.entity.story.Views;
import com.lorvofen.wemeet.story.util.Sha1Hasher;
import com.lorvofen.wemeet.utils.FileUtils;
import com.lorvofen.wemeet.utils.HttpUtils;
import com.lorvofen.wemeet.utils.NetUtils;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.KeyGenerator;
import com.qiniu.android.storage.UpCancellationSignal;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UploadOptions;
import com.qiniu.android.storage.persistent.FileRecorder;
import com.qiniu.android.utils.UrlSafeBase64;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Semaphore;

import org.json.JSONObject;

/**
 * Android service whose lifecycle callbacks run on the main thread, while its inner thread classes
 * read and write the fields below from their own threads.
 */
public class StoryQueueService extends Service {
	/** upload thread */
	private UploadThread uploadThread;

	/** auto download thread */
	private AutoDownloadThread autoDownloadThread;

	/** manual download thread */
	private ManualDownloadThread manualDownloadThread;

	/**
	 * Set in onCreate before any worker starts; every pass reads the logged-in user, stores, DAOs
	 * and system services through it.
	 */
	private WeMeetApplication app;

	/**
	 * Static, so one set of monitors is shared by every instance of the service; each monitor
	 * guards its queue's pending flag and is the object its worker waits on.
	 */
	private static final Object uploadMonitor = new Object();
	private static final Object autoDownloadMonitor = new Object();
	private static final Object manualDownloadMonitor = new Object();
	/** A start not yet taken by its queue's worker; read and written only under that queue's monitor. */
	private static boolean uploadPending, autoDownloadPending, manualDownloadPending;
    /**
     * Image file key the auto worker is downloading, or empty. The manual worker compares it with
     * its own feed before taking the pending lock.
     */
    private String autoDownloadFkey = "";
    /**
     * Image file key the manual worker is working on. The auto worker skips a feed with this key
     * except on its fourth round.
     */
    private String manualDownloadFkey = "";
    /**
     * Created lazily by getPendingLock. Only the manual worker acquires it, when the auto worker's
     * key matches its feed.
     */
    private TaskLock pendingLock ;
    /**
     * Created lazily by getDownloadLock and shared by both download workers around each file check
     * and fetch, so their downloads never overlap.
     */
    private TaskLock downloadLock ;

    /**
     * Built on the first upload and reused after that; the Qiniu manager it wraps keeps resume
     * records in files named by the key generator below.
     */
    private QiniuUploader uploadManager;
    /**
     * Read by the cancellation signal of the running upload; cleared before each upload and on
     * success, set after a non-OK response.
     */
    private boolean uploadCancelled = false;
    private String uploadFilePath;

	/**
	 * Returns null, so clients cannot bind; the service is driven only by start intents.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

    /**
     * 通知队列更新数据
     */
	private void notifyQueues() {
		// Each queue has its own static monitor. The start is marked pending and notify() called
		// while holding it. notify() wakes at most one waiting worker; a worker that is busy or not
		// yet waiting finds the start pending when it next comes to wait, so no start is lost.
		synchronized (uploadMonitor) {
			// isAlive is false once run has returned, for example after the upload worker exits
			// because no user is logged in or because it was interrupted.
			if (uploadThread == null || !uploadThread.isAlive()) {
				// A thread that has exited or never started is replaced before notify. Otherwise
				// no worker would take the start.
				startUploadThread();
			}
            Logger.logInfo("---> notify upload change sync");
			uploadPending = true;
			uploadMonitor.notify();
		}
		// The auto and manual download queues below take the same steps, each under its own
		// monitor.
		synchronized (autoDownloadMonitor) {
			if (autoDownloadThread == null || !autoDownloadThread.isAlive()) {
                startAutoDownloadThread();
			}
            Logger.logInfo("---> notify download change sync");
            autoDownloadPending = true;
            autoDownloadMonitor.notify();
		}
        synchronized (manualDownloadMonitor) {
            if (manualDownloadThread == null || !manualDownloadThread.isAlive()) {
                startManualDownloadThread();
            }
            Logger.logInfo("---> notify manual download change sync");
            manualDownloadPending = true;
            manualDownloadMonitor.notify();
        }
	}

	/**
	 * Dispatches on the intent action. Continue and start both wake all three queues. The general
	 * end action stops all three workers, the manual end action stops only manual download, and
	 * the download end action stops both download workers. A null intent only logs.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent!=null){
            if(intent.getAction()!=null && intent.getAction().equals("com.lorvofen.wemeet.story.action.queue.continue")){
                notifyQueues();
            }else
            if(intent.getAction()!=null && intent.getAction().equals("com.lorvofen.wemeet.story.action.queue.start")){
                notifyQueues();
            }else
            if(intent.getAction()!=null && intent.getAction().equals("com.lorvofen.wemeet.story.action.queue.end")){
                //退出发布 动作
                if (uploadThread != null) {
                    // The interrupt ends a worker that is waiting. A worker in the middle of a
                    // pass is not stopped at once: it exits at the loop check, or at its identity
                    // check after the next wait, because the field is now null.
                    uploadThread.interrupt();
                    uploadThread = null;
                }
                //退出下载
                if (autoDownloadThread != null) {
                    autoDownloadThread.interrupt();
                    autoDownloadThread = null;
                    // This release has no effect unless called by the thread holding the pending
                    // lock; a worker releases its locks in finally. Its fkey is cleared so the
                    // other queue no longer sees that file as in progress.
                    if (pendingLock!=null) pendingLock.release();
                    autoDownloadFkey="";
                }
                //退出手动下载
                if (manualDownloadThread != null) {
                    manualDownloadThread.interrupt();
                    manualDownloadThread = null;
                    // The same holds for the shared download lock. A release from a thread that
                    // does not hold it is ignored, so the semaphore count never rises above 1
                    // and two downloads cannot hold it at once.
                    if(downloadLock!=null) downloadLock.release();
                    manualDownloadFkey="";
                }
            }else
             if(intent.getAction()!=null && intent.getAction().equals("com.lorvofen.wemeet.story.manual.download.action.queue.end")){
                 //手动下载
                if(manualDownloadThread!=null){
                    manualDownloadThread.interrupt();
                    manualDownloadThread = null;
                    manualDownloadFkey="";
                    if(downloadLock!=null)downloadLock.release();

                }
            }else
            if(intent.getAction()!=null && intent.getAction().equals("com.lorvofen.wemeet.story.download.action.queue.end"))
            {
                //自动下载
                if (autoDownloadThread != null) {
                    // This action stops the auto worker and, below, the manual worker too, leaving
                    // uploads running.
                    autoDownloadThread.interrupt();
                    autoDownloadThread = null;
                    if(pendingLock!=null) pendingLock.release();
                    autoDownloadFkey="";
                    // Empty extras tell receivers of this action that no auto download is in
                    // progress, the same broadcast an auto pass sends when it ends.
                    Intent broadcast = new Intent("com.lorvofen.wemeet.base.ui.MainStory.intent.action.AUTO_DOWNLOAD_CHANGE_ACTION");
                    broadcast.putExtra("EXTRA_CURRENT_DOWNLOADING_STORY_AUTHORID", "");
                    broadcast.putExtra("EXTRA_CURRENT_DOWNLOADING_FEEDID", "");
                    sendBroadcast(broadcast);
                }
                //手动下载也退出队列
                if(manualDownloadThread!=null){
                    manualDownloadThread.interrupt();
                    manualDownloadThread = null;
                    manualDownloadFkey="";
                    if(downloadLock!=null)downloadLock.release();
                }

            }
        }
        Logger.logInfo("---> " + intent);
		// START_STICKY asks Android to recreate the service after it is killed and call this
		// method with a null intent, which here only logs; onCreate then starts fresh workers,
		// which wait for a start.
		return START_STICKY;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// This must run before the workers start, since every pass reads app.
		this.app = (WeMeetApplication) getApplication();

        // All three workers are started at once. Each then waits for its first start before doing
        // any work.
        startUploadThread();
        startAutoDownloadThread();
        startManualDownloadThread();

	}

    /**
     * The old thread is interrupted and not joined. It exits on its own, either from the interrupt
     * or at the identity check after its wait, where it leaves a pending start to the new thread.
     */
    private void startUploadThread(){
        if (uploadThread != null) {
            uploadThread.interrupt();
        }
        // The field is set before start, so the new thread passes its own identity check when it
        // takes a start.
        uploadThread = new UploadThread();
        uploadThread.start();
    }

    /**
     * Same replacement steps as startUploadThread, for the auto queue. It is called from
     * notifyQueues under autoDownloadMonitor and from onCreate.
     */
    private void startAutoDownloadThread(){
        if (autoDownloadThread != null) {
            autoDownloadThread.interrupt();
        }
        autoDownloadThread = new AutoDownloadThread();
        autoDownloadThread.start();
    }

    /**
     * Same replacement steps, for the manual download queue.
     */
    private void startManualDownloadThread(){
        if (manualDownloadThread != null) {
            manualDownloadThread.interrupt();
        }
        manualDownloadThread = new ManualDownloadThread();
        manualDownloadThread.start();
    }
    /**
     * 发布数据的队列
     */
	private final class UploadThread extends Thread {
        /**
         * This log runs on the thread that creates the worker, not on the worker itself.
         */
        public UploadThread() {
            Logger.logInfo("---> run queue post thread");
        }

        @Override
		public void run() {
			// Background priority keeps sync passes below the UI thread in CPU scheduling.
			android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
			try {
				// The loop waits only while no start is pending, then takes the start. A start
				// sent while the worker is busy or not yet waiting stays pending, so the worker
				// runs one more pass for it instead of waiting.
				while (!Thread.interrupted()) {
					synchronized (uploadMonitor) {
						while (!uploadPending) uploadMonitor.wait();
						// Before taking the start, the thread field is re-read: startUploadThread may
						// have replaced this thread, or the end action may have cleared it. A
						// superseded thread leaves the start pending, wakes the next waiter for it
						// and exits, so only one upload worker acts on the queue.
						if (uploadThread != this) {
							uploadMonitor.notify();
							return;
						}
						// Clearing the flag while still under the monitor takes exactly one start;
						// starts that arrive during the pass set it again and cause one more pass.
						uploadPending = false;
					}

                    // With no network, the pass is skipped and the thread waits again. Pending
                    // items stay queued until the next start.
                    if (!NetUtils.isNetworkAvailable(app)) {
                        Logger.logInfo("---> network is down");
                        continue;
                    }

                    // With no logged-in user the upload worker returns and its thread ends, where
                    // the download workers wait again instead. The next notifyQueues sees the dead
                    // thread and starts a new one.
                    if (app.getLoginUser() == null) return;

                    // Media publish items go first. Each publish only starts an upload, whose
                    // result the completion handler stores later, so the operations below may run
                    // before that upload finishes.
                    List<SyncItem> syncItems = app.getStoryCore().getSyncDao().getPendingMediaSyncItems(app.getLoginUser().getUid());
                    Logger.logInfo("--->post feed sync item size:" + syncItems.size());
                    for (SyncItem item : syncItems) {
                        publishFeed(item);
                    }

                    syncItems = app.getStoryCore().getSyncDao().getPendingSyncItems(app.getLoginUser().getUid());
                    Logger.logInfo("--->post feed operation sync item size:" + syncItems.size());
                    for (SyncItem item : syncItems) {
                        // Items are dispatched by sync type: 2 comment, 3 view, 4 feed removal, 5
                        // comment removal. Any other type is left untouched in this pass.
                        switch (item.getSyncType()) {
                            case 2:
                                syncComment(item);
                                break;
                            case 3:
                                syncView(item);
                                break;
                            case 4:
                                removeFeed(item);
                                break;
                            case 5:
                                removeComment(item);
                                break;
                        }
                    }
				}
			} catch (final InterruptedException e) {
                e.printStackTrace();
			}
		}
		/**
		 * When getSyncStatus for type 4 and this sync id returns above zero, removal wins: the
		 * sync rows for that id are deleted and nothing is uploaded. Otherwise the local feed is
		 * loaded, its item set to status 4, an upload certificate is fetched for the media type,
		 * and the upload is started.
		 */
		private void publishFeed(SyncItem item) {
            Logger.logInfo("---> beigin process feed publish");
            int count = app.getStoryCore().getSyncDao().getSyncStatus(item.getOwnUid(), 4, item.getSyncId());
            if(count>0){
                Logger.logInfo("---> sync break of had removed");
                // The rows are deleted under the logged-in uid, while the status check used the
                // item's own uid.
                app.getStoryCore().getSyncDao().deleteSyncById(app.getLoginUser().getUid(),item.getSyncId());
            }
            else{
                //上传图片
                Feed feed = app.getStoryCore().getStoryFeedStore().getFeedByLocalIdForUser(app.getLoginUser().getUid(),Long.parseLong(item.getSyncId()));
                if(feed!=null){
                    // Status 4 is written before any network call. The completion handler later
                    // moves it to 2, 1 or 3; if the certificate call returns null it stays at 4.
                    app.getStoryCore().getSyncDao().updateSyncStatus(item.getId(), 4, item.getSyncCounter());
                    CertificateApi api = new CertificateApi(StoryQueueService.this);
                    Certificate certificate = api.uploadCertificate(feed.getMedia().getType(), app.getLoginUser().getUid());
                    if (certificate != null) {
                        uploadMedia(certificate, feed, item);
                    }
                }
            }
        }

        //七牛的上传过程
        private void uploadMedia(Certificate certificate, Feed feed, SyncItem item) {
            // The uploader is created on the first upload and kept in a service field, so later
            // uploads share its resume records under the app's files directory.
            if (uploadManager == null) {
                try {
                    uploadManager = new QiniuUploader(new FileRecorder(getFilesDir() + "/QiniuAndroid"), new KeyGenerator() {
                        @Override
                        public String gen(String key, File file) {
                            // The record key hashes the upload key, absolute path and modification
                            // time, so a changed file gets a new progress record instead of
                            // resuming an old one.
                            String path = key + ":" + file.getAbsolutePath() + ":"
                                    + file.lastModified();
                            // This timestamp name is the fallback, kept only if hashing throws.
                            String recordKey = System.currentTimeMillis() + ".progress";
                            try {
                                // The hash is URL-safe Base64 encoded, so the record key contains
                                // no path separators and can serve as a file name.
                                recordKey = UrlSafeBase64.encodeToString(Sha1Hasher.hash(path))
                                        + ".progress";
                            } catch (NoSuchAlgorithmException e) {
                                Logger.logInfoTag("QiniuLab", e.getMessage());
                            } catch (UnsupportedEncodingException e) {
                                Logger.logInfoTag("QiniuLab", e.getMessage());
                            }
                            return recordKey;
                        }
                    });
                } catch (IOException e) {
                    Log.e("QiniuLab", e.getMessage());
                }
            }

            // Reset before each upload so a cancel flag left by an earlier failure does not cancel
            // this one at once.
            uploadCancelled = false;
            // uploadFilePath is a service field. When the media has no original URI, nothing is
            // uploaded.
            if (feed.getMedia().getOriginalLocalUri() != null && !"".equals(feed.getMedia().getOriginalLocalUri())) {
                uploadFilePath = feed.getMedia().getOriginalLocalUri();
            } else {
                return;
            }
            final File file = new File(uploadFilePath);
            // Keys with the x: prefix are Qiniu custom variables sent with the upload: here the
            // uid, media duration and media type.
            Map<String, String> params = new HashMap<String, String>();
            params.put("x:uid", String.valueOf(app.getLoginUser().getUid()));
            if (feed.getMedia() != null) params.put("x:ttl", String.valueOf(feed.getMedia().getTimeLength()));
            else params.put("x:ttl", "3");
            params.put("x:type", String.valueOf(feed.getMedia().getType()));
            // Both the object key and the upload token come from the certificate fetched in
            // publishFeed.
            final String key = certificate.getKey();
            final String token = certificate.getUptoken();
            // UploadOptions takes custom params, mime type, CRC check flag, progress handler and
            // cancellation signal; here only the params and the cancel signal are set.
            UploadOptions uploadOptions = new UploadOptions(params, null, false, null, new UpCancellationSignal() {
                @Override
                public boolean isCancelled() {
                    //用来取消，在特殊情况下可以使用
                    return uploadCancelled;
                }
            });
            // On the Qiniu SDK put is asynchronous, so the worker moves on to the next item before
            // complete runs for this one.
            uploadManager.getUploadManager().put(
                    file,
                    key,
                    token,
                    new UpCompletionHandler() {
                        @Override
                        public void complete(String key, ResponseInfo info,
                                             JSONObject response) {
                            // On success the response JSON is parsed as a Feed. Only code 0 saves
                            // it under the local sync id, sets the item to status 2 with the
                            // counter raised by one, and broadcasts its image key.
                            if (info.isOK()) {
                                uploadCancelled = false;
                                try {
                                    Entity<Feed> res = EntityParser.parseEntity(response.toString(), Feed.class);
                                    Feed feed = res.getData();
                                    if (feed.getCode() == 0) {
                                        // Direction 1 is stored on the saved feed; syncComment
                                        // only looks up a syncing feed id when direction is 2.
                                        feed.setDirection(1);
                                        app.getStoryCore().getStoryFeedStore().saveFeed(feed.getAuthor().getUid(), Long.parseLong(item.getSyncId()), feed);
                                        app.getStoryCore().getSyncDao().updateSyncStatus(item.getId(), 2, item.getSyncCounter() + 1);
                                        Intent intent = new IntentBuilder("action_publish_finished").withImageFkey(feed.getMedia().getImageFkey()).build();
                                        StoryQueueService.this.sendBroadcast(intent);
                                    }
                                } catch (Exception e) {

                                }
                            } else {
                                // A non-OK result marks the upload cancelled and, when a response
                                // body exists, records status 3 once the counter is above 5, else
                                // 1, raising the counter each time. Example: counter 5 gives
                                // status 1 and counter 6; counter 6 gives status 3 and counter 7.
                                uploadCancelled = true;
                                if (response != null) {
                                    if (item.getSyncCounter() > 5) {
                                        app.getStoryCore().getSyncDao().updateSyncStatus(item.getId(), 3, item.getSyncCounter() + 1);
                                    } else {
                                        app.getStoryCore().getSyncDao().updateSyncStatus(item.getId(), 1, item.getSyncCounter() + 1);
                                    }
                                    // Receivers get a null image key for this outcome.
                                    Intent intent = new IntentBuilder("action_publish_finished").withImageFkey(null).build();
                                    StoryQueueService.this.sendBroadcast(intent);
                                }
                            }
                        }
                    }, uploadOptions
            );
        }

        /**
         * 同步评论
         */
		private void syncComment(SyncItem item) {
            // A comment-removal item (type 5) for the same sync id cancels the add: the sync rows
            // are deleted and nothing is sent to the server.
            int count = app.getStoryCore().getSyncDao().getSyncStatus(item.getOwnUid(), 5, item.getSyncId());
            if(count>0){
                //有删除操作
                app.getStoryCore().getSyncDao().deleteSyncById(app.getLoginUser().getUid(),item.getSyncId());
            }
            else{
                Logger.logInfo("---> sync comment start");
                // A missing local comment is only logged; the item's status is not changed.
                Comment comment = app.getStoryCore().getCommentDao().getCommentByLocalId(item.getSyncId());
                if(comment==null){
                    Logger.logError("---> sync comment is null by sync item:" + item);
                }
                else{
                    //同步本地评论到服务器
                    Feed feed = app.getStoryCore().getStoryFeedStore().getFeedByLocalId(comment.getCommentLocalTo());
                    // Only a feed with status 0 gets the comment; a missing feed or any other
                    // status deletes the sync rows instead.
                    if(feed!=null && feed.getStatus()==0){
                        String syncFeedId = null;
                        // Direction 2 feeds look up their server id through getSyncingFeedId;
                        // others use their own feed id. A null id leaves the item unchanged.
                        if(feed.getDirection()== 2){
                            syncFeedId = app.getStoryCore().getStoryFeedStore().getSyncingFeedId(comment.getCommentLocalTo());
                        }else{
                            syncFeedId = feed.getFeedId();
                        }
                        Logger.logInfo("---> sync feed id:"+syncFeedId);
                        if (syncFeedId != null) {
                            Logger.logDebug("--> to sync local comment to server feed id:" + syncFeedId);
                            CommentApi api = new CommentApi(StoryQueueService.this);
                            // A null result from addComment is logged as a timeout and changes
                            // nothing. A non-zero code records status 3 once the counter is above
                            // 5, else 1, as for uploads.
                            Comment commentAdd = api.addComment(comment.getContent(), syncFeedId, comment.getReplyTo());
                            if (commentAdd != null) {
                                if (commentAdd.getCode() == 0) {
                                    // The server copy takes the target feed id, local id and
                                    // reply-to before it replaces the local comment row.
                                    commentAdd.setComment_to(syncFeedId);
                                    commentAdd.setCommentDirection(1);
                                    commentAdd.setLocalId(Long.parseLong(item.getSyncId()));
                                    commentAdd.setReply_to(comment.getReplyTo());
                                    app.getStoryCore().getCommentDao().updateComment(item.getSyncId(), commentAdd);
                                    app.getStoryCore().getSyncDao().updateSyncStatus(item.getId(), 2, item.getSyncCounter() + 1);
                                } else {
                                    //同步次
                                    if (item.getSyncCounter() > 5) {
                                        app.getStoryCore().getSyncDao().updateSyncStatus(item.getId(), 3, item.getSyncCounter() + 1);
                                    } else {
                                        app.getStoryCore().getSyncDao().updateSyncStatus(item.getId(), 1, item.getSyncCounter() + 1);
                                    }
                                }
                            } else {
                                //上传超时
                                Logger.logError("---> sync feed comment timeout");
                            }
                        }
                    }
                    else{
                        //移除
                        app.getStoryCore().getSyncDao().deleteSyncById(item.getOwnUid(),item.getSyncId());
                    }
                }
            }

        }

        /**
         * 同步查看
         */
		private void syncView(SyncItem item) {
            // Views are looked up by sync id; a missing view row changes nothing, and a null
            // result from recordVisit changes nothing either.
            Views views = app.getStoryCore().getViewStore().getViewById(item.getSyncId());
            if(views!=null){
                Logger.logDebug("---> sync feed view:"+item.getSyncId()+"-->"+item.getSyncType()+"--->"+views);
                Feed feed = app.getStoryCore().getStoryFeedStore().getFeedById(views.getViewsTo());
                // Only feeds with status 0 get the visit recorded; a missing feed or any other
                // status deletes the sync rows.
                if(feed!=null && feed.getStatus()== 0){
                    String syncFeedId = feed.getFeedId();
                    ViewsApi api = new ViewsApi(StoryQueueService.this);
                    Views viewAdd = api.recordVisit(syncFeedId);
                    if (viewAdd != null) {
                        if (viewAdd.getCode() == 0) {
                            viewAdd.setStatus(views.getStatus());
                            viewAdd.setViews_to(syncFeedId);
                            viewAdd.setLocalId(Long.parseLong(item.getSyncId()));
                            app.getStoryCore().getViewStore().updateViewByLocalId(String.valueOf(viewAdd.getLocalId()), viewAdd);
                            app.getStoryCore().getSyncDao().updateSyncStatus(item.getId(), 2, item.getSyncCounter() + 1);
                        } else if (viewAdd.getCode() == -30003) {
                            app.getStoryCore().getSyncDao().updateSyncStatus(item.getId(), 2, item.getSyncCounter() + 1);
                        } else {
                            //同步次
                            if (item.getSyncCounter() > 5) {
                                app.getStoryCore().getSyncDao().updateSyncStatus(item.getId(), 3, item.getSyncCounter() + 1);
                            } else {
                                app.getStoryCore().getSyncDao().updateSyncStatus(item.getId(), 1, item.getSyncCounter() + 1);
                            }
                        }
                    }
                }
                else{
                    app.getStoryCore().getSyncDao().deleteSyncById(app.getLoginUser().getUid(), item.getSyncId());
                }
            }
		}

        /**
         * 移除同步评论
         */
        private void removeComment(SyncItem item) {
          // A missing comment, or a feed that is missing or not at status 0, leaves the item as it
          // is.
          Comment comment = app.getStoryCore().getCommentDao().getCommentByLocalId(item.getSyncId());
          Logger.logInfo("-->"+comment);
          if(comment!=null){
              Feed feed = app.getStoryCore().getStoryFeedStore().getFeedByLocalId(comment.getCommentLocalTo());
              if(feed!=null && feed.getStatus()==0){
                  // For a direction 2 comment whose add item (type 2) does not report status 2, no
                  // server call is made: deleteSync runs for this item's type and sync id, and
                  // only when it returns true is the item set to status 2. Otherwise the server
                  // comment is deleted by its comment id.
                  if(comment.getCommentDirection()==2
                          && app.getStoryCore().getSyncDao().getSyncStatus(item.getOwnUid(), 2, item.getSyncId())!=2){
                      if(app.getStoryCore().getSyncDao().deleteSync(item.getOwnUid(),item.getSyncType(),item.getSyncId())){
                          app.getStoryCore().getSyncDao().updateSyncStatus(item.getId(), 2, item.getSyncCounter() + 1);
                      }
                  }
                  else
                  {
                      String commentId = comment.getCommentId();
                      Logger.logDebug("---> sync remove server comment :" + item.getSyncId() + "-->" + item.getSyncType() + "--->" + commentId);
                      CommentApi api = new CommentApi(StoryQueueService.this);
                      com.lorvofen.wemeet.core.entity.Result result = api.deleteComment(commentId);
                      if (result != null) {
                          // Codes 0 and -30007 both record status 2; other codes follow the
                          // counter rule, status 3 once the counter is above 5, else 1.
                          if (result.getCode() == 0 || result.getCode() == -30007){
                              app.getStoryCore().getSyncDao().updateSyncStatus(item.getId(), 2, item.getSyncCounter() + 1);
                          }
                          else{
                              if (item.getSyncCounter() > 5) {
                                  app.getStoryCore().getSyncDao().updateSyncStatus(item.getId(), 3, item.getSyncCounter() + 1);
                              } else {
                                  app.getStoryCore().getSyncDao().updateSyncStatus(item.getId(), 1, item.getSyncCounter() + 1);
                              }
                          }
                      }else{
                          Logger.logError("---> sync remove comment  by "+item.getSyncId()+" is timeout");
                      }

                  }
              }
          }
        }

        /**
         * 移除同步
         */
        private void removeFeed(SyncItem item){
           // Same two paths as removeComment, checking the type 1 status for direction 2 feeds; a
           // missing feed changes nothing.
           Feed feed = app.getStoryCore().getStoryFeedStore().getFeedByLocalId(Long.parseLong(item.getSyncId()));
            if(feed!=null){
                if(feed.getDirection()==2
                        && app.getStoryCore().getSyncDao().getSyncStatus(item.getOwnUid(), 1, item.getSyncId())!=2) {
                    if (app.getStoryCore().getSyncDao().deleteSync(item.getOwnUid(), item.getSyncType(), item.getSyncId())) {
                        app.getStoryCore().getSyncDao().updateSyncStatus(item.getId(), 2, item.getSyncCounter() + 1);
                    }
                }
                else{
                    Logger.logDebug("---> sync remove server feed :"+item.getSyncId()+"-->"+item.getSyncType()+"--->"+feed.getFeedId());
                    FeedApi api = new FeedApi(StoryQueueService.this);
                    Result result = api.deleteFeed(feed.getFeedId());
                    if(result!=null){
                        if(result.getCode()==0){
                            // After a server delete with code 0 the local feed gets status 1, so
                            // later comment and view items for it have their sync rows deleted,
                            // since those paths need status 0.
                            app.getStoryCore().getStoryFeedStore().updateFeedStatus(1, app.getLoginUser().getUid(),feed.getFeedId(),item.getSyncId());
                            app.getStoryCore().getSyncDao().updateSyncStatus(item.getId(), 2, item.getSyncCounter() + 1);
                        }
                        else{
                            if (item.getSyncCounter() > 5) {
                                app.getStoryCore().getSyncDao().updateSyncStatus(item.getId(), 3, item.getSyncCounter() + 1);
                            } else {
                                app.getStoryCore().getSyncDao().updateSyncStatus(item.getId(), 1, item.getSyncCounter() + 1);
                            }
                        }
                    }else{
                        Logger.logError("---> sync remove feed  by "+item.getSyncId()+" timeout");
                    }
                }
            }
        }

	}

    /**
     * 自动下载队列
     */
    private final class AutoDownloadThread extends Thread {

        @Override
		public void run() {
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
			try {
				while (!Thread.interrupted()) {
					synchronized (autoDownloadMonitor) {
                        while (!autoDownloadPending) autoDownloadMonitor.wait();
                        // Same identity check and hand-off as in the upload worker.
                        if (autoDownloadThread != this) {
                            autoDownloadMonitor.notify();
                            return;
                        }
                        autoDownloadPending = false;
					}

                    // Cleared at the start of each pass so a key left from an interrupted pass
                    // does not make the manual worker take the pending lock.
                    autoDownloadFkey = "";
                    // With no user the worker waits for the next start instead of exiting, unlike
                    // the upload worker.
                    if (app.getLoginUser() == null) continue;
                    // out_side_mode is read on each pass. On mobile data, missing settings, a
                    // missing value or 0 allow downloads, and any other number blocks them.
                    // Example: on mobile with out_side_mode "1" the pass downloads nothing and the
                    // worker waits again.
                    Map<String, String> settings =  app.getCoreClient().getNotifyStore().loadPref(app.getLoginUser().getUid(), "out_side_mode", 0);
                    NetUtils.NetworkType net = NetUtils.getNetworkType(app);
                    // WIFI 下载，或移动网络且 out_side_mode 为 0 时下载
                    if(net==NetUtils.NetworkType.NETWORK_WIFI
                            || (net==NetUtils.NetworkType.NETWORK_MOBILE
                            &&(settings==null||settings.get("out_side_mode")==null||Integer.valueOf(settings.get("out_side_mode")).intValue()==0))
                            ){
                        downloadAutoFeeds();
                    }
				}
			} catch (final InterruptedException e) {
               e.printStackTrace();
			}
		}

            /**
             * Holds a partial wake lock for the whole pass so the CPU keeps running with the
             * screen off; finally releases it even if an exception escapes.
             */
            private void downloadAutoFeeds(){
                PowerManager.WakeLock wakeLock = null;
                try {
                    PowerManager mgr = (PowerManager) app.getSystemService(Context.POWER_SERVICE);
                    wakeLock = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "demoapp_story_autoload_locker");
                    wakeLock.acquire();

                    // i is the round budget. Each round over the recommended feeds adds one, an
                    // existing file or a successful download resets it to 0, and a failed download
                    // or a blocked network adds one more. Example: six recommended feeds that all
                    // fail give i = 1 + 6 = 7 after the first round, and the loop ends; with
                    // nothing recommended, six rounds run.
                    for(int i=0;i<=5;){
                        i++;
                        final List<Feed> feeds = app.getStoryCore().getStoryFeedStore().getRecommendedFeeds(app.getLoginUser().getUid());
                        if(feeds!=null&& feeds.size()>0)
                        {
                            Logger.logInfo("---> auto to load size:"+feeds.size());
                            for (Feed feed : feeds) {
                                if(feed!=null && feed.getMedia()!=null){
                                    final String imageFkey = feed.getMedia().getImageFkey();
                                    // A feed the manual worker is on is skipped except when i is
                                    // 4; then this worker waits on the download lock, so the
                                    // manual download finishes first, and then goes on with this
                                    // feed.
                                    if(manualDownloadFkey.equals(imageFkey)){
                                        //手动下载中
                                        if(i!=4){
                                            continue;
                                        }
                                        TaskLock lock = getDownloadLock();
                                        try {
                                            lock.acquire();
                                            Thread.sleep(5);
                                        }
                                        catch(Exception ex){}
                                        finally {
                                            lock.release();
                                        }
                                    }

                                    // Network and preference are checked again for each feed,
                                    // since a round can run long; a blocked network adds one to i
                                    // and skips the feed.
                                    Map<String, String> settings =  app.getCoreClient().getNotifyStore().loadPref(app.getLoginUser().getUid(), "out_side_mode", 0);
                                    NetUtils.NetworkType net = NetUtils.getNetworkType(app);
                                    if(!(net==NetUtils.NetworkType.NETWORK_WIFI
                                            || (net==NetUtils.NetworkType.NETWORK_MOBILE
                                            &&(settings==null||settings.get("out_side_mode")==null||Integer.valueOf(settings.get("out_side_mode")).intValue()==0))
                                    ))
                                    {
                                        i++;
                                        continue;
                                    }
                                    // The download lock is held while the file is checked and
                                    // fetched, so the manual worker cannot download at the same
                                    // time.
                                    TaskLock lock = getDownloadLock();
                                    try {
                                        lock.acquire();
                                        // Published before the download so the manual worker can
                                        // see which file is in progress.
                                        autoDownloadFkey = imageFkey;
                                        final String localPath = FileUtils.getStoryDir(app.getLoginUser().getUid()) + feed.getMedia().getImageFkey();
                                        File fLocal = new File(localPath);
                                        // An existing file is only registered with the feed store
                                        // and resets i, with no request and no broadcast.
                                        if (fLocal.exists()) {
                                            app.getStoryCore().getStoryFeedStore().saveLocalPhoto(localPath, feed.getFeedId(), feed.getAuthor().getUid());
                                            i=0;
                                        } else {
                                            String downUrl = null;
                                            // Media type 0 downloads from the image URL; any other
                                            // type from the video URL.
                                            if(feed.getMedia().getType()==0){
                                                downUrl = feed.getMedia().getImageUrl(app);
                                            }else{
                                                downUrl = feed.getMedia().getVideoUrl();
                                            }
                                            Logger.logInfo("begin down:" + downUrl + " 自动->" + localPath + "  ---type---BBB--->>>" + feed+"******"+feed.getAuthor().getUid());
                                            // Receivers of this action get the author uid and feed
                                            // id of the download about to begin.
                                            Intent in = new Intent("com.lorvofen.wemeet.base.ui.MainStory.intent.action.AUTO_DOWNLOAD_CHANGE_ACTION");
                                            in.putExtra("EXTRA_CURRENT_DOWNLOADING_STORY_AUTHORID",String.valueOf(feed.getAuthor().getUid()));
                                            in.putExtra("EXTRA_CURRENT_DOWNLOADING_FEEDID",feed.getFeedId());
                                            StoryQueueService.this.sendBroadcast(in);
                                            // The verifier saves the local photo record and
                                            // returns true. A false result from
                                            // downloadFileVerified adds one to i; true resets it
                                            // to 0.
                                            if(!HttpUtils.downloadFileVerified(downUrl, localPath,new HttpUtils.DownloadVerifier() {
                                                @Override
                                                public boolean verify(String path) {
                                                    app.getStoryCore().getStoryFeedStore().saveLocalPhoto(localPath, feed.getFeedId(), feed.getAuthor().getUid());
                                                    return true;
                                                }
                                            })){
                                                ++i;
                                            }
                                            else{
                                                i=0;
                                            }

                                        }
                                    }catch (Exception ex){
                                        ex.printStackTrace();
                                    }finally {
                                        // Released in finally so an exception inside the download
                                        // does not leave the manual worker waiting on the lock.
                                        lock.release();
                                    }

                                }
                            }
                        }

                    }
                   // After the rounds end the key is cleared and an empty broadcast tells
                   // receivers that no auto download is running.
                   autoDownloadFkey = "";
                    Intent broadcast = new Intent("com.lorvofen.wemeet.base.ui.MainStory.intent.action.AUTO_DOWNLOAD_CHANGE_ACTION");
                    broadcast.putExtra("EXTRA_CURRENT_DOWNLOADING_STORY_AUTHORID","");
                    broadcast.putExtra("EXTRA_CURRENT_DOWNLOADING_FEEDID","");
                    StoryQueueService.this.sendBroadcast(broadcast);

                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }
                finally {
                    if(wakeLock!=null)wakeLock.release();
                }
            }

	}

    /**
     * 手动下载队列
     */
    private final class ManualDownloadThread extends Thread {
        @Override
        public void run() {

            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
            try {
                while (!Thread.interrupted()) {
                    synchronized (manualDownloadMonitor) {
                        while (!manualDownloadPending) manualDownloadMonitor.wait();
                        if (manualDownloadThread != this) {
                            manualDownloadMonitor.notify();
                            return;
                        }
                        // As in the other workers, clearing the flag under the monitor takes one
                        // start.
                        manualDownloadPending = false;
                    }

                    // Cleared before each pass for the same reason as the auto worker's key.
                    manualDownloadFkey="";
                    // With no user the worker waits for the next start instead of exiting.
                    if (app.getLoginUser() == null) continue;

                    // Items come from getDeleteSyncItems; downloadManualItem takes the feeds for
                    // each from its sync id.
                    List<SyncItem> syncItems = app.getStoryCore().getSyncDao().getDeleteSyncItems(app.getLoginUser().getUid());

                    if(syncItems.size()>0){
                        for (SyncItem item : syncItems) {
                            downloadManualItem(item);
                        }
                        manualDownloadFkey="";
                    }

                }
            } catch (final InterruptedException e) {
                e.printStackTrace();
            }
        }

        /**
         * 手动下载
         */
        private void downloadManualItem(SyncItem item){
            // A partial wake lock keeps the CPU running for this item's downloads and is released
            // in finally.
            PowerManager.WakeLock wakeLock = null;

            try {
                PowerManager mgr = (PowerManager) app.getSystemService(Context.POWER_SERVICE);
                wakeLock = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "demoapp_story_autoload_locker");
                wakeLock.acquire();
                // i works as in the auto worker, but a round over pending feeds ends early on an
                // existing file or after a failed download. A successful download resets i and
                // goes on to the next feed.
                for(int i=0;i<=5;)
                {
                    i++;
                    List<Feed> feeds = app.getStoryCore().getStoryFeedStore().getPendingFeeds(Long.parseLong(item.getSyncId()));
                    if(feeds!=null&& feeds.size()>0)
                    {
                        Logger.logInfo("---> manual to load size:"+feeds.size());
                        for (Feed feed : feeds) {
                            if(feed!=null && feed.getMedia()!=null)
                            {
                                final String imageFkey = feed.getMedia().getImageFkey();

                                TaskLock pendingLock = getPendingLock();
                                // If the auto worker is on the same file, this worker takes and
                                // releases the pending lock and sets its own key, so the auto
                                // worker skips the file on its other rounds, then waits on the
                                // download lock until the auto download ends.
                                if (autoDownloadFkey.equals(imageFkey)) {
                                    //自动下载中
                                    try {
                                        pendingLock.acquire();
                                        manualDownloadFkey = imageFkey;
                                        Thread.sleep(5);
                                    }catch (Exception ex){
                                        ex.printStackTrace();
                                    }finally {
                                        pendingLock.release();
                                    }
                                }

                                TaskLock lock = getDownloadLock();
                                try {
                                    lock.acquire();
                                    manualDownloadFkey = imageFkey;
                                    final String localPath = FileUtils.getStoryDir(app.getLoginUser().getUid()) + feed.getMedia().getImageFkey();
                                    File fLocal = new File(localPath);
                                    // A file already on disk is registered and ends this round
                                    // over the feeds, with i reset to 0.
                                    if (fLocal.exists()) {
                                        app.getStoryCore().getStoryFeedStore().saveLocalPhoto(localPath, feed.getFeedId(), feed.getAuthor().getUid());
                                        i=0;
                                        break;
                                    } else {
                                        String downUrl = null;
                                        if(feed.getMedia().getType()== 0){
                                            downUrl = feed.getMedia().getImageUrl(app);
                                        }
                                        else{
                                            downUrl = feed.getMedia().getVideoUrl();
                                        }
                                        Logger.logInfo("begin down:" + downUrl +" 手动->"+ localPath + "  ---type---BBB--->>>" + feed);
                                        // On success i is reset and the next feed follows;
                                        // continue still runs finally, so the lock is released.
                                        if(HttpUtils.downloadFileVerified(downUrl, localPath,new HttpUtils.DownloadVerifier() {
                                            @Override
                                            public boolean verify(String path) {
                                                app.getStoryCore().getStoryFeedStore().saveLocalPhoto(localPath, feed.getFeedId(), feed.getAuthor().getUid());
                                                return true;
                                            }
                                        })) {
                                            i=0;
                                            continue;
                                        }
                                        // After a failed download the type 6 sync rows for this id
                                        // are deleted, the key is cleared and the round ends.
                                        app.getStoryCore().getSyncDao().deleteSync(app.getLoginUser().getUid(),6,item.getSyncId());
                                        manualDownloadFkey="";
                                        break;
                                    }
                                }catch (Exception ex){
                                    ex.printStackTrace();
                                }
                                finally {
                                    lock.release();
                                }
                            }
                        }
                        // Each round that found feeds sets the item to status 2 with the counter
                        // raised, whatever the downloads gave.
                        app.getStoryCore().getSyncDao().updateSyncStatus(item.getId(), 2, item.getSyncCounter() + 1);
                        manualDownloadFkey="";

                    }else{
                        // With no pending feeds the item is set to status 2 and the story is
                        // marked loaded; i still grows each round, so up to six empty rounds end
                        // the loop.
                        app.getStoryCore().getSyncDao().updateSyncStatus(item.getId(), 2, item.getSyncCounter() + 1);
                        app.getStoryCore().getStoryFeedStore().markStoryLoaded(app.getLoginUser().getUid(),Long.parseLong(item.getSyncId()));
                    }
                }
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
            finally {
                if(wakeLock!=null)wakeLock.release();
            }
        }
    }

    /**
     * Created on first use; only the manual worker calls this getter.
     */
    private TaskLock getPendingLock(){
        if(pendingLock==null) pendingLock = new TaskLock();
        return pendingLock;
    }

    /**
     * Called by both download workers, which must get the same instance for the lock to keep their
     * downloads apart.
     */
    private TaskLock getDownloadLock(){
        if(downloadLock==null) downloadLock = new TaskLock();
        return downloadLock;
    }

    /**
     * TaskLock is a one-permit semaphore. Only the thread that acquired it can release it; a
     * release from any other thread is ignored, so the permit count never rises above one.
     */
    public class TaskLock {
        /**
         * One permit: a second acquire blocks until the owner releases.
         */
        private Semaphore semaphore = new Semaphore(1);
        /**
         * volatile so a release called on another thread sees the owner written by acquire.
         */
        private volatile Thread owner;

        public void acquire() throws InterruptedException {
            semaphore.acquire();
            // The owner is written only after the permit is taken, so it is always the thread that
            // holds the permit.
            owner = Thread.currentThread();
        }

        public void release() {
            // A release from a non-owner returns without changing anything, and so does a release
            // on a free lock, where owner is null.
            if (owner != Thread.currentThread()) return;
            owner = null;
            semaphore.release();
        }
    }

	/**
	 * Workers are interrupted and the fields cleared, so a waiting worker ends at once and one
	 * mid-pass exits at its next loop or identity check; locks and file keys are left as they are.
	 */
	@Override
	public void onDestroy() {
        if (uploadThread != null) {
            uploadThread.interrupt();
            uploadThread = null;
        }
        if (autoDownloadThread != null) {
            autoDownloadThread.interrupt();
            autoDownloadThread = null;
        }
        if (manualDownloadThread != null) {
            manualDownloadThread.interrupt();
            manualDownloadThread = null;
        }
	}
}
