/*
 * Shows a received burn photo full screen and closes itself after a countdown. The image loads
 * without memory or disk caching, and only a successful load starts the countdown, while a failed
 * load cancels it. A Timer ticks each second and posts to the main-thread handler, which lowers
 * remainingSeconds, updates timeView and finishes the activity at zero. onStop pauses the
 * countdown and onRestart resumes it.
 */
package com.lorvofen.wemeet.im.ui.im.burn;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorvofen.wemeet.R;
import com.lorvofen.wemeet.im.ui.AbstractActivity;
import com.lorvofen.wemeet.im.util.ImageUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.Timer;
import java.util.TimerTask;

public class ShowBurnPhotoDetailsActivity extends AbstractActivity {
	private ImageView photoView;
	private TextView timeView;
	private static Handler handler = new Handler();
	private Timer timer;
	private int remainingSeconds;
	/**
	 * Neither memory nor disk caching is used, and images are decoded as RGB_565 with power-of-two
	 * downsampling.
	 */
	private DisplayImageOptions options = new DisplayImageOptions.Builder()
			.showImageOnLoading(R.drawable.dark_default)
			.showImageForEmptyUri(R.drawable.dark_default)
			.showImageOnFail(R.drawable.dark_default_loading_fail).cacheInMemory(false)
			.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
			.decodingOptions(ImageUtils.createDecodeOptions(Bitmap.Config.RGB_565)).cacheOnDisk(false).build();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.meet_chat_activity_burn_photo);
		super.onCreate(savedInstanceState);
		photoView = (ImageView) findViewById(R.id.wowo_show_burn_photo_details);
		timeView = (TextView) findViewById(R.id.meet_chat_burn_time_down);
		ImageLoader.getInstance().displayImage(
				getIntent().getStringExtra("com.lorvofen.wemeet.extra.burn_photo_url"),
				photoView, options, new ImageLoadingListener() {
					@Override
					public void onLoadingStarted(String imageUri, View view) {

					}

					@Override
					public void onLoadingFailed(String imageUri, View view,
							FailReason failReason) {
						stopCountdown();
					}

					@Override
					public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {

							// After loading, the photo fills the parent and is centered before the
							// countdown starts.
							RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
									RelativeLayout.LayoutParams.MATCH_PARENT,
									RelativeLayout.LayoutParams.MATCH_PARENT);
							params.addRule(RelativeLayout.CENTER_IN_PARENT,
									RelativeLayout.TRUE);
							photoView.setLayoutParams(params);

						startCountdown();
					}

					@Override
					public void onLoadingCancelled(String imageUri, View view) {

					}
				});
		// Seconds shown before closing, 3 when the extra is absent.
		remainingSeconds = getIntent().getIntExtra("com.lorvofen.wemeet.extra.burn_time", 3);
		timeView.setText(String.valueOf(remainingSeconds));
		// Tapping the photo closes the screen before the countdown ends.
		photoView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	public void onStop() {
		stopCountdown();
		super.onStop();
	}

	@Override
	public void onRestart() {
		super.onRestart();
		// A countdown that was running when the screen was hidden goes on from the remaining seconds.
		if (timer != null) {
			startCountdown();
		}
	}

	/**
	 * The old timer is cancelled before a new one is made so only one ticks; the first tick comes
	 * one second after the start.
	 */
	private void startCountdown() {
		if (timer != null) {
			timer.cancel();
		}
		timer = new Timer();
		timer.schedule(new CountdownTask(), 1000, 1000);
	}

	private void stopCountdown() {
		if (timer != null) {
			timer.cancel();
		}
	}

	private class CountdownTask extends TimerTask {
		@Override
		public void run() {
			// Timer runs on its own thread, so the count and the views are changed on the
			// handler's thread instead.
			handler.post(new Runnable() {
				@Override
				public void run() {
					// With 3 seconds: after 1 s it shows 2, after 2 s it shows 1, after 3 s it
					// reaches 0, stops and finishes without ever showing 0.
					remainingSeconds--;
					if (remainingSeconds > 0) {
						timeView.setText(String.valueOf(remainingSeconds));
					}
					if (remainingSeconds <= 0) {
						stopCountdown();
						finish();
					}
				}
			});

		}

	}
}
