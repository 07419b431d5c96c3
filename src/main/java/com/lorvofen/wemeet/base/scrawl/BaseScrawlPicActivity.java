/*
 * Edits a photo in a drawing view and either saves it to the gallery, hands it to a send screen,
 * or publishes it as a story. onCreate reads the image path from a forwarded MediaItem or an
 * intent extra, scales the decoded bitmap to the screen width and gives it to scrawlView.
 * BottomView callbacks drive the outputs: onSave posts a delayed message that captures with a
 * watermark and writes a JPEG; SaveCanvasTask captures the layout and opens
 * BurnToWeMeetFrendsActivity; onPublish runs SendStoryTask, which stores a Feed and returns to
 * MainActivity. A guide tip loops on first use until a touch, a timeout or onPause clears it and
 * saves "picture_time_tip" as false.
 */
package com.lorvofen.wemeet.base.scrawl;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.lorvofen.wemeet.IntentHelper;
import com.lorvofen.wemeet.R;
import com.lorvofen.wemeet.RequestDialogTask;
import com.lorvofen.wemeet.base.ui.MainActivity;
import com.lorvofen.wemeet.im.ui.AbstractActivity;
import com.lorvofen.wemeet.im.core.entity.account.User;
import com.lorvofen.wemeet.im.core.entity.net.Request;
import com.lorvofen.wemeet.im.core.entity.net.Response;
import com.lorvofen.wemeet.im.ui.im.burn.BurnToWeMeetFrendsActivity;
import com.lorvofen.wemeet.im.util.ImageUtils;
import com.lorvofen.wemeet.im.util.Logger;
import com.lorvofen.wemeet.im.util.PreferenceUtils;
import com.lorvofen.wemeet.story.core.entity.story.Feed;
import com.lorvofen.wemeet.story.core.entity.story.MediaItem;
import com.lorvofen.wemeet.story.core.entity.user.StoryUser;
import com.lorvofen.wemeet.utils.FileUtils;
import com.lorvofen.wemeet.utils.RecycleUtils;

import java.io.File;
import java.io.FileOutputStream;

