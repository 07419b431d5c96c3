/*
 * Plays one story item, a still photo or a local video, full screen inside a swipe-paged story
 * viewer, with a ring showing both this item's progress and the whole story's progress.
 * onCreateView looks the feed up and starts the photo load, and video setup waits for the first
 * visible call. The `playPending` flag is a two-party handshake: whichever of "media ready" (photo
 * loaded or player prepared) and "first visible" arrives second starts the 100 ms progress timer.
 * Timer ticks are posted to the main thread, and when they run out the hosting activity is told
 * through `StoryEndListener`. Touch handlers on both views map a quick tap to "next item", a
 * downward drag to closing, and a long press to forwarding.
 */
package com.lorvofen.wemeet.story.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lorvofen.wemeet.IntentHelper;
import com.lorvofen.wemeet.R;
import com.lorvofen.wemeet.base.scrawl.ScrawlPicActivity;
import com.lorvofen.wemeet.base.scrawl.ScrawlVideoActivity;
import com.lorvofen.wemeet.im.util.ImageUtils;
import com.lorvofen.wemeet.im.util.Logger;
import com.lorvofen.wemeet.story.core.entity.story.Feed;
import com.lorvofen.wemeet.story.widget.ColorfulRingProgressView;
import com.lorvofen.wemeet.widget.CachedToast;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.Timer;
import java.util.TimerTask;

public class HotSpotFragment extends LazyFragment {
	private Feed feed;
	private View rootView;
	private ImageView photoView;
	private TextureView videoView;
	private ProgressBar progressBar;
	private ColorfulRingProgressView ringProgress;
	private String feedId;
	private RelativeLayout addFriendLayout;
	private TextView viewsCountView;
	private TextView commentCountView;
	private ImageView saveButton;
	private ImageView deleteButton;
	private ImageView upButton;
	/**
	 * Shared by every instance, so each `ProgressTask` tick reaches the thread this class was
	 * first loaded on, not the Timer's own thread.
	 */
	private static Handler handler = new Handler();
	/**
	 * A new Timer is made on every start, because a cancelled Timer cannot be scheduled again.
	 */
	private Timer timer;
	/**
	 * Counts the 100 ms ticks still left for this item. It is not reset on stop, so a paused item
	 * resumes where it stopped.
	 */
	private int remainingTicks;
	/**
	 * `totalTime` and `startTime` arrive in the same units as `getTimeLength()` and are multiplied
	 * by 10 in onCreateView, so they count ticks like `remainingTicks`.
	 */
	private float totalTime = 0;
	private float startTime = 0;
	private HotSpotActivity.TouchListener touchListener;
	private MediaPlayer mediaPlayer;
	private Surface surface;
	/**
	 * Milliseconds saved when playback pauses or the surface is destroyed, then replayed through
	 * seekTo when playback starts again.
	 */
	private int playbackPosition = 0;
	/**
	 * 资源准备完成与界面可见两者都到达后才开始计时/播放
	 */
	private boolean playPending = false;
	public StoryEndListener listener;
	/**
	 * 每张图片加载时的缓存所需重写相应配置参数
	 */
	private static DisplayImageOptions displayOptions;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/**
	 * 初始化imageLoader配置
	 */
	private void initDisplayOptions() {
		// Nothing is cached in memory or on disk, and RGB_565 (passed through `toSafeConfig`) is
		// requested, so each photo is decoded fresh at a smaller per-pixel cost.
		displayOptions = new DisplayImageOptions.Builder()
				.resetViewBeforeLoading(true).cacheInMemory(false)
				.imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
				.bitmapConfig(ImageUtils.toSafeConfig(Bitmap.Config.RGB_565))
				.cacheOnDisk(false).build();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle bundle) {

		Bundle arguments = getArguments();
		feedId = arguments.getString("feed_id");
		totalTime = arguments.getInt("total_time");
		startTime = arguments.getInt("cur_time");
		feed = application.getStoryCore().getStoryFeedStore()
				.getFeedByIdForUser(application.getLoginUser().getUid(), feedId);

		// The feed can be missing from the store for the logged-in user. The activity is then
		// closed and no view is returned, and onFirstVisible checks for the same null.
		if (feed == null) {
			this.getActivity().finish();
			return null;
		}
		rootView = inflater.inflate(R.layout.meet_mystory_photo_detail, null);
		ringProgress = (ColorfulRingProgressView) rootView
				.findViewById(R.id.crpv);
		photoView = (ImageView) rootView.findViewById(R.id.meet_story_photo);
		videoView= (TextureView) rootView.findViewById(R.id.meet_story_video);
		progressBar = (ProgressBar) rootView
				.findViewById(R.id.meet_story_photo_progressbar);
		viewsCountView = (TextView) rootView
				.findViewById(R.id.meet_story_detail_views_count);
		commentCountView = (TextView) rootView
				.findViewById(R.id.meet_story_detail_comment_count);
		upButton = (ImageView) rootView.findViewById(R.id.meet_story_photo_up);
		deleteButton = (ImageView) rootView.findViewById(R.id.meet_story_photo_delete);
		saveButton = (ImageView) rootView.findViewById(R.id.meet_story_photo_save);
		addFriendLayout = (RelativeLayout) rootView
				.findViewById(R.id.add_friend);
		initDisplayOptions();
		hideActions();
		Logger.logInfo("---------------------"+ feed.getMedia().getOriginalLocalUri());
		// A null or empty local path skips loading, so the photo never reports ready and the timer
		// is only started through onUserVisible.
		if(feed.getMedia().getOriginalLocalUri() != null
				&& !"".equals(feed.getMedia().getOriginalLocalUri())){
			loadPhoto();
		}
		setupTouchListeners();
		Logger.logInfo("---> total time:" + totalTime + "---> cur time:"
				+ startTime);
		// The sector shows where this item begins within the whole story. Example: cur_time 5 of
		// total_time 20 gives 25%, and both values then become 50 and 200 ticks.
		ringProgress.setSectorPercent((startTime * 1.0f / totalTime) * 100f);
		startTime = startTime * 10;
		totalTime = totalTime * 10;
		ringProgress.setPercent(100);

		// 每 100ms 计一次
		remainingTicks = feed.getMedia().getTimeLength() * 10;

		Logger.logInfo("oncreate view" + feed.getMedia());
		return rootView;
	}

