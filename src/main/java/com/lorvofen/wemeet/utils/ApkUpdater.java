/*
 * Shows a modal progress dialog, downloads an APK over HTTP on a background thread into external
 * storage, and then opens the system installer on it. The worker thread never touches views: it
 * writes the shared fields progress, apkUri and cancelled and posts message codes to handler,
 * which runs on the looper of the thread that built this object and updates the dialog or shows
 * toasts. The context is cast to Activity throughout, so it must be one. Call show() from the main
 * thread, because it creates the dialog and starts the thread.
 */
package com.lorvofen.wemeet.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.view.View;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.lorvofen.wemeet.R;
import com.lorvofen.wemeet.widget.CachedToast;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Handle apk updating. Download apk file from given server and then install.
 */
public class ApkUpdater {
	
	/**
	 * Must be an Activity: every isFinishing() check and the installer's startActivity use it.
	 */
	private Context context;
	
	private AlertDialog dialog;
	
	private ProgressBar progressBar;
	
	private TextView progressLabel;
	
	private TextView cancelButton;
	
	/**
	 * Whole-number percentage written by the worker and read by handler for code 4098; it is not
	 * synchronized, so a message shows whatever value was stored last.
	 */
	private int progress;
	
	/**
	 * Set by the Cancel button on the UI thread and polled once per buffer in the download loop;
	 * the worker resets it after it stops, so a second download starts clean.
	 */
	private boolean cancelled = false;
	
	/**
	 * Set just before the file is written, so by the time 4099 reaches installApk() it points at
	 * the finished file.
	 */
	private Uri apkUri = null;
	
	/**
	 * The no-argument Handler binds to the looper of the constructing thread, which is why every
	 * view update is routed through here.
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                // Sent from both catch blocks when the URL is malformed or any I/O step fails.
                case 4097:
                	//make toast to inform the apk downloading failure
                    CachedToast.showToastResId(context, R.string.meet_apk_download_fail, Toast.LENGTH_SHORT).show();
                    break;
                case 4098:
                    /* Refresh progress */
                	progressBar.setProgress(progress);
                	// For progress 42 the label argument is "42%".
                	progressLabel.setText(context.getString(R.string.meet_update_progress, progress + "%"));
                    break;
                case 4099:
                	//close dialog
                	if(!((Activity)context).isFinishing()){
                		dialog.dismiss();
                	}
                	//perform apk installation
                	installApk();
                	break;
                case 4100:
                	//external storage is not mounted
                	CachedToast.showToastResId(context, R.string.meet_sd_disabled, Toast.LENGTH_SHORT).show();
                	break;
            }
        }
    };
	
	public ApkUpdater(Context context){
		this.context = context;
	}
	
	public void show(int size, String url, String fileName){
		showDialog(size, url, fileName);
	}
	
	/**
	 * Builds the dialog first, then starts the download, so progressBar and progressLabel exist
	 * before any 4098 message can arrive.
	 */
	private void showDialog(int size, String url, String fileName) {
		dialog = new AlertDialog.Builder(context).create();
		//show dialog
		if(!((Activity)context).isFinishing()){
			// The dialog is shown before setContentView because the window content is only
			// installed once the dialog is showing.
			dialog.show();
		}
		//get window from dialog
		Window window = dialog.getWindow();
		//load content from layout
		window.setContentView(R.layout.meet_activity_upgrade_tpl);
		dialog.setTitle(R.string.meet_is_update);
		progressBar = (ProgressBar) window.findViewById(R.id.update_progress);
		progressLabel = (TextView) window.findViewById(R.id.wowo_upgrade_label);
		cancelButton = (TextView) window.findViewById(R.id.wowo_upgrade_cancle);
		//cancel the download on click
		cancelButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(!((Activity)context).isFinishing()){
		    		dialog.dismiss();
		    	}
		    	cancelled = true;
			}
		});
		// Only outside touches are blocked; the back key can still close the dialog without
		// setting cancelled.
		dialog.setCanceledOnTouchOutside(false);
		
		//download and install apk
		DownloadTask downloadTask = new DownloadTask(url, fileName);
		downloadTask.start();
		
	}

	private class DownloadTask extends Thread{
		
		private String url;
		
		private String fileName;
		
		public DownloadTask(String url,String fileName){
			this.url = url;
			this.fileName = fileName;
		}
		public void run() {
			//use wake lock to keep device from sleeping
			PowerManager.WakeLock wakeLock = null;
			try {
				PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		        // A partial wake lock keeps the CPU running through a long download with the
		        // screen off; the finally block always releases it.
		        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "wemeet_download_lock");
		        wakeLock.acquire();
		        if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
			        try {
						URL u = new URL(url);
						HttpURLConnection conn = (HttpURLConnection) u.openConnection();
						conn.setConnectTimeout(10000);
						conn.setRequestMethod("GET");
						// Only a 200 response writes a file; any other code skips straight to
						// dismissing the dialog with no toast and no install.
						if(conn.getResponseCode() == 200){
							File file = new File(Environment.getExternalStorageDirectory(), fileName);
							// A stale file with the same name is removed so the new download does
							// not append to it.
							if(file.exists()){
								file.delete();
							}
							apkUri = Uri.fromFile(file);
							FileOutputStream fos = new FileOutputStream(file);
							//inputstream
							BufferedInputStream inputStream = new BufferedInputStream(conn.getInputStream());
							byte[] buffer = new byte[1024];
							int totalSize = conn.getContentLength();
							int readedLength = 0;
							double rate = 0;
							while (true) {
								//get data into buffer from inputstream
								int readed = inputStream.read(buffer);
								
								//if there is no more data in the inputstream, the download is complete
								if (readed < 0) {
									handler.sendEmptyMessage(4099);
									break;
								}
								readedLength += readed;
								// Example: 512000 of 2048000 bytes gives rate 25.0 and progress
								// 25.
								rate = readedLength * 100.0 / totalSize;
								progress = (int)rate;
								//send message to notify progress
								handler.sendEmptyMessage(4098);
								//write bytes from the buffer to outputstream
								fos.write(buffer, 0, readed);
								if (cancelled) {
									break;
								}
							}
							fos.close();
							inputStream.close();
							conn.disconnect();
						}
					} catch (MalformedURLException e) {
						e.printStackTrace();
						Message mst = new Message();
						mst.what = 4097;
						handler.sendMessage(mst);
					} catch (IOException e) {
						e.printStackTrace();
						Message mst = new Message();
						mst.what = 4097;
						handler.sendMessage(mst);
					}
		        }else{
		        	handler.sendEmptyMessage(4100);
		        }
		        if(!((Activity)context).isFinishing()){
					dialog.dismiss();
				}
		        // After a cancel the flag is cleared so this updater can run again; 4099 was never
		        // sent, so nothing is installed.
		        if (cancelled) {
		        	cancelled = false;
		        	return;
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally{
	            if (wakeLock != null) {
		        	wakeLock.release();
		        }
	        }
		}
		
	}

	private void installApk(){
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_VIEW);
		// The package-archive MIME type is what makes the system route the file URI to its
		// installer.
		intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
		context.startActivity(intent);
	}
}
