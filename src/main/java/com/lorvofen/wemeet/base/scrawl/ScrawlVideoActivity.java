/*
 * Video variant of the scrawl screen that, once the edited video has been exported, clears the
 * export flags, stops the preview surface and opens the burn-to-friends screen with the exported
 * file. The intent and dialog work are posted with runOnUiThread, so they run on the main thread
 * whichever thread delivers this callback.
 */
package com.lorvofen.wemeet.base.scrawl;

import android.content.Intent;
import android.media.AudioManager;

import com.lorvofen.wemeet.IntentHelper.IntentBuilder;
import com.lorvofen.wemeet.im.ui.im.burn.BurnToWeMeetFrendsActivity;

import java.io.File;

/**
 * 涂鸦的Activity
 *
 */
public class ScrawlVideoActivity extends BaseScrawlVideoActivity
{

	@Override
	public void onExported(final File file) {
		exportRequested = false;
		processing = false;

		if (surfaceView != null) { 
			surfaceView.setStop(true);
		}
		
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				compoundTask.hideDialog();
				Intent intent = new IntentBuilder(ScrawlVideoActivity.this, BurnToWeMeetFrendsActivity.class)
						.withTakePhotosPath(file.getAbsolutePath()).withTakePhotos(mediaItem)
						.withMediaType(1).withForward(forwarded).withFeedId(feedId).build();
				// The burn time is the video length in whole seconds, truncated by integer
				// division, e.g. 7500 ms gives "7".
				intent.putExtra("burn_time", String.valueOf(videoView.getDuration()/1000));
				// The music stream is unmuted before the next screen starts.
				audioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);
				startActivity(intent);
			}
		});
	}
	
}