	@Override
	public void onFirstVisible() {
		super.onFirstVisible();
		if (feed == null) {
			return;
		}
		Logger.logInfoTag("HotSpot", "FirstVisible");
		if(feed.getMedia().getOriginalLocalUri()!=null
				&& !"".equals(feed.getMedia().getOriginalLocalUri())){
			// Type 1 is a video, type 0 a photo. Only video setup is deferred to first visibility,
			// because the photo load already began in onCreateView.
			if (feed.getMedia().getType() == 1) {
				showVideo();
			}
		}
		// If the media became ready first, it left `playPending` true, and visibility completes
		// the pair. Otherwise the flag is raised here for the media callback to consume.
		if (playPending) {
			startProgressTimer();
			playPending = false;
		} else {
			playPending = true;
		}
	}

	@Override
	public void onUserVisible() {
		super.onUserVisible();
		Logger.logInfoTag("HotSpot", "onUserVisible---------"+mediaPlayer);

		// The flag is raised unconditionally, so a player that finishes preparing after this point
		// starts playing on its own.
		playPending = true;
		if (mediaPlayer != null) {
			startProgressTimer();
			try{
				// Resumes from the saved position. A player in the wrong state throws
				// IllegalStateException, which is only logged.
				if (!mediaPlayer.isPlaying()) {
					mediaPlayer.seekTo(playbackPosition);
					mediaPlayer.start();
				}
			}catch(IllegalStateException e){
				e.printStackTrace();
			}

		} else {
			// A photo with no player only needs the timer restarted. A video whose player is not
			// yet ready is started later by VideoPrepareThread.
			if (feed.getMedia().getType() == 0) {
				Logger.logInfoTag("HotSpot", "MEDIA_TYPE_PHOTO"+mediaPlayer);
				startProgressTimer();
			}
		}
	}

	@Override
	public void onUserInvisible() {
		super.onUserInvisible();
		stopProgressTimer();
		if (mediaPlayer != null) {
			try{
				if (mediaPlayer.isPlaying()) {
					// The position is saved before pausing, so the next onUserVisible can seek
					// back to it.
					playbackPosition = mediaPlayer.getCurrentPosition();
					mediaPlayer.pause();
				}
			}catch (IllegalStateException e){
				e.printStackTrace();
			}

		}
	}
	/**
	 * Set once the story-end callback has fired, so a surface that becomes available afterwards
	 * does not prepare a new player.
	 */
	private boolean finished =false;

	private void showVideo() {
		progressBar.setVisibility(View.GONE);
		photoView.setVisibility(View.GONE);
		videoView.setVisibility(View.VISIBLE);
		initVideoSurface();
	}

	private void initVideoSurface() {
		videoView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
			@Override
			public void onSurfaceTextureUpdated(SurfaceTexture surface) {
			}

			@Override
			public void  onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
			}

