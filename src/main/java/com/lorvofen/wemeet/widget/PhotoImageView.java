/*
 * Wraps a resizable image view in a RelativeLayout, with a dark mask and a centered percentage
 * label on top. It implements Universal Image Loader's ImageAware, so loaded bitmaps and drawables
 * go into the inner view. The setters act only on the main thread, and the tagged variants tag the
 * inner view with the load's tag. setLoadingProgress stores a tag and the fraction still missing,
 * then updateProgressLayout shrinks the mask from the top and updates the label, but only while
 * the inner view's tag is unset or matches that tag.
 */
package com.lorvofen.wemeet.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.assist.ViewScaleType;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;

public class PhotoImageView extends RelativeLayout implements com.nostra13.universalimageloader.core.imageaware.ImageAware {
	ResizableImageView imageView;
	private Context context;

	public PhotoImageView(Context context) {
		super(context);
		this.context = context;
		initViews();
	}

	public PhotoImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		initViews();
	}

	public PhotoImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		initViews();
	}
	
	/**
	 * Fraction still to load, equal to 1 minus the reported progress; 1 means nothing has loaded
	 * yet, and 0 or less means finished.
	 */
	private double progress = 1;

	private boolean showLoading = false;
	private View loadingMask;
	private TextView progressText;

	private void updateProgressLayout(int w, int h) {
		// A tag mismatch means the inner view now shows another image, so the second branch draws
		// a full mask at 0% instead of this load's progress. Example: reported progress 0.3 gives
		// progress 0.7, a mask 0.7 of the height tall from the top, and the label 30%. Reported
		// progress 1 gives 0, so the label reads 0% and both overlays are hidden.
		if (showLoading && (imageView.getTag() == null || imageView.getTag().equals(loadingTag))) {
			LayoutParams layoutParams = new LayoutParams(w,
					progress > 0 && progress < 1 ? (int) (progress * h) : h);
			layoutParams.addRule(ALIGN_PARENT_TOP, -1);
			layoutParams.addRule(ALIGN_PARENT_LEFT, -1);
			loadingMask.setLayoutParams(layoutParams);
			progressText.setText((int)((1 -  (progress > 0 && progress < 1 ? progress : 1)) * 100) + "%");
			if(progress<=0){
				loadingMask.setVisibility(View.GONE);
				progressText.setVisibility(View.GONE);
			}
		}else if (showLoading) {
			LayoutParams layoutParams = new LayoutParams(w, h);
			layoutParams.addRule(ALIGN_PARENT_TOP, -1);
			layoutParams.addRule(ALIGN_PARENT_LEFT, -1);
			loadingMask.setLayoutParams(layoutParams);
			progressText.setText("0%");
		}
	}

	private void setViewAlpha(View transView, float alpha) {
		// A zero-length animation with fill-after holds the given alpha; it is used where
		// View.setAlpha is not called.
		AlphaAnimation alphaAnim = new AlphaAnimation(alpha, alpha);
		alphaAnim.setDuration(0);
		alphaAnim.setFillAfter(true);
		transView.startAnimation(alphaAnim);
	}

	private void initViews() {
		imageView = new ResizableImageView(context);
		LayoutParams imageviewLayoutParams = new LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		imageView.setLayoutParams(imageviewLayoutParams);
		addView(imageView);
		loadingMask = new View(context);
		loadingMask.setVisibility(View.GONE);
		loadingMask.setBackgroundColor(Color.parseColor("#e0000000"));
		// On SDK 11 and below, the mask's alpha is set through setViewAlpha instead.
		if (Build.VERSION.SDK_INT > 11) {
			loadingMask.setAlpha(0.6f);
		} else {
			setViewAlpha(loadingMask, 0.6f);
		}
		LayoutParams maskViewLayoutParams = new LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		loadingMask.setLayoutParams(maskViewLayoutParams);
		addView(loadingMask);

		progressText = new TextView(context);
		progressText.setVisibility(View.GONE);
		progressText.setTextColor(Color.parseColor("#FFFFFF"));
		progressText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		progressText.setText("0%");
		LayoutParams progressTextLayoutParams = new LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		progressTextLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
		progressText.setLayoutParams(progressTextLayoutParams);
		addView(progressText);

		// Weak reference to the inner image view; every ImageAware method reads the view through
		// it.
		viewRef = new WeakReference<View>(imageView);
	}

	protected void showBitmap(Bitmap bitmap, View imageAware) {
		((ImageView) imageAware).setImageBitmap(bitmap);
		// Queued on the inner view's message queue, so the task runs after the bitmap has been
		// set.
		imageView.post(new BitmapShownTask(this));
	}

	protected void showDrawable(Drawable drawable, View imageAware) {
		((ImageView) imageAware).setImageDrawable(drawable);
		// Animated drawables are started here so they play once shown.
		if (drawable instanceof AnimationDrawable) {
			((AnimationDrawable) drawable).start();
		}
		imageView.post(new DrawableShownTask(this));
	}

	@Override
	public boolean isCollected() {
		return viewRef.get() == null;
	}

	@Override
	public boolean setImageBitmap(Bitmap bitmap) {
		// Off the main thread nothing is set and false is returned, as also happens when the
		// reference has been cleared.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			View wrappedView = (View) viewRef.get();
			if (wrappedView != null) {
				showBitmap(bitmap, wrappedView);
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean setImageDrawable(Drawable drawable) {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			View wrappedView = (View) viewRef.get();
			if (wrappedView != null) {
				showDrawable(drawable, wrappedView);
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean setImageBitmap(final Object loadingTag, Bitmap bitmap) {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			View wrappedView = (View) viewRef.get();
			// Tagging with the load's tag lets updateProgressLayout tell whether progress updates
			// belong to the image now shown.
			wrappedView.setTag(loadingTag);
			if (wrappedView != null) {
				showBitmap(bitmap, wrappedView);
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean setImageDrawable(final Object loadingTag, Drawable drawable) {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			View wrappedView = (View) viewRef.get();
			wrappedView.setTag(loadingTag);
			if (wrappedView != null) {
				showDrawable(drawable, wrappedView);
				return true;
			}
		}
		return false;
	}

	protected Reference viewRef;

	@Override
	public int getId() {
		// Identifies this wrapper by the inner view's hash code, falling back to its own once the
		// reference is cleared.
		View imageView = (View) viewRef.get();
		return imageView == null ? super.hashCode() : imageView.hashCode();
	}

	protected boolean loadingEnabled = true;

	private Object loadingTag;

	@Override
	public ViewScaleType getScaleType() {
		// Always reports CROP scaling to the loader.
		return ViewScaleType.CROP;
	}

	@Override
	public View getWrappedView() {
		return (View) viewRef.get();
	}

	/**
	 * 	设置下载进度
	 * @param tag 图片的id，为了跟view绑定，防止刷新的时候跟丢了
	 * @param progress  0--1
	 */
	public void setLoadingProgress(Object tag, double progress) {
		// progress is expected in the range 0 to 1 and is stored inverted. The mask is sized from
		// the inner view's current width and height, so before layout both are 0.
		this.loadingTag = tag;
		this.progress = 1 - progress;
		updateProgressLayout(imageView.getWidth(), imageView.getHeight());
	}

	public void setShowLoading(boolean showLoading) {
		this.showLoading = showLoading;
		// Only toggles visibility; updateProgressLayout does nothing while showLoading is false.
		if(!showLoading){
			loadingMask.setVisibility(View.GONE);
			progressText.setVisibility(View.GONE);
		}else{
			loadingMask.setVisibility(View.VISIBLE);
			progressText.setVisibility(View.VISIBLE);
		}
	}
}
