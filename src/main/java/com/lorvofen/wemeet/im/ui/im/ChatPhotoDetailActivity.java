/*
 * Shows the photos of one chat as a swipeable full-screen pager. For the current photo it shows a
 * page counter, the sender name and the time, and a long press opens a dialog to save or forward
 * it. onCreate calls loadPhotos, which reads the chat's messages from the message DAO into
 * messages and photoItems and turns the incoming message id into a list index, and then
 * setupPager, which binds PhotoAdapter to those lists. currentIndex is shared by the page
 * listener, showPhotoInfo and both dialog actions, so it must follow the selected page. Saving
 * runs in SavePhotoTask, which copies the cached or local image file into the message directory.
 */
package com.lorvofen.wemeet.im.ui.im;

import android.animation.Animator;
import android.animation.Animator.AnimatorListener;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lorvofen.wemeet.R;
import com.lorvofen.wemeet.RequestDialogTask;
import com.lorvofen.wemeet.IntentHelper.IntentBuilder;
import com.lorvofen.wemeet.im.core.entity.account.User;
import com.lorvofen.wemeet.im.core.entity.chat.AbstractMessage;
import com.lorvofen.wemeet.im.core.entity.net.Request;
import com.lorvofen.wemeet.im.core.entity.net.Response;
import com.lorvofen.wemeet.im.proto.MediaMessage;
import com.lorvofen.wemeet.im.ui.AbstractImageLoadActivity;
import com.lorvofen.wemeet.im.util.ImageUtils;
import com.lorvofen.wemeet.im.util.Logger;
import com.lorvofen.wemeet.im.util.CommonUtils;
import com.lorvofen.wemeet.preference.WeMeetApplication;
import com.lorvofen.wemeet.utils.FileUtils;
import com.lorvofen.wemeet.widget.CachedToast;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import uk.co.senab.photoview.PhotoView;

@SuppressLint("ResourceAsColor")
public class ChatPhotoDetailActivity extends AbstractImageLoadActivity {

	private ViewPager viewPager;

	private TextView pageText;

	private ImageView pictureListView;

	private AlertDialog optionsDialog;

	private View dialogView;

	private SavePhotoTask saveTask;

	/**
	 * Number of loaded messages, used as the counter's denominator and to clamp currentIndex; it
	 * matches photoItems.size() because both lists are filled in the same loop.
	 */
	private int photoCount;

	/**
	 * Static, so one instance is shared by every instance of this activity; loadPhotos rebuilds it
	 * on each creation and the adapter reads it for every page.
	 */
	private static DisplayImageOptions displayOptions;

	private ImageLoader imageLoader = ImageLoader.getInstance();

	private static Handler handler = new Handler();

	/**
	 * Holds the message id from the intent until loadPhotos maps it to a position, then the list
	 * position of the shown photo.
	 */
	private int currentIndex = 0;

	private List<AbstractMessage> messages = new ArrayList<AbstractMessage>();

	TextView userNameView, timeView;

	/**
	 * Parallel to messages: entry i holds the local path and original URI of message i, which the
	 * adapter reads per page.
	 */
	private List<PhotoItem> photoItems = new ArrayList<PhotoItem>();

	private long chatId = 0l;

