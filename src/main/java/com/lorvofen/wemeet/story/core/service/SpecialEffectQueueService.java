/*
 * Downloads special-effect zip packages into the effect directory, unzips them and records each
 * local path in the DAO for the logged-in user. Keys come from two sources: the DAO's pending
 * effects, fetched only on Wi-Fi, and a static list of manually requested keys, fetched only on
 * mobile data. The start and continue actions add a key and start a worker if none is alive. The
 * worker checks the network type up to six times, handling whichever source that type allows, then
 * empties the manual list, sets downloading to false and broadcasts a status change.
 */
package com.lorvofen.wemeet.story.core.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.Process;

import com.lorvofen.wemeet.im.util.Logger;
import com.lorvofen.wemeet.preference.WeMeetApplication;
import com.lorvofen.wemeet.story.core.entity.effect.SpecialEffect;
import com.lorvofen.wemeet.utils.FileUtils;
import com.lorvofen.wemeet.utils.HttpUtils;
import com.lorvofen.wemeet.utils.NetUtils;
import com.lorvofen.wemeet.utils.NetUtils.NetworkType;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class SpecialEffectQueueService extends Service {
	/**
	 * Static, so addPendingDownload works without a service instance; created on the first
	 * non-null key.
	 */
	private static List<String> pendingDownloads;
	private static final Object queueLock = new Object();
	private DownloadThread downloadThread;
	
	/**
	 * True only while the Wi-Fi pass over saved effects runs; reset to false when that pass ends
	 * and again when the worker finishes.
	 */
	public static boolean downloading;
	
	private WeMeetApplication application; // global App Context

	/**
	 * Holds the key being fetched; reset to "" after each round and set to null when the worker is
	 * stopped.
	 */
	private String currentDownloadKey = "";

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			if (intent.getAction() != null && 
					intent.getAction().equals("com.lorvofen.wemeet.specialeffect.action.queue.continue")) {
				String downloadKey = intent.getStringExtra("com.lorvofen.wemeet.specialeffect.add_manual_download_item_key");
				addPendingDownload(downloadKey);
				boolean needRun = downloadKey != null || 
						application.getStoryCore().getSpecialEffectDao().countPendingEffects(application.getLoginUser().getUid()) > 0;
				if (needRun) {
					ensureDownloadThread();
				}
				
			} else if (intent.getAction() != null && 
					intent.getAction().equals("com.lorvofen.wemeet.specialeffect.action.queue.start")) {
				// Unlike continue, start always makes sure a worker runs, even without a key.
				String downloadKey = intent.getStringExtra("com.lorvofen.wemeet.specialeffect.add_manual_download_item_key");
				addPendingDownload(downloadKey);
				ensureDownloadThread();
				
			} else if (intent.getAction() != null && 
					intent.getAction().equals("com.lorvofen.wemeet.specialeffect.action.queue.end")) {
				stopDownloadThread();
			}
		}
		
		Logger.logInfo("---> " + intent);
		// After a system restart the intent is null and nothing is queued or started.
		return Service.START_STICKY;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// onStartCommand depends on this field, and onCreate always runs first.
		application = (WeMeetApplication) getApplication();
	}

	@Override
	public void onDestroy() {
		stopDownloadThread();
	}
	
	/**
	 * The worker copies the manual list at the start of every round, so keys added while it runs
	 * are picked up in its next round.
	 */
	private void ensureDownloadThread() {
		synchronized (queueLock) {
			if (downloadThread == null || !downloadThread.isAlive()) {
				startDownloadThread();
			} 
			Logger.logInfo("---> notify download special effect change sync");
		}
	}

	private void startDownloadThread() {
		if (downloadThread != null) {
			downloadThread.interrupt();
		}
		downloadThread = new DownloadThread();
		downloadThread.start();
	}
	
	/**
	 * The worker checks its identity only once at the start, so a stopped worker that is already
	 * past that check keeps running its rounds.
	 */
	private void stopDownloadThread() {
		if (downloadThread != null) {
			downloadThread.interrupt();
			downloadThread = null;
		}
		currentDownloadKey = null;
	}

	private final class DownloadThread extends Thread {
		
		@Override
		public void run() {
			Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
			PowerManager.WakeLock wake = null;
			try {
				do {
					if (downloadThread != this) {
						break;
					}
					
					wake = ((PowerManager) application.getSystemService(Context.POWER_SERVICE))
						.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,"juweimi_special_effect_download_locker");
					
					wake.acquire();
					// i runs from 0 to 5, giving six rounds, and the network type is read fresh
					// each time. A type that is none of Wi-Fi, mobile or none does nothing for
					// that round; no network ends the rounds early.
					for (int i = 0; i <= 5; i++) {
						NetworkType networkType = NetUtils.getNetworkType(application);
						if (NetworkType.NETWORK_WIFI == networkType) {
							downloadSavedEffects();
						}
						if (NetworkType.NETWORK_MOBILE == networkType) {
							downloadPendingKeys();
						}
						//break while network change none work
						if (NetworkType.NETWORK_NONE == networkType) {
							break;
						}
						//network work reset current downloadKey
						currentDownloadKey = "";
					}
					
					// Manual keys still left, whether failed, skipped or added late, are dropped
					// here instead of carried to a later run.
					clearPendingDownloads();
					downloading = false;
					currentDownloadKey = "";
					sendStatusBroadcast();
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
		
		/**
		 * Null keys and keys whose path leaves the effect directory are skipped. A file that is
		 * already present is unzipped and recorded without any download. The network is checked
		 * again before each fetch, and the loop stops once Wi-Fi is lost.
		 */
		private void downloadSavedEffects() {
			downloading = true;
			sendStatusBroadcast();
			for (SpecialEffect effect : application.getStoryCore().getSpecialEffectDao().getPendingEffects(application.getLoginUser().getUid())) {
				String downloadKey = effect.getDatakey();
				if (downloadKey == null) {
					continue;
				}
				// The path is the key joined onto the directory string, so a key containing ".."
				// could point elsewhere; the next check rejects that.
				String downloadPath = FileUtils.getEffectDir() + downloadKey;
				if (!isInsideEffectDir(downloadPath)) {
					continue;
				}
				File downloadedFile = new File(downloadPath);
					if (downloadedFile.exists()) {
						String effectDir = FileUtils.getEffectDir();
						try {
							FileUtils.unzip(downloadedFile, effectDir);
							application.getStoryCore().getSpecialEffectDao().updateLocalUri(application.getLoginUser().getUid(), 
								downloadKey, downloadPath);
						} catch (IOException e) {
							e.printStackTrace();
						}
						// An existing file counts as handled and is left in place.
						continue;
					}
					
					NetworkType mobile = NetUtils.getNetworkType(application);
					if (NetworkType.NETWORK_WIFI != mobile) {
						break;
					}

					downloadEffect(downloadKey, downloadPath);
			}
			downloading = false;
		}
		
		/**
		 * Works like downloadSavedEffects but on the copied manual keys, stopping when the network
		 * becomes Wi-Fi. Only keys fetched in this call are removed; keys whose file already
		 * existed stay listed until clearPendingDownloads.
		 */
		private void downloadPendingKeys() {
			sendStatusBroadcast();
			List<String> doneDownloadKeys = new ArrayList<>();
			List<String> pendingSnapshot = new ArrayList<>();
			// The static field is read once, so the null check and the lock use the same list.
			List<String> pending = pendingDownloads;
			if (pending != null) {
				synchronized (pending) {
					pendingSnapshot.addAll(pending);
				}
			}
			for (String downloadKey : pendingSnapshot) {
				if (downloadKey == null) {
					continue;
				}
				String downloadPath = FileUtils.getEffectDir() + downloadKey;
				if (!isInsideEffectDir(downloadPath)) {
					continue;
				}
				File downloadedFile = new File(downloadPath);
					if (downloadedFile.exists()) {
						String effectDir = FileUtils.getEffectDir();
						try {
							FileUtils.unzip(downloadedFile, effectDir);
							application.getStoryCore().getSpecialEffectDao().updateLocalUri(application.getLoginUser().getUid(), 
								downloadKey, downloadPath);
						} catch (IOException e) {
							e.printStackTrace();
						}
						continue;
					}
					
					NetworkType mobile = NetUtils.getNetworkType(application);
					if (NetworkType.NETWORK_WIFI == mobile) {
						break;
					}

					boolean success = downloadEffect(downloadKey, downloadPath);
					if (success) {
						doneDownloadKeys.add(downloadKey);
					}
			}
			removePendingDownloads(doneDownloadKeys);
		}
		
		/**
		 * Even if unzipping fails, the method returns true, so the key is still removed from the
		 * manual list.
		 */
		private boolean downloadEffect(final String downloadKey, String downloadPath) {
			final String downloadUrl = SpecialEffect.getSpecialEffectDataUrlByDatakey(downloadKey);
			currentDownloadKey = downloadKey;
			boolean success = HttpUtils.downloadFileVerified(downloadUrl, downloadPath, new HttpUtils.DownloadVerifier() {
				@Override
				public boolean verify(String url) {
					// Accepts a null URL or exactly the requested URL and rejects any other.
					return url == null || url.equals(downloadUrl);
				}
			});
			if (success) {
				String effectDir = FileUtils.getEffectDir();
				try {
					FileUtils.unzip(new File(downloadPath), effectDir);
					application.getStoryCore().getSpecialEffectDao().updateLocalUri(application.getLoginUser().getUid(), 
						downloadKey, downloadPath);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			return success;
		}

		/**
		 * Carries no extras; the state is held only in the static downloading field.
		 */
		private void sendStatusBroadcast() {
			Intent intent = new Intent("com.lorvofen.wemeet.specialeffect.downloadstatuschange.action");
			sendBroadcast(intent);
		}

		/**
		 * Canonical paths resolve "..", and the trailing separator stops a sibling from matching.
		 * For example, base /x/effects gives prefix /x/effects/, so /x/effects2/a fails, and so
		 * does the base itself. An IOException counts as outside.
		 */
		private boolean isInsideEffectDir(String path) {
			try {
				String base = new File(FileUtils.getEffectDir()).getCanonicalPath();
				String target = new File(path).getCanonicalPath();
				String prefix = base.endsWith(File.separator) ? base : base + File.separator;
				return target.startsWith(prefix);
			} catch (IOException e) {
				return false;
			}
		}
	}
	
	/**
	 * Duplicates are kept; a later copy of a key already fetched in the same round takes the
	 * existing-file branch and is unzipped again.
	 */
	public static void addPendingDownload(String downloadKey) {
		if (downloadKey != null) {
			if (pendingDownloads == null) {
				pendingDownloads = new ArrayList<>();
			}
			synchronized (pendingDownloads) {
				pendingDownloads.add(downloadKey);
			}
		}
	}
	
	/**
	 * removeAll drops every copy of each given key.
	 */
	public static void removePendingDownloads(List<String> keys) {
		if (keys != null && keys.size() > 0 && pendingDownloads != null && 
				pendingDownloads.size() > 0) {
			synchronized (pendingDownloads) {
				pendingDownloads.removeAll(keys);
			}
		}
	}

	/**
	 * Drops every manual key, including ones never tried.
	 */
	public static void clearPendingDownloads() {
		if (pendingDownloads != null && pendingDownloads.size() > 0) {
			pendingDownloads.clear();
		}
	}
}
