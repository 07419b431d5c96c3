/*
 * Uploads an avatar in the background on a new thread when started with the upload action, taking
 * the path from the intent data and the owner, type and group id from extras; other starts do
 * nothing, and the service is sticky.
 */
package com.lorvofen.wemeet.core.service;

import android.content.Intent;

import com.lorvofen.wemeet.im.util.Logger;

/**
 * 
 * 后台执行任务，如上传头像
 *
 */
public class WeMeetTaskService extends BaseService{
	
	private void startUpload(Intent intent) {
		
		
		
		// One upload at a time: an earlier thread is interrupted, which stops it only if
		// AvatarUploadTask reacts to interruption.
		if (uploadThread != null) {
			uploadThread.interrupt();
		}
		
		uploadThread = new Thread(new AvatarUploadTask(this, 
				intent.getDataString(), 
				intent.getStringExtra("owner"), 
				intent.getStringExtra("type"), 
				intent.getIntExtra("group_id", 0)));
		uploadThread.start();
	} 
	
	private Thread uploadThread;
	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Interrupting on destroy keeps an upload thread from running on after the service ends.
		if(uploadThread!= null)
		{
			uploadThread.interrupt();
			uploadThread =null;
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, 
			int flags, 
			int startId) 
	{
		Logger.debug("onStartCommand(),  action=" + intent);
		if (intent!=null && "com.lorvofen.wemeet.service.task.upload.avatar".equals(intent.getAction())) {
			//开始上传图片
			startUpload(intent);
			
		}
		
		return START_STICKY;
	}

}