public class BaseScrawlPicActivity extends AbstractActivity implements
		BottomView.BottomListener, ScrawlView.ScrawlListener
{

	public ScrawlView scrawlView;
	public BottomView bottomBar;
	public boolean isForward; // 是否转发
	public MediaItem mediaItem;
	public String feedId;
	public String imagePath;
	public SaveCanvasTask canvasTask;
	private SendStoryTask sendTask;
	private boolean showTimeTip;
	/**
	 * Passed to the send screen as its edited flag; this class only sets it to false.
	 */
	public boolean burnAllowed=false;
	private ImageView guideTimeTip;
	private RelativeLayout animatedLayout;
	private ImageView guideTextTip;
	private Runnable hideTipTask;
	private AnimatorSet tipShowSet;
	private AnimatorSet tipHideSet;
	/**
	 * Lifetime chosen in onSend or onPublish; SaveCanvasTask adds it as the "burn_time" extra in
	 * string form.
	 */
	private int ttl;
	/**
	 * Starts as a temp_camera_ name; saveBitmap replaces it with a story_ name, and later canvas
	 * or story saves reuse whichever name is current.
	 */
	public String fileName;
    /**
     * Kept so onDestroy can recycle the scaled background.
     */
    Bitmap bitmap = null;
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_scrawlpic);
		scrawlView = (ScrawlView) findViewById(R.id.scrawl_view);
		scrawlView.setListener(this);
		isForward = getIntent().getBooleanExtra(
				"com.lorvofen.wemeet.extra.is_forward", false);
		bottomBar = (BottomView) findViewById(R.id.bottomBar);
		bottomBar.hideButtons(isForward);
		bottomBar.setListener(this);
		feedId = getIntent().getStringExtra(
				"com.lorvofen.wemeet.extra.view.feed_id");
		// Defaults to true, so the tip shows until some path stores false under this key.
		showTimeTip = (boolean) PreferenceUtils.loadBurnTimeValue(this,
				"picture_time_tip", true);
		guideTimeTip = (ImageView) findViewById(R.id.guide_time_tip);
		animatedLayout = (RelativeLayout) findViewById(R.id.layout);
		guideTextTip = (ImageView) findViewById(R.id.guide_text_tip);
		if (showTimeTip && !isForward)
		{
			showGuideTips();
		}
		if (isForward)
		{
			mediaItem = (MediaItem) getIntent().getSerializableExtra(
					"com.lorvofen.wemeet.extra.take_photos");
			// Forwarded images reuse the item's stored path, and its time length fills the bottom
			// bar's time text.
			imagePath = mediaItem.getOriginalLocalUri();
			bottomBar.setTimeText(mediaItem.getTimeLength()+"");
		}
		else
		{
			imagePath = getIntent().getStringExtra(
					"com.lorvofen.wemeet.extra.take_photos_path");
		}
		Logger.logInfo("mImagePath---->>>"+imagePath);
		// decodeFile returns null for an unreadable path; scaleBitmap then returns null as well.
		bitmap = BitmapFactory.decodeFile(imagePath);
		bitmap =scaleBitmap(bitmap, application.getScreenWidth(), application.getScreenHeight());
		 
		scrawlView.setSourceBitmap(bitmap);
		scrawlView.loadBackground();

		fileName = "temp_camera_" + System.currentTimeMillis() + ".jpg";
		Log.i("MainCameraF", "the first time7 is : "+System.currentTimeMillis());
	}

	/**
	 * Shows the looping text tip and the time tip; after 3000 ms the time tip hides and the flag
	 * is saved so it does not return. onPause removes the pending runnable.
	 */
	private void showGuideTips()
	{
		playTipAnimation();
		guideTimeTip.setVisibility(View.VISIBLE);
		hideTipTask = new Runnable()
		{

			@Override
			public void run()
			{
				guideTimeTip.setVisibility(View.GONE);
				PreferenceUtils.saveBurnTimeValue(BaseScrawlPicActivity.this,
						"picture_time_tip", false);
			}
		};
		messageHandler.postDelayed(hideTipTask, 3000);
	}

	/**
	 * Handles only the message code that onSave posts; any other code is ignored.
	 */
	private Handler messageHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
				case 214565:
					saveScrawl();
					break;
				default:
					break;
			}
		};
	};

	/**
	 * Each set runs for 1000 ms and starts the other when it ends, so the layout keeps fading in
	 * while growing from 0.8 to full scale, then fading out while shrinking back. The sets are
	 * kept in fields so stopTipAnimation can break the loop.
	 */
	private void playTipAnimation()
	{
		guideTextTip.setVisibility(View.VISIBLE);
		animatedLayout.setVisibility(View.VISIBLE);
		ObjectAnimator fadeIn = ObjectAnimator.ofFloat(animatedLayout, "alpha",
				0f, 1f);
		ObjectAnimator fadeOut = ObjectAnimator.ofFloat(animatedLayout, "alpha",
				1f, 0f);
		ObjectAnimator growX = ObjectAnimator.ofFloat(animatedLayout, "scaleX",
				0.8f, 1f);
		ObjectAnimator growY = ObjectAnimator.ofFloat(animatedLayout, "scaleY",
				0.8f, 1f);
		ObjectAnimator shrinkX = ObjectAnimator.ofFloat(animatedLayout, "scaleX",
				1f, 0.8f);
		ObjectAnimator shrinkY = ObjectAnimator.ofFloat(animatedLayout, "scaleY",
				1f, 0.8f);
		final AnimatorSet showSet = new AnimatorSet();
		final AnimatorSet hideSet = new AnimatorSet();
		showSet.playTogether(fadeIn, growX, growY);
		showSet.setDuration(1000);
		hideSet.playTogether(fadeOut, shrinkX, shrinkY);
		hideSet.setDuration(1000);
		showSet.addListener(new AnimatorListenerAdapter()
		{
			@Override
			public void onAnimationEnd(Animator animation)
			{
				super.onAnimationEnd(animation);
				hideSet.start();
			}
		});
		hideSet.addListener(new AnimatorListenerAdapter()
		{
			@Override
			public void onAnimationEnd(Animator animation)
			{
				super.onAnimationEnd(animation);
				showSet.start();
			}
		});
		tipShowSet = showSet;
		tipHideSet = hideSet;
		showSet.start();
	}

	/**
	 * Listeners are removed before cancel because cancelling fires onAnimationEnd, which would
	 * otherwise start the other set again.
	 */
	private void stopTipAnimation()
	{
		if (tipShowSet != null)
		{
			tipShowSet.removeAllListeners();
			tipShowSet.cancel();
		}
		if (tipHideSet != null)
		{
			tipHideSet.removeAllListeners();
			tipHideSet.cancel();
		}
	}



	/**
	 * Both axes use the width ratio, so the output height follows the aspect ratio and can differ
	 * from dstHeight. Example: a 2160x3840 image and dstWidth 1080 give a factor of 0.5 and a
	 * 1080x1920 result. The source is recycled, so callers must use only the returned bitmap.
	 */
	public static Bitmap scaleBitmap(Bitmap bitmap, int dstWidth,
			int dstHeight)
	{
		Bitmap scaledBitmap = null;
		if (bitmap != null)
		{
			int width = bitmap.getWidth();
			int height = bitmap.getHeight();

			Matrix m = new Matrix();

			// scales both axes by the width ratio to keep the aspect ratio
			m.postScale((float) dstWidth / (float) width,
					(float) dstWidth / (float) width);

			scaledBitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, m,
					true);

			// createBitmap can return the source itself when no scaling is needed, and that
			// instance must not be recycled.
			if (bitmap != null && !bitmap.equals(scaledBitmap)
					&& !bitmap.isRecycled())
			{
				bitmap.recycle();
			}
		}
		return scaledBitmap;
	}


	/**
	 * Clears whichever tip is still pending and saves the flag, then cancels running tasks so they
	 * do not act on a paused screen.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();
		if(guideTextTip.getVisibility()==View.VISIBLE){
			guideTextTip.setVisibility(View.GONE);
			animatedLayout.setVisibility(View.GONE);
			animatedLayout.clearAnimation();
			stopTipAnimation();
			guideTimeTip.setVisibility(View.GONE);
			PreferenceUtils.saveBurnTimeValue(BaseScrawlPicActivity.this,
					"picture_time_tip", false);
		}
		if(hideTipTask!=null){
			messageHandler.removeCallbacks(hideTipTask);
			guideTimeTip.setVisibility(View.GONE);
			PreferenceUtils.saveBurnTimeValue(BaseScrawlPicActivity.this,
					"picture_time_tip", false);
		}
		if (canvasTask != null)
		{
			canvasTask.cancel(true);
		}
		if (sendTask != null)
		{
			sendTask.cancel(true);
		}
	}

	private void saveScrawl()
	{
		Bitmap screenCapture = scrawlView.captureWithWatermark();
		saveBitmap(screenCapture);
	}

	/**
	 * Writes a quality-90 JPEG to the public images directory and shows a toast for success or
	 * failure. The media-scan broadcast makes the file appear in the gallery. Any exception is
	 * only printed, with no toast.
	 */
	private void saveBitmap(Bitmap screenCapture)
	{
		fileName = "story_" + System.currentTimeMillis() + ".jpg";
		File file = new File(FileUtils.getPublicImagesDir(), fileName);
		
		try
		{
			FileOutputStream fout = new FileOutputStream(file);
			if (screenCapture
					.compress(Bitmap.CompressFormat.JPEG, 90, fout) == true)
			{
				Toast.makeText(getApplicationContext(), "图片已成功保存到本地",
						Toast.LENGTH_LONG).show();
			}
			else
			{
				Toast.makeText(getApplicationContext(), "保存图片失败",
						Toast.LENGTH_LONG).show();
			}
			fout.close();
			Intent intent = new Intent(
					Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
			intent.setData(Uri.fromFile(new File(file
					.getAbsolutePath())));
			sendBroadcast(intent);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public void onSlide(int dx, int dy)
	{

	}

	@Override
	public void onIndexChanged(int index)
	{

	}

	/**
	 * The first touch on the canvas stops the text tip's loop and saves the flag; the time tip is
	 * left to its own timed runnable.
	 */
	@Override
	public void onTouchStart()
	{
		if(guideTextTip.getVisibility()==View.VISIBLE){
			guideTextTip.setVisibility(View.GONE);
			animatedLayout.setVisibility(View.GONE);
			animatedLayout.clearAnimation();
			stopTipAnimation();
			PreferenceUtils.saveBurnTimeValue(BaseScrawlPicActivity.this,
					"picture_time_tip", false);
		}
	}

	@Override
	public void onFlip(boolean isCameraFront, int currentIndex)
	{
	}

	@Override
	public void onClose()
	{
		hideKeyboard();
		finish();
	}

	/**
	 * Only records the lifetime; nothing is sent from here.
	 */
	@Override
	public void onSend(boolean isforward, int TTL)
	{
		ttl = TTL;
	}

	/**
	 * Pending text is committed first so it is part of the capture, which runs 500 ms later
	 * through messageHandler on the main thread.
	 */
	@Override
	public void onSave()
	{
		scrawlView.commitPendingText();
		Message msg = new Message();
		msg.what = 214565;
		messageHandler.sendMessageDelayed(msg, 500);
	}

	/**
	 * Captures the layout and saves it under the current fileName, then opens the send screen with
	 * that path. If saving fails, the path is null and nothing is launched.
	 */
	public class SaveCanvasTask extends RequestDialogTask
	{
		@Override
		protected void onPostExecute(Object result)
		{
			onResponse((Response) result);
		}

		public SaveCanvasTask(Context context)
		{
			super(context);
			setMessage(BaseScrawlPicActivity.this.getString(R.string.meet_chat_canvas_ing));

			// The progress dialog appears at start only if the window currently has focus.
			setShowOnStart(BaseScrawlPicActivity.this.getWindow().isActive());
		}

		@Override
		protected Response createEmptyResponse()
		{
			Response response = new Response.Builder().getResponse();
			Bitmap screenCapture = scrawlView.captureLayout();
			String fileName = null;
			try
			{
				fileName = ImageUtils.saveToSdcard(screenCapture,
						BaseScrawlPicActivity.this.fileName);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			return response.addParam("path", fileName);
		}

		@Override
		protected void onResponse(Response result)
		{
			super.onResponse(result);

			String fileName = result.getStringParam("path");
			if (fileName != null && !fileName.equals(""))
			{
				Intent intent = new IntentHelper.IntentBuilder(
						BaseScrawlPicActivity.this, BurnToWeMeetFrendsActivity.class)
						.withTakePhotosPath(fileName)
						.withForward(isForward).withEdited(burnAllowed).build();
				intent.putExtra("burn_time", ttl + "");
				startActivity(intent);
			}
		}
	}

	/**
	 * Commits pending text before the task captures the view. Any earlier send task is cancelled
	 * so only one story is stored per publish; the task receives the login user and the TTL as
	 * "story_ttl".
	 */
	@Override
	public void onPublish(int TTL)
	{
		ttl = TTL;
		application.releaseCamera();
		application.getActivityStack().finishAll(new Class<?>[]
		{ MainActivity.class });
		scrawlView.commitPendingText();
		if (sendTask != null)
		{
			sendTask.cancel(true);
		}
		sendTask = new SendStoryTask(this);
		sendTask.execute(new Request().addParam("login_user",
				application.getLoginUser()).addParam(
				"story_ttl", TTL));
	}

	protected void hideKeyboard()
	{
		// peekDecorView returns null when no decor view exists yet, and a view that is not
		// attached has no token, so both cases skip hiding.
		View view = getWindow().peekDecorView();// 拿到一个顶层view，别想当然是decorview可以拿到的
		if (view != null)
		{
			InputMethodManager inputmanger = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			if (view.getWindowToken() != null)
			{
				inputmanger.hideSoftInputFromWindow(view.getWindowToken(), 0);
			}
		}
	}

	public class SendStoryTask extends RequestDialogTask
	{
		@Override
		protected void onPostExecute(Object result)
		{
			onResponse((Response) result);
		}

		public SendStoryTask(Context context)
		{
			super(context);
			setMessage(BaseScrawlPicActivity.this.getString(R.string.meet_chat_sendstory_ing));
			setShowOnStart(BaseScrawlPicActivity.this.getWindow().isActive());
		}

		/**
		 * Does the capture and save work, then builds a Feed whose creation time, update time and
		 * id all come from application.getRunningTime(). The media item gets the saved path and
		 * the TTL as its time length, and the feed is inserted for the logged-in user's uid. The
		 * insert's success is returned as "result".
		 */
		@Override
		protected Response sendRequest(Request request)
		{
			Bitmap screenCapture = scrawlView.captureLayout();
			String fileName = null;
			try
			{
				fileName = ImageUtils.saveToSdcard(screenCapture,
						BaseScrawlPicActivity.this.fileName);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		
			int appearSeconds = request
					.getIntParam("story_ttl");
			User user = ((User) request.getObjectParam("login_user"));
			Feed feed = new Feed();

			feed.setCreated_at(application.getRunningTime());
			feed.setUpdated_at(application.getRunningTime());
			feed.setFeedId(String.valueOf(application.getRunningTime()));
			feed.setDirection(2);
			feed.setAuthor(StoryUser.copy(user));
			feed.setStatus(0);
			MediaItem mediaItem = new MediaItem();
			mediaItem.setOriginLocalUri(fileName);
			mediaItem.setTimeLength(appearSeconds);
			feed.setMedia(mediaItem);
			boolean result = application.getStoryCore().getSyncDao()
					.insertFeedSync(
							application.getLoginUser().getUid(),
							feed);
			Response response = new Response.Builder().getResponse()
					.addParam("result", result);
			return response;

		}

		/**
		 * Returns to the main screen whether or not the insert succeeded.
		 */
		@Override
		protected void onResponse(Response result)
		{
			super.onResponse(result);

			result.getBooleanParam("result");
			goToMain();
		}
	}

	/**
	 * Opens MainActivity on main page 2, releases the drawing background and closes this screen.
	 */
	private void goToMain()
	{
		Intent value = new IntentHelper.IntentBuilder(this,
				MainActivity.class)
				.withSelectedMainPage(2).build();
		application.getActivityStack()
				.finishAll(new Class<?>[]
				{ MainActivity.class });
		startActivity(value);
		scrawlView.releaseBackground();
		finish();
	}

    /**
     * Frees the drawing view's bitmaps and the scaled background before the activity is torn down.
     */
    @Override protected void onDestroy() {
        scrawlView.recycleAll();
        bitmap = RecycleUtils.recycleBitmap(bitmap);
        super.onDestroy();
    }
}
