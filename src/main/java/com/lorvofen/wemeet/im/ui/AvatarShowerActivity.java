/*
 * Full-screen viewer for one avatar, chosen by the avatar type extra: the logged-in user's, a
 * roster friend's, or a group's. If the image loader's disk cache already holds the original, it
 * is shown at once. Otherwise any cached thumbnail is painted first and the original downloads
 * over it with a progress bar, then the view animates up to full-screen size. A tap on the photo
 * closes the screen.
 */
package com.lorvofen.wemeet.im.ui;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.lorvofen.wemeet.R;
import com.lorvofen.wemeet.im.core.entity.account.User;
import com.lorvofen.wemeet.im.core.entity.meet.Group;
import com.lorvofen.wemeet.im.util.ImageUtils;
import com.lorvofen.wemeet.im.util.Logger;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

public class AvatarShowerActivity extends AbstractActivity {

	private PhotoView avatarView;
	/**
	 * Selects the source: 1 the logged-in user, 2 or 4 a roster friend, 3 a group. The intent
	 * extra replaces this default of 1.
	 */
	private int avatarType = 1;
	/**
	 * Shows the placeholder while loading; used when no cached thumbnail fills the view.
	 */
	private DisplayImageOptions loadingOptions;
	/**
	 * Like loadingOptions but without a loading placeholder, so whatever the view already shows
	 * stays until the original arrives.
	 */
	private DisplayImageOptions plainOptions;
	private User friendUser;
	private long friendId;
	private long groupId;
	private ProgressBar progressBar;
	private Group group;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.meet_activity_avatar_show);
		super.onCreate(savedInstanceState);
		avatarView = (PhotoView) findViewById(R.id.meet_origin_avatar);
		progressBar = (ProgressBar) findViewById(R.id.meet_progressbar);
		Intent intent = getIntent();
		avatarType = intent.getIntExtra("com.lorvofen.wemeet.extra.view.user_avater",
				1);
		// Both URLs stay empty when the friend or group is not found locally. When the type
		// matches no branch, the option sets also stay null.
		String originUrl = "";
		String thumbUrl = "";
		if (avatarType == 1) {
			DisplayImageOptions.Builder loadingBuilder = new DisplayImageOptions.Builder().
	                showImageOnLoading(R.drawable.uuser_head).
	                showImageForEmptyUri(R.drawable.uuser_head).
	                showImageOnFail(R.drawable.uuser_head).
	                cacheInMemory(true).cacheOnDisk(true);
			loadingBuilder.bitmapConfig(ImageUtils.toSafeConfig(Bitmap.Config.ARGB_8888));
			loadingOptions = loadingBuilder.build();
			DisplayImageOptions.Builder plainBuilder = new DisplayImageOptions.Builder().
					showImageForEmptyUri(R.drawable.uuser_head).
	                showImageOnFail(R.drawable.uuser_head).
					cacheInMemory(true).cacheOnDisk(true);
			plainBuilder.bitmapConfig(ImageUtils.toSafeConfig(Bitmap.Config.ARGB_8888));
			plainOptions = plainBuilder.build();
			// Type 1 reads the login user directly, so a logged-in user is assumed.
			originUrl = application.getLoginUser().getOriginAvatarUrl(application);
			thumbUrl = application.getLoginUser().getAvatarUrl(application);
		} else if (avatarType == 2
				|| avatarType == 4) {
			DisplayImageOptions.Builder loadingBuilder = new DisplayImageOptions.Builder().
	                showImageOnLoading(R.drawable.uuser_head).
	                showImageForEmptyUri(R.drawable.uuser_head).
	                showImageOnFail(R.drawable.uuser_head).
	                cacheInMemory(true).cacheOnDisk(true);
			loadingBuilder.bitmapConfig(ImageUtils.toSafeConfig(Bitmap.Config.ARGB_8888));
			loadingOptions = loadingBuilder.build();
			DisplayImageOptions.Builder plainBuilder = new DisplayImageOptions.Builder().
					showImageForEmptyUri(R.drawable.uuser_head).
	                showImageOnFail(R.drawable.uuser_head).
					cacheInMemory(true).cacheOnDisk(true);
			plainBuilder.bitmapConfig(ImageUtils.toSafeConfig(Bitmap.Config.ARGB_8888));
			plainOptions = plainBuilder.build();
			// Friend id from the intent, 0 when absent, looked up only in the local roster.
			friendId = intent.getLongExtra("com.lorvofen.wemeet.extra.view.friend_info", 0);
			friendUser = application.getCoreClient().getRosterDao().findUser(friendId);
			if (friendUser != null) {
				originUrl = friendUser.getOriginAvatarUrl(application);
				thumbUrl = friendUser.getAvatarUrl(application);
			}
		} else if (avatarType == 3) {
			// Group id from the intent, 0 when absent, looked up only in the local group table.
			groupId = getIntent().getLongExtra("com.lorvofen.wemeet.extra.group_id", 0);
			group = application.getCoreClient().getGroupDao().getGroup(groupId);
			if(group!=null){
				originUrl = group.getOriginAvatarUrl(application);
				thumbUrl = group.getAvatarUrl(application);
			}
			if(group!=null&&group.getType() == 0){
				DisplayImageOptions.Builder loadingBuilder = new DisplayImageOptions.Builder().
		                showImageOnLoading(R.drawable.uuser_head).
		                showImageForEmptyUri(R.drawable.uuser_head).
		                showImageOnFail(R.drawable.uuser_head).
		                cacheInMemory(true).cacheOnDisk(true);
				loadingBuilder.bitmapConfig(ImageUtils.toSafeConfig(Bitmap.Config.ARGB_8888));
				loadingOptions = loadingBuilder.build();
				DisplayImageOptions.Builder plainBuilder = new DisplayImageOptions.Builder().
						showImageForEmptyUri(R.drawable.uuser_head).
		                showImageOnFail(R.drawable.uuser_head).
						cacheInMemory(true).cacheOnDisk(true);
				plainBuilder.bitmapConfig(ImageUtils.toSafeConfig(Bitmap.Config.ARGB_8888));
				plainOptions = plainBuilder.build();
			}else{
				DisplayImageOptions.Builder loadingBuilder = new DisplayImageOptions.Builder().
		                showImageOnLoading(R.drawable.uuser_head).
		                showImageForEmptyUri(R.drawable.uuser_head).
		                showImageOnFail(R.drawable.uuser_head).
		                cacheInMemory(true).cacheOnDisk(true);
				loadingBuilder.bitmapConfig(ImageUtils.toSafeConfig(Bitmap.Config.ARGB_8888));
				loadingOptions = loadingBuilder.build();
				DisplayImageOptions.Builder plainBuilder = new DisplayImageOptions.Builder().
						showImageForEmptyUri(R.drawable.uuser_head).
		                showImageOnFail(R.drawable.uuser_head).
						cacheInMemory(true).cacheOnDisk(true);
				plainBuilder.bitmapConfig(ImageUtils.toSafeConfig(Bitmap.Config.ARGB_8888));
				plainOptions = plainBuilder.build();
			}
		}
		// A cached original is shown directly at full-screen size, with no progress bar or
		// animation.
		if(ImageLoader.getInstance().getDiskCache().get(originUrl)!=null
				&&ImageLoader.getInstance().getDiskCache().get(originUrl).exists()){
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT);
			// -1 equals RelativeLayout.TRUE, so the view is centred in its parent.
			params.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
			avatarView.setLayoutParams(params);
			ImageLoader.getInstance().displayImage(originUrl, avatarView, plainOptions);
		}else{
			Logger.logInfo("--> thumb avatar:"+thumbUrl);
			String thumbPath = null;
			// A cached thumbnail file's path lets the thumbnail be painted before the original
			// loads.
			if(ImageLoader.getInstance().getDiskCache().get(thumbUrl)!=null){
				thumbPath = ImageLoader.getInstance().getDiskCache().get(thumbUrl).getAbsolutePath();
			}
			Logger.logInfo("--> local thumb avatar:"+thumbPath);
			if(thumbPath!=null){
				avatarView.setImageBitmap(ImageUtils.decodeBitmapFile(thumbPath));
			}
			// With a thumbnail on screen, plainOptions keeps it visible during the download;
			// without one, loadingOptions shows the placeholder.
			ImageLoader.getInstance().displayImage(originUrl, avatarView, thumbPath==null?loadingOptions:plainOptions,
					new ImageLoadingListener(){

						@Override
						public void onLoadingStarted(String imageUri, View view) {
                            progressBar.setVisibility(View.VISIBLE);
						}

						@Override
						public void onLoadingFailed(String imageUri,View view, FailReason failReason) {
							// A failed load only hides the progress bar, leaving the thumbnail or
							// the fail image from the option set.
							progressBar.setVisibility(View.GONE);
						}

						@Override
						public void onLoadingComplete(String imageUri, View view, Bitmap loadedBitmap) {
							progressBar.setVisibility(View.GONE);
							// The starting scale is the view's current width over the screen
							// width. Example: a 270-pixel view on a 1080-pixel screen starts at
							// 0.25 and grows to 1.0 over 400 ms.
							float scale = avatarView.getWidth()*1.0f/application.getScreenWidth();
							AnimatorSet animatorSet = new AnimatorSet();
							 animatorSet.playTogether(
							         ObjectAnimator.ofFloat(avatarView, "scaleX", scale,1.0f),
							         ObjectAnimator.ofFloat(avatarView, "scaleY", scale,1.0f));
							animatorSet.addListener(new Animator.AnimatorListener() {
								
								@Override
								public void onAnimationStart(Animator animator) {
									// The view switches to a full-screen centred layout as the
									// animation starts, so the scale-up from the old width ratio
									// ends at full size.
									RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
											ViewGroup.LayoutParams.MATCH_PARENT,
											ViewGroup.LayoutParams.MATCH_PARENT);
									params.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
									avatarView.setLayoutParams(params);
								}
								
								@Override
								public void onAnimationRepeat(Animator animator) {}
								
								@Override
								public void onAnimationEnd(Animator animator) {}
								
								@Override
								public void onAnimationCancel(Animator animator) {}
							});
							animatorSet.setDuration(400).start();
						}

						@Override
						public void onLoadingCancelled(String imageUri, View view) {}
				
			});
		}
		// A single tap on the photo finishes the activity.
		avatarView.setOnViewTapListener(new PhotoViewAttacher.OnViewTapListener(){

			@Override
			public void onViewTap(View view, float x, float y) {
				finish();
			}
			
		});
	}
}
