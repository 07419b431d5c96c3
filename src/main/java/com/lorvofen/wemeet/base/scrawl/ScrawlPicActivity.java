/*
 * Image variant of the scrawl screen. It puts the bottom bar into picture mode and, on send,
 * either saves the drawn canvas in a background task or opens the burn-to-friends screen directly
 * with the image path and the chosen burn time. Which path runs depends on whether the scrawl view
 * holds content after pending text is committed.
 */
package com.lorvofen.wemeet.base.scrawl;

import android.content.Intent;
import android.os.Bundle;

import com.lorvofen.wemeet.IntentHelper.IntentBuilder;
import com.lorvofen.wemeet.im.core.entity.net.Request;
import com.lorvofen.wemeet.im.ui.im.burn.BurnToWeMeetFrendsActivity;

/**
 * 涂鸦的Activity
 *
 */
public class ScrawlPicActivity extends BaseScrawlPicActivity implements ScrawlView.ScrawlListener
{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		bottomBar.setVideoMode(false); //图片模式时
	}
	
	/**
	 * 扩展基类的onSend事件
	 */
	@Override
	public void onSend(boolean isVideo, int time) {
		super.onSend(isVideo, time);
		application.releaseCamera();
		
		// Pending text is committed first so that hasContent counts it.
		scrawlView.commitPendingText();
		//有涂鸦内容时先保存画布
		if (scrawlView.hasContent()) {
			// An earlier save that is still running is cancelled, so only the newest task writes
			// the canvas.
			if (canvasTask != null)
				canvasTask.cancel(true);

			burnAllowed = true;
			canvasTask = new SaveCanvasTask(ScrawlPicActivity.this);
			canvasTask.execute(new Request[0]);
		} else {
			Intent intent;
			// When forwarding, the media item is given the burn time and attached to the intent as
			// well.
			if(isForward){
				mediaItem.setTimeLength(time);
				intent = new IntentBuilder(this, BurnToWeMeetFrendsActivity.class)
						.withTakePhotosPath(imagePath)
						.withTakePhotos(mediaItem).withForward(isForward)
						.withFeedId(feedId).withMediaType(0).build();
				// The burn time travels as a string, e.g. time 5 gives "5".
				intent.putExtra("burn_time", ""+time);
			}else{
				intent = new IntentBuilder(this, BurnToWeMeetFrendsActivity.class)
						.withTakePhotosPath(imagePath).withForward(isForward).withFeedId(feedId).withMediaType(0).build();
				intent.putExtra("burn_time", ""+time);
			}
			startActivity(intent);
		}
	}
	
	

}