	private String chatType;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.meet_chat_activity_bubble_picture_show);
		super.onCreate(savedInstanceState);

		this.application = (WeMeetApplication) this.getApplication();

		viewPager = ((ViewPager) this.findViewById(R.id.viewPager));
		userNameView = ((TextView) this.findViewById(R.id.group_user_name));
		pageText = ((TextView) this.findViewById(R.id.wemeet_page));
		timeView = ((TextView) this.findViewById(R.id.group_user_time));
		pictureListView = ((ImageView) this.findViewById(R.id.group_picture_list));

		// Giving the footer a click listener makes it clickable, so taps on it are consumed here
		// instead of passing to the views beneath it.
		findViewById(R.id.bubble_footer).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
			}
		});

		loadPhotos();
		setupPager();
	}

	@Override
	protected void onDestroy() {

		super.onDestroy();
		if (viewPager != null) {
			// Replacing the adapter with null makes ViewPager destroy its current pages through
			// PhotoAdapter.destroyItem, which recycles their views.
			viewPager.setAdapter(null);

		}
	}

	private void loadPhotos() {
		DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.drawable.dark_default)
				.showImageOnFail(R.drawable.dark_default_loading_fail).cacheInMemory(false)
				.cacheOnDisk(true);
		builder.bitmapConfig(ImageUtils.toSafeConfig(Bitmap.Config.RGB_565));

		displayOptions = builder.build();

		// chatId defaults to 1 when the extra is missing.
		chatId = this.getIntent().getLongExtra("chatId", 1);
		// This is a message id, not a position; the loops below overwrite it with the index of the
		// matching message.
		currentIndex = this.getIntent().getIntExtra("msgId", 0);
		chatType = this.getIntent().getStringExtra("chatType");

		if (chatType == null) { // 默认单独聊天
			chatType = "chat";
		}

		if (chatType.equals("chat")) { // 单独聊天
			pictureListView.setVisibility(View.GONE);
			messages = this.application
					.getCoreClient()
					.getMessageDao()
					.getChatPhotoMessages(this.application.getLoginUser().getUid(),
							chatId);
			for (int i = 0; i < messages.size(); i++) {
				AbstractMessage message = messages.get(i);
				
				// Each message body is parsed as a MediaMessage to get the local path of its
				// image, while the original URI is derived from the message itself.
				MediaMessage msg = MediaMessage.getMessage(message
						.getMessage());
				photoItems.add(new PhotoItem(msg.getLocalPath(),
						AbstractMessage.getCurrentOriginPhotoUri(
								message, application)));

				if (message.getId() == currentIndex) {
					
					currentIndex = i;
				}
			}

			photoCount = messages.size();
		} else { // 多人聊天
			// Group chats show the album button, which opens GroupAlbumActivity with this chatId
			// as the group id and closes this page.
			pictureListView.setVisibility(View.VISIBLE);
			messages = this.application
					.getCoreClient()
					.getMessageDao()
					.getChatMessagesAsc(this.application.getLoginUser().getUid(),
							chatId);

			// Same mapping as the single-chat loop, but over the list returned by
			// getChatMessagesAsc.
			for (int i = 0; i < messages.size(); i++) {
				AbstractMessage message = messages.get(i);
				MediaMessage msg = MediaMessage.getMessage(message
						.getMessage());
				photoItems.add(new PhotoItem(msg.getLocalPath(),
						AbstractMessage.getCurrentOriginPhotoUri(
								message, application)));

				if (message.getId() == currentIndex) {
					currentIndex = i;
				}
			}

			pictureListView.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new IntentBuilder(ChatPhotoDetailActivity.this,
							GroupAlbumActivity.class).withGroupId(chatId)
							.build();
					ChatPhotoDetailActivity.this.startActivity(intent);
					finish();
				}
			});

			photoCount = messages.size();
		}

		// Clamps an index past the end: with 5 photos and an id of 42 that matched no message,
		// currentIndex becomes 4 and the last photo is shown.
		currentIndex = currentIndex > photoCount - 1 ? photoCount - 1
				: currentIndex;
		showPhotoInfo(currentIndex);
	}

	private void setupPager() {
		viewPager.setAdapter(new PhotoAdapter());

		viewPager
				.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
					@Override
					public void onPageSelected(int position) {
						// currentIndex is updated before showPhotoInfo because that method reads
						// the message at currentIndex rather than its position argument; the save
						// and forward actions read it too.
						ChatPhotoDetailActivity.this.currentIndex = position;
						showPhotoInfo(position);
					}

					@Override
					public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
					}

					@Override
					public void onPageScrollStateChanged(int state) {

					}
				});
		// Keeps one page on each side of the current one, so at most three PhotoViews with their
		// bitmaps exist at once.
		viewPager.setOffscreenPageLimit(1);
		// If currentIndex is 0 the page does not change and no selection event fires; the info for
		// that case comes from the showPhotoInfo call in loadPhotos.
		viewPager.setCurrentItem(currentIndex, true);
	}

	/**
	 * 显示图片信息
	 */
	private void showPhotoInfo(int position) {
		// The counter is one-based: position 0 of 5 shows "1 /5".
		pageText.setText((position + 1) + " /" + photoCount);

		if (chatType.equals("chat")) { // 单独聊天
			timeView.setText(CommonUtils
					.formatDateTimeFromString(messages.get(
							currentIndex).getTimestamp()));
			// Direction 1 is labelled with the "myself" string and direction 0 shows the sender;
			// any other value leaves the previous name in place.
			if (messages.get(currentIndex).getDirection() == 1) {
				userNameView
						.setText(getString(R.string.meet_chat_group_imgshow_myself));
			}

			if (messages.get(currentIndex).getDirection() == 0) {
				// In single chats a non-empty remark name wins over the nickname; group chats
				// below leave that choice to User.getDisplayName.
				if (messages.get(currentIndex).getFromUser().getRemarkName() == null
						|| messages.get(currentIndex).getFromUser()
								.getRemarkName().equals("")) {
					userNameView.setText(messages.get(currentIndex)
							.getFromUser().getNickname());
				} else {
					userNameView.setText(messages.get(currentIndex)
							.getFromUser().getRemarkName());
				}
			}
		} else {
			

			timeView.setText(CommonUtils
					.formatDateTimeFromString(messages.get(
							currentIndex).getTimestamp()));
			if (messages.get(currentIndex).getDirection() == 1) {
				userNameView
						.setText(getString(R.string.meet_chat_group_imgshow_myself));
			}

			if (messages.get(currentIndex).getDirection() == 0) {
				userNameView.setText(User.getDisplayName(messages.get(
						currentIndex).getFromUser()));
			}
		}

	}

	/**
	 * 保存选项对话框
	 */
	public void showOptionsDialog() {

		// The dialog is built anew on each long press; optionsDialog and dialogView always refer
		// to the latest one, which the click handlers below dismiss.
		dialogView = LayoutInflater.from(this).inflate(
				R.layout.meet_dialog_share_picture, null);

		optionsDialog = new AlertDialog.Builder(this).setView(dialogView)
				.create();

		optionsDialog.show();
		optionsDialog.setCanceledOnTouchOutside(true);

		TextView userNameTextView = (TextView) dialogView
				.findViewById(R.id.wemeet_user_name);
		
		TextView savePictureView = (TextView) dialogView
				.findViewById(R.id.wemeet_picture_save);
		
		TextView forwardPictureView = (TextView) dialogView
				.findViewById(R.id.wemeet_picture_forwarding);

		// The user name row and its top divider are hidden; only the save and forward views get
		// listeners.
		userNameTextView.setVisibility(View.GONE);
		dialogView.findViewById(R.id.wemeet_line_top).setVisibility(View.GONE);
		
		savePictureView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				if (!isFinishing()) {
					optionsDialog.dismiss();
				}

				String uri = AbstractMessage.getCurrentOriginPhotoUri(
						messages.get(currentIndex), application);
                Logger.logInfo("--> save uri:"+uri);
				// 执行图片存储任务
				if (saveTask != null) {
					// A running save is cancelled before a new one starts, so only the latest
					// request delivers its result to onPostExecute.
					saveTask.cancel(true);
				}
				saveTask = new SavePhotoTask(ChatPhotoDetailActivity.this);
				// The request carries the image URI, the message direction and a repost flag that
				// is true for categories 3 and 4; sendRequest uses them to choose where the file
				// comes from.
				saveTask.execute(
						new Request().addParam("path", uri).addParam(
								"direction",
								messages.get(currentIndex).getDirection()).addParam(
								"repost",
								messages.get(currentIndex).getCategory() == 3
										|| messages.get(currentIndex)
												.getCategory() == 4));
			}
		});

		forwardPictureView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!isFinishing()) {
					optionsDialog.dismiss();
				}

				// The forward screen receives the message id and the chat type inside a Bundle
				// stored under the "photoMessage" extra.
				int msgId = messages.get(currentIndex).getId();
				Bundle bundle = new Bundle();
				bundle.putInt("msgId", msgId);
				bundle.putString("fromType", chatType);

				Intent intent = new Intent(
						ChatPhotoDetailActivity.this,
						MessageForwardRecentActivity.class);
				intent.putExtra("photoMessage", bundle);
				
				startActivity(intent);
			}
		});
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Cancelling on pause means a save still running does not deliver its result through
		// onPostExecute and onResponse.
		if (saveTask != null) {
			saveTask.cancel(true);
		}
	}

	/**
	 * Pairs a message's local image path with its original-image URI for one pager page.
	 */
	private static class PhotoItem {
		public PhotoItem(String localPath, String originUri) {
			super();
			this.localPath = localPath;
			this.originUri = originUri;
		}

		public String localPath;
		public String originUri;
	}

	/**
	 * Copies the photo of the current message into the message directory and reports success or
	 * failure by toast; onPostExecute routes the result to onResponse.
	 */
	public class SavePhotoTask extends RequestDialogTask {

		@Override
		protected void onPostExecute(Object result) {
			onResponse((Response) result);
		}

		public SavePhotoTask(Context context) {
			super(context);
			setShowOnStart(true);
		}

		@Override
		protected Response sendRequest(Request request) {
			String path = request.getStringParam("path");

			File mPhotoFile = null;
			File photoFile = null;
			if (request.getIntParam("direction") == 0) {
				// 本地消息,文件保存
				if (path.indexOf("file://") != -1) {
					// Drops the first eight characters, the seven of the scheme and one more, to
					// form the file path.
					photoFile = new File(path.substring("file://".length() + 1,
							path.length()));
				} else {
					// 网络消息，图片在缓存中
					mPhotoFile = imageLoader.getDiskCache().get(path);
					// 判断图片是否加载成功
					if (mPhotoFile == null || !mPhotoFile.exists()) {
						// On a cache miss the image is loaded synchronously with disk caching on,
						// so the file is in the disk cache for the lookup that follows.
						DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder()
								.cacheInMemory(false)
								.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2);
						builder.bitmapConfig(ImageUtils
								.toSafeConfig(Bitmap.Config.RGB_565)).cacheOnDisk(true);
						imageLoader.loadImageSync(path, builder.build());
					}
					photoFile = imageLoader.getDiskCache().get(path);
				}
			} else {
				// For other directions the repost flag decides: reposted images come from the disk
				// cache, loaded first when missing, while the rest are local files, with or
				// without the scheme prefix.
				boolean isNet = request.getBooleanParam("repost");
				// 是否是网络图片
				if (isNet) {
					photoFile = imageLoader.getDiskCache().get(path);
					if (photoFile == null || !photoFile.exists()) {
						DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder()
								.cacheInMemory(false)
								.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
								.bitmapConfig(ImageUtils
										.toSafeConfig(Bitmap.Config.RGB_565))
								.cacheOnDisk(true);
						imageLoader.loadImageSync(path, builder.build());
						photoFile = imageLoader.getDiskCache().get(path);
					}
				} else {
					// 判读是否为本地图片
					if (path.indexOf("file://") != -1) {
						photoFile = new File(path.substring("file://".length()
								+ 1, path.length()));
					} else {
						photoFile = new File(path);
					}
				}
			}

			boolean result = false;
			// Each save gets a new name from the current time in milliseconds, so repeated saves
			// of one photo make separate copies.
			File destFile = new File(FileUtils.getMsgDir()
					+ System.currentTimeMillis() + ".png");
			// If no source file was found, nothing is copied and result stays false.
			if (photoFile != null) {
				try {
					FileUtils.copyFile(photoFile, destFile);
					// Scanning the copy registers it with the media store so gallery apps can list
					// it.
					MediaScannerConnection.scanFile(ChatPhotoDetailActivity.this,
							new String[] { destFile.getAbsolutePath() }, null,
							null);
					result = true;
				} catch (Exception e) {
					e.printStackTrace();
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}

			// save_path is the destination folder, which the success toast shows; it is set even
			// when the copy failed.
			return new Response.Builder().getResponse()
					.addParam("result", result)
					.addParam("save_path", destFile.getParent());
		}

		@Override
		protected void onResponse(Response response) {
			super.onResponse(response);
			boolean result = response.getBooleanParam("result");
			if (result) {
				String path = response.getStringParam("save_path");
				CachedToast
						.showToastText(
								ChatPhotoDetailActivity.this,
								ChatPhotoDetailActivity.this
										.getString(
												R.string.meet_chat_group_imgshow_savesucceed,
												path), Toast.LENGTH_SHORT)
						.show();
			} else {
				CachedToast
						.showToastText(
								ChatPhotoDetailActivity.this,
								ChatPhotoDetailActivity.this
										.getString(R.string.meet_chat_group_imgshow_savefail),
								Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Builds one page per photoItems entry: a RelativeLayout holding a PhotoView, plus a progress
	 * bar while the original image loads.
	 */
	public class PhotoAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return photoItems.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// instantiateItem returns the container view itself, so a page's key object and its
			// view are the same object.
			return view == object;
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView((View) object);
			Logger.logInfo("-->destroyItem");
			recycleView((View) object);
		}

		/**
		 * Recursively clears background drawable callbacks and empties each ViewGroup, so a
		 * destroyed page no longer holds references to its drawables and children.
		 */
		protected void recycleView(View mView) {
			if (mView.getBackground() != null) {
				mView.getBackground().setCallback(null);
			}
            if (mView instanceof ViewGroup) {
                for (int i =0 ; i < ((ViewGroup)mView).getChildCount(); i++) {
                    recycleView(((ViewGroup)mView).getChildAt(i));
                }
                ((ViewGroup)mView).removeAllViews();
            }
        }

		@Override
		public Object instantiateItem(View parentView, int i) {
			// Since getCount equals photoItems.size(), the modulo leaves i unchanged for every
			// valid position.
			final PhotoItem photoItem = photoItems.get(i
					% photoItems.size());
			Logger.logInfo("-->show item: "+photoItem.localPath+"-->"+photoItem.originUri);
			final PhotoView iv = new PhotoView(ChatPhotoDetailActivity.this);
			// 点击图片关闭页面
			iv.setOnViewTapListener(new uk.co.senab.photoview.PhotoViewAttacher.OnViewTapListener() {
                @Override
                public void onViewTap(View view, float x, float y) {
                    finish();
                }
            });
		    iv.setOnLongClickListener(new OnLongClickListener() {
				
				@Override
				public boolean onLongClick(View v) {
					
					showOptionsDialog();
					// Returning false reports the long press as not consumed after the dialog is
					// shown.
					return false;
				}
			});;
			final RelativeLayout containerView = new RelativeLayout(
					ChatPhotoDetailActivity.this);
			containerView.addView(iv);
			
			

            // When the original image is already in the disk cache it is shown directly at full
            // size, without a placeholder or animation.
            if (ImageLoader.getInstance().getDiskCache().get(
					photoItem.originUri) != null && ImageLoader.getInstance().getDiskCache().get(
					photoItem.originUri).exists()) {
				RelativeLayout.LayoutParams mParams = new RelativeLayout.LayoutParams(
						LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
				mParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
				iv.setLayoutParams(mParams);
				imageLoader.displayImage(photoItem.originUri, iv, displayOptions);
				((ViewPager)parentView).addView(containerView, 0);
			}else {

				// Otherwise the local image is shown centred at its own size while the original
				// loads, under a centred progress bar whose side is the meet_about_logo_top
				// dimension.
				RelativeLayout.LayoutParams mImgParams = new RelativeLayout.LayoutParams(
						LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				mImgParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
				iv.setLayoutParams(mImgParams);
				final Bitmap showBitmap = ImageUtils.decodeBitmapFile(photoItem.localPath);
				iv.setImageBitmap(showBitmap);
				final ProgressBar progressBar = new ProgressBar(ChatPhotoDetailActivity.this);
				int logoTop = getResources().getDimensionPixelSize(
						R.dimen.meet_about_logo_top);

				RelativeLayout.LayoutParams mLayoutParams = new RelativeLayout.LayoutParams(
						logoTop, logoTop);
				mLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
				progressBar.setLayoutParams(mLayoutParams);

				containerView.addView(progressBar);

				imageLoader.displayImage(photoItem.originUri, iv,
						displayOptions, new PhotoLoadListener() {

							@Override
							public void onLoadingStarted(String imageUri, View view) {
								progressBar.setVisibility(View.VISIBLE);
							}

							@Override
							public void onLoadingFailed(String imageUri,
									View view, FailReason failReason) {
								progressBar.setVisibility(View.GONE);
								CachedToast
										.showToastResId(
												ChatPhotoDetailActivity.this,
												R.string.meet_network_or_system_error,
												Toast.LENGTH_SHORT).show();
							}

							@Override
							public void onLoadingComplete(String imageUri,
									View view, Bitmap loadedImage) {
								progressBar.setVisibility(View.GONE);

								// The zoom starts from the local image's width as a fraction of
								// the screen width: a 216 px wide image on a 1080 px screen starts
								// at 0.2 and grows to 1 over 400 ms; without a local bitmap it
								// also starts at 0.2.
								float scale = 0.2f;
								if (showBitmap != null) {
									scale = showBitmap.getWidth() * 1.f
											/ application
													.getScreenWidth();
								}
								AnimatorSet set = new AnimatorSet();
								set.playTogether(
										ObjectAnimator.ofFloat(iv, "scaleX", new float[] {
												scale, 1 }),
										ObjectAnimator.ofFloat(iv, "scaleY", new float[] {
												scale, 1 }));
								set.addListener(new AnimatorListener() {

									@Override
									public void onAnimationStart(Animator animation) {
										// The view switches to filling its parent as the animation
										// starts, so the scale runs on the full-size original.
										RelativeLayout.LayoutParams 	mParams = new RelativeLayout.LayoutParams(
												LayoutParams.MATCH_PARENT,
												LayoutParams.MATCH_PARENT);
										mParams.addRule(
												RelativeLayout.CENTER_IN_PARENT,
												RelativeLayout.TRUE);
										iv.setLayoutParams(mParams);
									}

									@Override
									public void onAnimationRepeat(
											Animator animation) {
									}

									@Override
									public void onAnimationEnd(Animator animation) {
									}

									@Override
									public void onAnimationCancel(
											Animator animation) {
									}
								});
								set.setDuration(400).start();
							}
						});

				((ViewPager)parentView).addView(containerView, 0);
			}
			return containerView;
		}
	}

	/**
	 * Fades in and recompresses each URI only on its first completed load; shownUris is static and
	 * synchronized, so the record is shared across pages and activity instances for the life of
	 * the process.
	 */
	private static class PhotoLoadListener extends SimpleImageLoadingListener {

		static final List<String> shownUris = Collections
				.synchronizedList(new LinkedList<String>());

		@Override
		public void onLoadingComplete(String imageUri, View view,
				Bitmap loadedImage) {
			if (loadedImage != null) {
				ImageView imageView = (ImageView) view;
				boolean firstDisplay = !shownUris.contains(imageUri);
				if (firstDisplay) {
					FadeInBitmapDisplayer.animate(imageView, 100);
					ImageUtils.recompressInPlace(imageUri);
					shownUris.add(imageUri);
				}
			}
		}
	}
}