			@Override
			public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
				Logger.logInfoTag("HotSpot", "--onSurfaceTextureDestroyed--");
				// The player cannot outlive its surface, so it is stopped and released here, after
				// its position is saved. Returning true lets the TextureView release the
				// SurfaceTexture itself.
				HotSpotFragment.this.surface=null;
				if (mediaPlayer != null) {
					try {
						playbackPosition = mediaPlayer.getCurrentPosition();
						mediaPlayer.stop();
						mediaPlayer.reset();
						mediaPlayer.release();
						mediaPlayer = null;
					} catch (IllegalStateException e) {
						e.printStackTrace();
					}
				}
				return true;
			}

			@Override
			public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
				Logger.logInfoTag("HotSpot", "--onSurfaceTextureAvailable--");
				// Every new surface, including one recreated after the view returns, builds a
				// fresh player that will seek to `playbackPosition`.
				if(!finished)
				{
					HotSpotFragment.this.surface = new Surface(surface);
					new VideoPrepareThread().start();
				}


			}
		});
	}

	/**
	 * Creates and prepares the player off the main thread, because the synchronous prepare()
	 * blocks until the file is ready. Any failure is only logged, which leaves the item without
	 * playback.
	 */
	public class VideoPrepareThread extends Thread {
		@Override
		public void run() {
			try {
				mediaPlayer = new MediaPlayer();
				mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
				Logger.logInfoTag("HotSpot", "media----url---->>>>"+feed.getMedia());
				mediaPlayer.setDataSource(feed.getMedia()
						.getOriginalLocalUri());
				mediaPlayer.setSurface(surface);
				mediaPlayer.setLooping(false);

				mediaPlayer
						.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {

							@Override
							public void onVideoSizeChanged(MediaPlayer mp,
									int width, int height) {
								int w = mediaPlayer.getVideoWidth();
								int h = mediaPlayer.getVideoHeight();
								// A zero dimension means the size is not known yet, and the check
								// also guards the divisions below.
								if (w == 0 || h == 0 || width == 0 || height == 0) {
									return;
								}
								DisplayMetrics metrics = new DisplayMetrics(); 
								getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);

								int sWidth = metrics.widthPixels;
								int sHeight = metrics.heightPixels;

								// The video is letterboxed to keep its aspect ratio. Example: a
								// 1920x1080 video on a 1080x1920 screen is wider (1.78 > 0.56), so
								// its height becomes 1080*1080/1920 = 607 and the top and bottom
								// margins are (1920-607)/2 = 656 each.
								if ((float) w / h > (float) sWidth / sHeight) {
									int temp = sWidth * height / width;
									int margin = (sHeight - temp) / 2;
									RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
											RelativeLayout.LayoutParams.MATCH_PARENT,
											RelativeLayout.LayoutParams.MATCH_PARENT);
									params.setMargins(0, margin, 0, margin);
									videoView.setLayoutParams(params);
								} else {
									// Otherwise the video is taller than the screen, so its width
									// is fitted to the screen height and the side margins are set
									// instead.
									int temp = sHeight * width / height;
									int margin = (sWidth - temp) / 2;
									RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
											RelativeLayout.LayoutParams.MATCH_PARENT,
											RelativeLayout.LayoutParams.MATCH_PARENT);
									params.setMargins(margin, 0, margin, 0);
									videoView.setLayoutParams(params);
								}

							}
						});

				mediaPlayer.prepare();
				// This is the same handshake as in onFirstVisible, with "player prepared" as the
				// ready event.
				if (playPending) {
					startProgressTimer();
					mediaPlayer.seekTo(playbackPosition);
					mediaPlayer.start();
					playPending = false;
				} else {
					playPending = true;
				}
				Logger.logInfoTag("HotSpot", "start---------"+String.valueOf(mediaPlayer));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		if (getUserVisibleHint()) {
			onUserInvisible();
		}
		// The timer is stopped even when the fragment is not the visible page.
		stopProgressTimer();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if(photoView != null){
			photoView.setImageDrawable(null);
		}
	}

	/**
	 * Fires every 100 ms on the Timer thread. The whole update runs through `handler`, so all
	 * views and fields are changed on that handler's thread.
	 */
	private class ProgressTask extends TimerTask {

		@Override
		public void run() {
			handler.post(new Runnable() {

				@Override
				public void run() {
					remainingTicks = remainingTicks - 1;
					if (remainingTicks >= 0) {
						// This item's percentage is the share of ticks already used, clamped to
						// 0–100. Example: with 50 ticks, 30 remaining gives 100 - 30/50*100 = 40.
						float percent = Math.min(
								100,
								Math.max(
										0,
										100 - remainingTicks
												/ (feed.getMedia()
														.getTimeLength()
														* 10 * 1.0f) * 100));
						ringProgress.setPercent(percent);

						// Story-wide position is this item's start offset plus the ticks used.
						// Example: 50 + (50 - 30) = 70 of 200 ticks gives a sector of 35%.
						float curTime = startTime
								+ (feed.getMedia().getTimeLength() * 10 - remainingTicks);
						ringProgress.setSectorPercent((curTime * 1.0f / totalTime) * 100f);
					}

					// At zero the item ends. The Timer is cancelled so no more ticks are queued,
					// and the activity, which must implement StoryEndListener, is notified.
					if (remainingTicks <= 0) {
						timer.cancel();
						listener = (StoryEndListener) getActivity();
						if (listener != null) {
							photoView.setImageDrawable(null);
							listener.onStoryEnd();
							finished = true;
						}
					}
				}
			});
		}

	}

	/**
	 * imageLoader加载
	 */
	public void loadPhoto() {
		if (feed != null) {
			Logger.logInfo("feed---type---->>>"+feed.getMedia().getType());
			if (feed.getMedia().getType() == 0) {
				progressBar.setVisibility(View.VISIBLE);
				photoView.setVisibility(View.VISIBLE);
				videoView.setVisibility(View.GONE);
				ImageLoader.getInstance().displayImage(
						"file://"
								+ feed.getMedia().getOriginalLocalUri(),
						photoView, displayOptions,
						new ImageLoadingListener() {

							@Override
							public void onLoadingStarted(String imageUri,
									View view) {
								// A load in progress must not advance the ring, so any running
								// timer is stopped.
								stopProgressTimer();
							}

							@Override
							public void onLoadingFailed(String imageUri,
									View view, FailReason failReason) {
								progressBar.setVisibility(View.GONE);
								CachedToast
										.showToastResId(
												getActivity(),
												R.string.meet_network_or_system_error,
												Toast.LENGTH_SHORT).show();
							}

							@Override
							public void onLoadingComplete(String imageUri,
									View view, Bitmap loadedImage) {
								progressBar.setVisibility(View.GONE);
								RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
										RelativeLayout.LayoutParams.MATCH_PARENT,
										RelativeLayout.LayoutParams.MATCH_PARENT);
								// A rule value of -1 (`RelativeLayout.TRUE`) enables centering.
								params.addRule(RelativeLayout.CENTER_IN_PARENT,
										-1);
								photoView.setLayoutParams(params);
								// This is the photo half of the `playPending` handshake.
								if (playPending) {
									startProgressTimer();
									playPending = false;
								} else {
									playPending = true;
								}
							}

							@Override
							public void onLoadingCancelled(String imageUri,
									View view) {
								progressBar.setVisibility(View.GONE);
							}
						});
			}
		}

	}

	/**
	 * Hides the friend, count, delete, save and up controls of the shared layout, which this
	 * viewer never shows.
	 */
	public void hideActions() {
		if(feed!=null){
			addFriendLayout.setVisibility(View.GONE);
			viewsCountView.setVisibility(View.GONE);
			commentCountView.setVisibility(View.GONE);
			deleteButton.setVisibility(View.GONE);
			saveButton.setVisibility(View.GONE);
			upButton.setVisibility(View.GONE);
		}
		
	}

	public void startProgressTimer() {
		// Any earlier Timer is cancelled first, so only one ticks at a time. The first tick is
		// immediate because of delay 0.
		if (timer != null) {
			timer.cancel();

		}

		timer = new Timer();

		timer.schedule(new ProgressTask(), 0, 100);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	public void stopProgressTimer() {
		if (timer != null) {
			timer.cancel();
		}
	}

	/**
	 * Implemented by the hosting activity, which is expected to move on to the next item.
	 */
	public interface StoryEndListener {
		void onStoryEnd();
	}

	/**
	 * Used for taps. It ends the item at once without waiting for `remainingTicks` to run out.
	 */
	private void advanceStory() {
		stopProgressTimer();
		listener = (StoryEndListener) getActivity();
		if (listener != null) {
			listener.onStoryEnd();
			finished = true;
		}
	}

	public void setupTouchListeners() {
		// Registered with the activity, so drags are seen even outside the photo and video views.
		// It returns false, so it never consumes events.
		touchListener = new HotSpotActivity.TouchListener() {
			private int downY;

			@Override
			public boolean handleTouch(MotionEvent motionEvent) {
				switch (motionEvent.getAction()) {
				case MotionEvent.ACTION_DOWN: {
					downY = (int) motionEvent.getRawY();

					if (mediaPlayer != null) {
						try {
							if (mediaPlayer.isPlaying()) {
								// While a finger is down, a playing video is set to loop so it
								// does not finish under the user's touch. A failing player is
								// dropped by setting it to null.
								mediaPlayer.setLooping(true);
							}
						} catch (Exception ex) {
							mediaPlayer = null;
							ex.printStackTrace();
						}
					}
					return false;
				}
				case MotionEvent.ACTION_MOVE: {
					int currY = (int) motionEvent.getRawY() - downY;
					
					// A downward drag of more than 20 px from the press point closes the viewer
					// with a slide-out animation.
					if (currY > 20) {
						
						getActivity().finish();
						getActivity().overridePendingTransition(0, R.anim.meet_story_push_to_buttom);
					}
					return false;
				}
				}

				return false;
			}

		};
		((HotSpotActivity) getActivity()).addTouchListener(touchListener);

		if (photoView != null) {
			photoView.setOnTouchListener(new View.OnTouchListener() {
				private long downTime;
				private int downY;

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// Returning false lets the view's own handling run, which is what detects the
					// long press below.
					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN: {
						downTime = System.currentTimeMillis();
						downY = (int) event.getRawY();

						if (mediaPlayer != null) {
							try {
								if (mediaPlayer.isPlaying()) {
									mediaPlayer.setLooping(true);
								}
							} catch (Exception ex) {
								mediaPlayer = null;
								ex.printStackTrace();
							}
						}
						break;
					}
					case MotionEvent.ACTION_MOVE: {
						int currY = (int) event.getRawY() - downY;
						
						if (currY > 20) {
							
							getActivity().finish();
							getActivity().overridePendingTransition(0, R.anim.meet_story_push_to_buttom);
						}

						break;
					}
					case MotionEvent.ACTION_UP: {
						long clickDuration = System.currentTimeMillis()
								- downTime;

						// A press shorter than 200 ms counts as a tap and advances the story. A
						// long press also ends on ACTION_UP, but it is past 200 ms.
						if (clickDuration < 200) {
							advanceStory();
						}

						break;
					}
					}

					return false;
				}
			});

			photoView.setOnLongClickListener(new View.OnLongClickListener() {

				@Override
				public boolean onLongClick(View view) {
					// Only someone else's item can be forwarded. It opens the picture scrawl
					// screen with this item's media and feed id.
					if (application.getLoginUser().getUid() != feed
							.getAuthor().getUid()) {
						Intent forward = new IntentHelper.IntentBuilder(
								application, ScrawlPicActivity.class)
								.withForward(true)
								.withTakePhotos(feed.getMedia())
								.withFeedId(feedId).build();
						startActivity(forward);
						getActivity().overridePendingTransition(
								R.anim.story_switch_anim, 0);
					}

					return false;
				}
			});
		}

		if (videoView != null) {
			videoView.setOnTouchListener(new View.OnTouchListener() {
				private long downTime;
				private int downY = 0;

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN: {
						downTime = System.currentTimeMillis();
						downY = (int) event.getRawY();

						if (mediaPlayer != null) {
							try {
								if (mediaPlayer.isPlaying()) {
									mediaPlayer.setLooping(true);
								}
							} catch (Exception ex) {
								mediaPlayer = null;
								ex.printStackTrace();
							}
						}
						break;
					}
					case MotionEvent.ACTION_MOVE: {
						int currY = (int) event.getRawY() - downY;
						
						if (currY > 20) {
							
							getActivity().finish();
							getActivity().overridePendingTransition(0, R.anim.meet_story_push_to_buttom);
						}
						
						break;
					}
					case MotionEvent.ACTION_UP: {
						long clickDuration = System.currentTimeMillis()
								- downTime;

						// Unlike the photo view, a video tap also requires the finger to have
						// moved less than 20 px vertically.
						if (clickDuration < 200
								&& Math.abs((int) event.getRawY() - downY) < 20) {
							advanceStory();
						}

						break;
					}
					}

					return false;
				}
			});

			videoView.setOnLongClickListener(new View.OnLongClickListener() {

				@Override
				public boolean onLongClick(View view) {
					// This is the same author check as for photos, but it opens the video scrawl
					// screen.
					if (application.getLoginUser().getUid() != feed
							.getAuthor().getUid()) {
						Intent forward = new IntentHelper.IntentBuilder(
								application, ScrawlVideoActivity.class)
								.withForward(true)
								.withTakePhotos(feed.getMedia())
								.withFeedId(feedId).build();
						startActivity(forward);
						getActivity().overridePendingTransition(
								R.anim.story_switch_anim, 0);
					}

					return false;
				}
			});
		}

	}
}
