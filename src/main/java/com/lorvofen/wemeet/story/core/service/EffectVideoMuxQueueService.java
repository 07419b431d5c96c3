/*
 * Turns queued EffectBean frame sets into MP4 files, adds the first audio track when a sound file
 * exists, then starts the story queue and sends the result to each recipient through the bound IM
 * core service. Callers add beans with the static enqueue; a background thread copies the shared
 * list, processes each bean, recycles its bitmaps, deletes its intermediate files and removes it
 * from the list. onCreate runs one pass and begins binding; the start action runs another pass
 * only if no worker is alive, and the end action interrupts the worker.
 */
package com.lorvofen.wemeet.story.core.service;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.Process;
import android.widget.Toast;

import com.lorvofen.wemeet.R;
import com.lorvofen.wemeet.base.camera.gpuimage.VideoRecorder;
import com.lorvofen.wemeet.base.camera.view.EffectBean;
import com.lorvofen.wemeet.im.RosterAdapter;
import com.lorvofen.wemeet.im.core.service.MessageService;
import com.lorvofen.wemeet.im.core.service.WeMeetCoreService;
import com.lorvofen.wemeet.im.util.Logger;
import com.lorvofen.wemeet.preference.WeMeetApplication;
import com.lorvofen.wemeet.widget.CachedToast;
import com.coremedia.iso.boxes.Container;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class EffectVideoMuxQueueService extends Service {

	/**
	 * Shared by every instance and created on the first enqueue; beans stay here until a pass has
	 * processed them.
	 */
	private static List<EffectBean> pendingBeans;

	/**
	 * Makes the alive check and the thread start in ensureQueueThread one step, so two start
	 * commands cannot both launch a worker.
	 */
	private static final Object queueLock = new Object();
	/**
	 * A worker exits without work if, when it starts, this field no longer points to it.
	 */
	private MuxQueueThread queueThread;
	private Intent coreIntent;
	private ServiceConnection coreConnection;
	/**
	 * Null until onServiceConnected runs; while null, sendFileToUser sends nothing.
	 */
	private RosterAdapter coreClient;

	private WeMeetApplication application; // global App Context

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * The worker makes one pass and ends, so a later start command with new beans launches a fresh
	 * pass here.
	 */
	private void ensureQueueThread() {
		synchronized (queueLock) {
			if (queueThread == null || !queueThread.isAlive()) {
				startQueueThread();
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			if (intent.getAction() != null && 
					intent.getAction().equals("com.lorvofen.wemeet.effect.action.queue.start")) {
				
				ensureQueueThread();
			} else if (intent.getAction() != null && intent.getAction().equals("com.lorvofen.wemeet.effect.action.queue.end")) {
				if (queueThread != null) {
					queueThread.interrupt();
					queueThread = null;
				}
			}
		}
		Logger.logInfo("---> " + intent);
		// START_STICKY lets the system recreate the service with a null intent, which the null
		// check above handles.
		return Service.START_STICKY;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		application = (WeMeetApplication) getApplication();
		
		startQueueThread();

		initCoreConnection();
		// Binding is asynchronous, so the first pass can reach the sending step before coreClient
		// is set.
		bindCoreService();

	}

	@Override
	public void onDestroy() {
		unbindCoreService();
		
		if (queueThread != null) {
			queueThread.interrupt();
			queueThread = null;
		}
	}
	
	/**
	 * Called without the lock from onCreate and under queueLock from ensureQueueThread; any
	 * earlier worker is interrupted before it is replaced.
	 */
	private void startQueueThread() {
		if (queueThread != null) {
			queueThread.interrupt();
		}
		queueThread = new MuxQueueThread();
		queueThread.start();
	}

	private final class MuxQueueThread extends Thread {

		public MuxQueueThread() {
			Logger.logInfo("---> run queue post thread");
		}

		@Override
		public void run() {
			Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
			PowerManager.WakeLock wake = null;
			try {
				// The body always ends in break, so each worker makes exactly one pass.
				do {
					if (queueThread != this) {
						break;
					}

					// A partial wake lock keeps the CPU running with the screen off until encoding
					// ends; the finally block releases it even if the pass throws.
					wake = ((PowerManager) application
							.getSystemService(Context.POWER_SERVICE))
							.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,"juweimi_effect_locker");
					
					wake.acquire();
										
					// clearQueue gets this same copy, so beans added during the pass stay queued
					// for the next one.
					List<EffectBean> done = processQueue();				
					
					// 清理 queue 
					clearQueue(done);
					
					break;

				} while (true);

			} catch (Exception ex) {
				ex.printStackTrace();

			} finally {
				if (wake != null) {
					wake.release();
				}
			}
		}
	}

	/**
	 * The list is copied under its own monitor, so encoding does not block enqueue. An exception
	 * in one bean is printed and the loop goes on to the next. Every bean in the copy is returned,
	 * including ones that failed or had no audio, so all of them are cleared.
	 */
	private List<EffectBean> processQueue() {
		List<EffectBean> snapshot;
		synchronized (pendingBeans) {
			snapshot = new ArrayList<EffectBean>(pendingBeans);
		}
		Iterator<EffectBean> iterator = snapshot.iterator();
		while (iterator.hasNext()) {
			EffectBean next = iterator.next();
			try {
				//生成媒体视频
				VideoRecorder.encodeBitmaps(next.getTotalCount(), next.getTimes(), next.getBitmaps(), next.getVideo());
				
				//混合音频视频
				//有音频才做混合，否则跳过此项
				if (!next.isQuite() && new File(next.getSound()).exists()) {
					Movie video = MovieCreator.build(next.getVideo());
		            Movie audio = MovieCreator.build(next.getSound());
		            List<Track> aTr = audio.getTracks();
					// Only the sound file's first track is used; a file with no tracks throws
					// here, and the bean is skipped.
					video.addTrack(aTr.get(0));
					Container res = new DefaultMp4Builder().build(video);
					FileOutputStream fos = new FileOutputStream(next.getFile());
					res.writeContainer(fos.getChannel());
					fos.close();
					
					// 保存本地后，开始执行故事队列
					startStoryQueueService();

					// 发送消息
					if (next.getSendUsers() != null && next.getSendUsers().size() > 0) {
						// Each recipient gets a separate message with the same path and times
						// value.
						for (int i = 0; i < next.getSendUsers().size(); i++) {
							sendFileToUser(next.getFile().getAbsolutePath(), next.getSendUsers().get(i),
									next.getTimes());
						}
					}
				} else {
					// A bean without audio gets no story start and no messages, but it is still
					// returned for clearing.
					continue;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return snapshot;
	}
	
	/**
	 * onServiceDisconnected does nothing, so coreClient keeps its last adapter after a disconnect.
	 */
	private void initCoreConnection() {
		// bind im core
		coreIntent = new Intent(this, WeMeetCoreService.class);
		coreIntent.setAction("com.lorvofen.wemeet.service.msg");
		coreConnection = new ServiceConnection() {

			@Override
			public void onServiceDisconnected(ComponentName name) {
			}

			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				coreClient = new RosterAdapter(
						MessageService.Stub.asInterface(service));
			}
		};
	}

	/**
	 * unbindService throws IllegalArgumentException when the service is not bound; catching it
	 * lets onDestroy go on.
	 */
	private void unbindCoreService() {
		try {
			unbindService(coreConnection);
		} catch (IllegalArgumentException e) {
			// do nothing
		}
	}

	private void bindCoreService() {
		bindService(coreIntent, coreConnection, Context.BIND_AUTO_CREATE);
	}
	
	/**
	 * When the client reports offline, a toast is shown for each recipient instead of sending.
	 */
	public void sendFileToUser(String filePath, long uid, int times) {
		if (filePath != null && coreClient != null) {

			if (!coreClient.isOnline()) {

				CachedToast.showToastResId(EffectVideoMuxQueueService.this, R.string.meet_toast_stored_offline,
						Toast.LENGTH_SHORT).show();

			} else {

				coreClient.sendBurnVideoMessage(uid, filePath, times);

			}
		}
	}
	
	private void startStoryQueueService() {
		Intent intent = new Intent(EffectVideoMuxQueueService.this, StoryQueueService.class);
		intent.setAction("com.lorvofen.wemeet.story.action.queue.start");
		startService(intent);
	}
	
	/**
	 * Null beans are ignored. Adding a bean does not start a pass; passes run only from onCreate
	 * or the start action.
	 */
	public static void enqueue(EffectBean bean) {
		if (bean != null) {
			if (pendingBeans == null) {
				pendingBeans = new ArrayList<EffectBean>();
			}
			synchronized (pendingBeans) {
				pendingBeans.add(bean);
			}
		}
	}
	
	/**
	 * Deletes the intermediate sound and video files but keeps the output from getFile; beans are
	 * then removed from the shared list by equals.
	 */
	private static void clearQueue(List<EffectBean> done) {
		for (EffectBean bean : done) {
			for (Bitmap bitmap : bean.getBitmaps()) {
				if (bitmap != null) {
					bitmap.recycle();
				}
			}
			
			deleteLocalFile(bean.getSound());
			deleteLocalFile(bean.getVideo());
		}
		
		synchronized (pendingBeans) {
			pendingBeans.removeAll(done);
		}
	}
	
	/**
	 * A missing file is skipped, and the result of delete is not checked.
	 */
	private static void deleteLocalFile(String filePath) {
		File file = new File(filePath);
		if (file != null && file.exists()) {
			file.delete();
		}
	}
}
