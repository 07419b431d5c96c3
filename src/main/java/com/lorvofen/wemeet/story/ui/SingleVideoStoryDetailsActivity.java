/*
 * Shows one video story as a two-page vertical pager: page 0 plays the story's local video file on
 * a TextureView, and page 1 shows the author, a thumbnail, the avatars of viewers and a comment
 * thread with an input box and emoji panel. When the TextureView's surface becomes available, a
 * background thread builds the MediaPlayer; the surface and player are shared with the UI thread
 * under a lock on the activity. Each onResume restarts three request tasks that pull the feed, its
 * views and its comments from the server into local stores, then re-reads those stores to refresh
 * the UI. The comment list is fed by a cursor loader whose cursor carries a content observer, so
 * new rows trigger a reload. Deleting the feed, posting comments and recording a view are written
 * as sync records through the SyncDao rather than sent directly.
 */
package com.lorvofen.wemeet.story.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnVideoSizeChangedListener;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.CursorAdapter;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.lorvofen.juweimi.packet.RosterPacket.ItemType;
import com.lorvofen.wemeet.AbstractCursorLoader;
import com.lorvofen.wemeet.IntentHelper;
import com.lorvofen.wemeet.R;
import com.lorvofen.wemeet.RequestDialogTask;
import com.lorvofen.wemeet.base.ui.account.FriendInfoActivity;
import com.lorvofen.wemeet.base.ui.account.PersonalInfoActivity;
import com.lorvofen.wemeet.base.ui.account.PhoneUserApplyInfoActivity;
import com.lorvofen.wemeet.base.ui.account.SearchFriendAddActivity;
import com.lorvofen.wemeet.base.widget.VerticalViewPager;
import com.lorvofen.wemeet.base.widget.WidgetPagerAdapter;
import com.lorvofen.wemeet.im.core.entity.account.User;
import com.lorvofen.wemeet.im.core.entity.chat.Face;
import com.lorvofen.wemeet.im.core.entity.net.Request;
import com.lorvofen.wemeet.im.core.entity.net.Response;
import com.lorvofen.wemeet.im.ui.AbstractFragmentActivity;
import com.lorvofen.wemeet.im.util.CommonUtils;
import com.lorvofen.wemeet.im.util.ImageDisplayHelper;
import com.lorvofen.wemeet.im.util.ImageUtils;
import com.lorvofen.wemeet.im.util.Logger;
import com.lorvofen.wemeet.im.util.TimeFormatter;
import com.lorvofen.wemeet.im.widget.CircularImage;
import com.lorvofen.wemeet.widget.CustomGridView;
import com.lorvofen.wemeet.im.widget.CustomListView;
import com.lorvofen.wemeet.story.core.api.CommentApi;
import com.lorvofen.wemeet.story.core.api.FeedApi;
import com.lorvofen.wemeet.story.core.api.ViewsApi;
import com.lorvofen.wemeet.story.core.comment.CommentDao;
import com.lorvofen.wemeet.story.core.entity.story.Comment;
import com.lorvofen.wemeet.story.core.entity.story.Feed;
import com.lorvofen.wemeet.story.core.entity.story.MediaItem;
import com.lorvofen.wemeet.story.core.entity.story.Views;
import com.lorvofen.wemeet.story.core.entity.user.StoryUser;
import com.lorvofen.wemeet.story.widget.ColorfulRingProgressView;
import com.lorvofen.wemeet.utils.FileUtils;
import com.lorvofen.wemeet.widget.CachedToast;
import com.lorvofen.wemeet.widget.emoji.FaceManager;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class SingleVideoStoryDetailsActivity extends AbstractFragmentActivity implements LoaderManager.LoaderCallbacks,
        TextureView.SurfaceTextureListener {
	private VerticalViewPager storyPager;
	/**
	 * Set by PlayVideoThread and cleared by onSurfaceTextureDestroyed on the UI thread, so it is
	 * volatile and its assignments happen under the activity's lock.
	 */
	private volatile MediaPlayer mediaPlayer;
	private StoryPagerAdapter pagerAdapter;
	/**
	 * Holds exactly two pages, built in onCreate: index 0 is the video page and index 1 is the
	 * detail page; StoryPagerAdapter serves these same view objects and never re-inflates them.
	 */
	private List<View> pages;
	private View videoPage;
	private View detailPage;
	private ViewsLoadTask viewsLoadTask;
	private CommentLoadTask commentLoadTask;

	private String feedId;
	private Feed feed;
	/**
	 * Created from the SurfaceTexture in onSurfaceTextureAvailable and nulled under the lock when
	 * the texture is destroyed; PlayVideoThread checks it so it does not attach a player to a
	 * surface that is gone.
	 */
	private Surface surface;
	private TextView viewsCountText;
	private TextView commentCountText;
	private ProgressBar progressBar;
	private ImageView triangleImage;
	private TextureView videoTexture;
	private FeedLoadTask feedLoadTask;
	private ViewsAdapter viewsAdapter;
	private CustomGridView likeGrid;
	private CircularImage avatarImage;
	private ImageView faceButton;
	private ImageView sendButton;
	private CustomListView commentList;
	private TextView authorNameText;
	private TextView createTimeText;
	private TextView deleteOwnText;
	private CommentAdapter commentAdapter;
	protected ScrollView scrollView;
	private EditText inputEdit;
	private LayoutInflater inflater;
	private RelativeLayout likeRelative;
	private RelativeLayout commentRelative;
	private View divider;
	private ImageView upButton;
	private ImageView storyImage;
	private ImageView downButton;
	private ImageView deleteButton;
	private ImageView saveButton;
	private SaveVideoTask saveTask;
	private ColorfulRingProgressView progressRing;
	/**
	 * Playback position saved when the user moves to the detail page; zero means nothing was
	 * saved, and in that case returning to page 0 does not restart the player.
	 */
	private int playbackPosition;
	/**
	 * Static and rebuilt by buildImageOptions in every onCreate; bindAuthorAndMedia reads it, so
	 * it must be built before that call.
	 */
	private static DisplayImageOptions displayOptions;
	// select face && mention
	protected View moreSplitLine;
	protected GridView moreGrid;
	protected RelativeLayout facePanel;
	protected ViewPager faceViewPager;
	protected RadioGroup pageIndicator;
	protected FacePagerAdapter facePagerAdapter;
	protected FaceManager faceManager;
	/**
	 * With the 7 columns set in setupFacePager, 21 faces fill three rows per emoji page.
	 */
	protected final int facesPerPage = 21;
	protected boolean morePanelShown = false;
	/**
	 * Only read by the emoji delete key: when it is 1 and the character before the cursor is a
	 * space, the delete key removes everything from the last '@' to the end of the text.
	 */
	protected int mentionMode = 0;

	/**
	 * UID string of the comment author being replied to; empty means a top-level comment. It is
	 * reset on touches, on hideKeyboard and after a successful send.
	 */
	private String replyTo = "";
	/**
	 * Added to the feed's local id (cast to int) to form the comment loader id; onCreateLoader and
	 * handleLoadedCursor recompute the same sum to recognise their loader.
	 */
	private static final int COMMENT_ID_BASE = -2012143070;

	@Override
	public void onLoadFinished(Loader objectLoader, Object objectLoaded) {
		// The callbacks interface is used as a raw type, so the loader and result are cast here
		// before being handed to handleLoadedCursor.
		handleLoadedCursor((Loader<Cursor>) objectLoader, (Cursor) objectLoaded);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		getWindow().setFormat(PixelFormat.TRANSLUCENT);
		setContentView(R.layout.meet_mine_story_verical_item);
		super.onCreate(savedInstanceState);

		inflater = LayoutInflater.from(this);
		faceManager = FaceManager.getInstance();
		// The feed is looked up in the local store for the logged-in user. The activity finishes
		// when the id is unknown, and the early return keeps the view setup below from running
		// with a null feed.
		feedId = getIntent().getStringExtra("com.lorvofen.wemeet.extra.view.feed_id");
		feed = app.getStoryCore().getStoryFeedStore().getFeedByIdForUser(app.getLoginUser().getUid(), feedId);
		if (feed == null) {
			finish();
			return;
		}
		Logger.logInfo("MediaURI" + feed.getMedia().getOriginalLocalUri());
		reloadFeed();
		pages = new ArrayList<>();
		storyPager = (VerticalViewPager) findViewById(R.id.meet_story_detail_viewpager);
		videoPage = inflater.inflate(R.layout.meet_mystory_video, null);
		detailPage = inflater.inflate(R.layout.meet_mystory_video_detail, null);
		pages.add(videoPage);
		pages.add(detailPage);
		pagerAdapter = new StoryPagerAdapter();
		storyPager.setAdapter(pagerAdapter);
		// Opens on the video page without a scroll animation.
		storyPager.setCurrentItem(0, false);

		// Order matters: the image options must exist before bindAuthorAndMedia loads the
		// thumbnail, and bindViews must fill the view fields before setupCountsAndClicks and
		// bindAuthorAndMedia touch them.
		buildImageOptions();
		bindViews();
		setupCountsAndClicks();
		bindAuthorAndMedia();
		initCommentList();
		setupListeners();
	}

	/**
	 * Re-reads the feed only when the field is null and finishes if it is still missing. finish()
	 * does not stop the caller, so code after a call must still check feed for null.
	 */
	private void reloadFeed() {
		if (feed == null) {
			feedId = getIntent().getStringExtra("com.lorvofen.wemeet.extra.view.feed_id");
			feed = app.getStoryCore().getStoryFeedStore().getFeedByIdForUser(app.getLoginUser().getUid(), feedId);
			if (feed == null) {
				finish();
			}
		}
	}

	private void buildImageOptions() {
		displayOptions = new DisplayImageOptions.Builder().resetViewBeforeLoading(true).cacheInMemory(true).showImageOnLoading(R.drawable.dark_default)
				.showImageForEmptyUri(R.drawable.dark_default).showImageOnFail(R.drawable.dark_default_loading_fail)
				.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2).bitmapConfig(ImageUtils.toSafeConfig(Bitmap.Config.RGB_565)).cacheOnDisk(true).build();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Only the feed request is cancelled here; onResume cancels and restarts all three tasks.
		if (feedLoadTask != null) {
			feedLoadTask.cancel(true);
		}
	}

	/**
	 * Sets the visibility of the detail sections from the stored view count and the first comment
	 * row; an empty cursor leaves them unchanged. Example: with 0 views and one comment, the
	 * triangle and comment section show, while the viewer grid and divider hide. refreshViewsGrid
	 * writes the same triangle and viewer-grid views from the feed's counts, so whichever runs
	 * last decides.
	 */
	public void updateCountVisibility(Cursor data) {
		if (data.moveToFirst()) {
			// Moving to the first row before changeCursor is harmless because the CursorAdapter
			// positions the cursor itself for each row it binds.
			Comment comment = CommentDao.readComment(data);
			if ((feed.getViewsCount()) <= 0 && comment == null) {
				triangleImage.setVisibility(View.GONE);
			} else {
				triangleImage.setVisibility(View.VISIBLE);
			}

			if ((feed.getViewsCount()) <= 0) {
				likeRelative.setVisibility(View.GONE);
			} else {
				likeRelative.setVisibility(View.VISIBLE);
			}

			if (comment == null) {
				commentRelative.setVisibility(View.GONE);
			} else {
				commentRelative.setVisibility(View.VISIBLE);
			}

			if ((feed.getViewsCount()) > 0 && comment != null) {
				divider.setVisibility(View.VISIBLE);
			} else {
				divider.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Video-page controls are looked up in videoPage and detail controls in detailPage, because
	 * the two layouts are inflated separately and are not under the activity's content view until
	 * the pager adds them. Registering the texture listener here is what starts playback once a
	 * surface exists.
	 */
	public void bindViews() {
		videoTexture = (TextureView) videoPage.findViewById(R.id.meet_story_video);
		videoTexture.setSurfaceTextureListener(this);

		progressBar = (ProgressBar) videoPage.findViewById(R.id.meet_story_photo_progressbar);
		progressRing = (ColorfulRingProgressView) videoPage.findViewById(R.id.crpv);
		viewsCountText = (TextView) videoPage.findViewById(R.id.meet_story_detail_views_count);
		commentCountText = (TextView) videoPage.findViewById(R.id.meet_story_detail_comment_count);
		upButton = (ImageView) videoPage.findViewById(R.id.meet_story_photo_up);
		deleteButton = (ImageView) videoPage.findViewById(R.id.meet_story_photo_delete);
		saveButton = (ImageView) videoPage.findViewById(R.id.meet_story_photo_save);

		createTimeText = (TextView) detailPage.findViewById(R.id.juweimi_circle_details_time);
		deleteOwnText = (TextView) detailPage.findViewById(R.id.juweimi_circle_details_delete_own);
		avatarImage = (CircularImage) detailPage.findViewById(R.id.juweimi_circle_details_avatar);
		storyImage = (ImageView) detailPage.findViewById(R.id.juweimi_circle_story_img);
		authorNameText = (TextView) detailPage.findViewById(R.id.juweimi_circle_details_name);
		likeGrid = (CustomGridView) detailPage.findViewById(R.id.juweimi_cricle_details_like_gridview);
		commentList = (CustomListView) detailPage.findViewById(R.id.juweimi_cricle_details_listview);
		faceButton = (ImageView) detailPage.findViewById(R.id.wowo_imchat_face);
		sendButton = (ImageView) detailPage.findViewById(R.id.wowo_imchat_send);
		inputEdit = (EditText) detailPage.findViewById(R.id.wowo_im_input);
		scrollView = (ScrollView) detailPage.findViewById(R.id.scroll);
		triangleImage = (ImageView) detailPage.findViewById(R.id.juweimi_circle_homepage_upper_triangle);
		downButton = (ImageView) detailPage.findViewById(R.id.meet_story_down);
		likeRelative = (RelativeLayout) detailPage.findViewById(R.id.juweimi_cricle_details_gridview_rel);
		commentRelative = (RelativeLayout) detailPage.findViewById(R.id.juweimi_cricle_details_listview_rel);
		divider = detailPage.findViewById(R.id.juweimi_circle_gridview_listview_line);
	}

	/**
	 * Called after FeedLoadTask has written fresh counts into the store. It reads the feed back
	 * from the store rather than from the task's response and rebinds counts, clicks and author
	 * data; a missing feed leaves the screen as it was.
	 */
	public void refreshFeed() {
		feed = app.getStoryCore().getStoryFeedStore().getFeedByIdForUser(app.getLoginUser().getUid(), feedId);

		if (feed != null) {
			setupCountsAndClicks();
			bindAuthorAndMedia();
		}
	}

	/**
	 * Called after ViewsLoadTask saves the viewers. It depends on viewsAdapter, which
	 * refreshViewsGrid creates during onResume.
	 */
	public void refreshViewsList() {
		feed = app.getStoryCore().getStoryFeedStore().getFeedByIdForUser(app.getLoginUser().getUid(), feedId);

		if (feed != null) {
			// views
			viewsAdapter.setViews(feed.getViews());
			viewsAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Rebinds every click listener on each call, so a refresh from refreshFeed replaces the
	 * earlier ones. Counts show only when greater than zero.
	 */
	public void setupCountsAndClicks() {
		progressRing.setVisibility(View.GONE);
		// views count
		if ((feed.getViewsCount()) > 0) {
			viewsCountText.setVisibility(View.VISIBLE);
			viewsCountText.setText((feed.getViewsCount()) + "");
		} else {
			viewsCountText.setVisibility(View.GONE);
		}

		// comment count
		if (feed.getCommentCount() > 0) {
			commentCountText.setVisibility(View.VISIBLE);
			commentCountText.setText((feed.getCommentCount()) + "");
		} else {
			commentCountText.setVisibility(View.GONE);
		}

		viewsCountText.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				storyPager.setCurrentItem(1, true);
			}
		});

		commentCountText.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				storyPager.setCurrentItem(1, true);
			}
		});

		upButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				storyPager.setCurrentItem(1, true);
			}
		});

		deleteButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				confirmDeleteFeed(feed);
			}
		});

		saveButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// A save still in progress is cancelled before a new copy starts, so one save runs
				// per button press.
				if (saveTask != null) {
					saveTask.cancel(true);
				}
				saveTask = new SaveVideoTask(SingleVideoStoryDetailsActivity.this);
				saveTask.execute(new Request().addParam("uid", app.getLoginUser().getUid()).addParam("local_path",
						feed.getMedia().getOriginalLocalUri()));
			}
		});

		downButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				storyPager.setCurrentItem(0, true);
			}
		});

		// Moving between pages pauses and resumes the video by stopping and re-preparing the same
		// player instance rather than creating a new one.
		storyPager.setOnPageChangeListener(new VerticalViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int index) {
				// stop() puts the MediaPlayer in its stopped state, which is why prepare() has to
				// run again before seekTo and start below. Looping is turned off first.
				if (index == 1 && mediaPlayer != null && mediaPlayer.isPlaying()) {
					playbackPosition = mediaPlayer.getCurrentPosition();
					mediaPlayer.setLooping(false);
					mediaPlayer.stop();
				}
				// Resumes only when a position was saved. A position of exactly 0 ms cannot be
				// told apart from "nothing saved", so in that case the player stays stopped.
				if (index == 0 && mediaPlayer != null && playbackPosition != 0 && !mediaPlayer.isPlaying()) {
					try {
						// Synchronous prepare on the UI thread; a failure is only printed, and
						// seekTo/start still run afterwards.
						mediaPlayer.prepare();
					} catch (Exception e) {
						e.printStackTrace();
					}
					mediaPlayer.seekTo(playbackPosition);
					mediaPlayer.setLooping(true);
					mediaPlayer.start();
				}
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}
		});
	}

	/**
	 * Pauses playback while the dialog is open. Confirming records a delete sync record for the
	 * feed's server id and local id, then closes the screen. Cancelling dismisses the dialog and
	 * resumes from the paused position.
	 */
	public void confirmDeleteFeed(final Feed shouldDeleteFeed) {
		if (mediaPlayer != null && mediaPlayer.isPlaying()) {
			mediaPlayer.pause();
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.meet_dialog_affrim));
		builder.setPositiveButton(getString(R.string.meet_dialog_sure), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int i) {
				app.getStoryCore().getSyncDao()
						.insertSyncRecord(app.getLoginUser().getUid(), shouldDeleteFeed.getFeedId(), shouldDeleteFeed.getLocalId());
				finish();
			}
		});
		builder.setNegativeButton(getString(R.string.meet_cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				if (!isFinishing()) {
					dialog.dismiss();
					if (mediaPlayer != null && !mediaPlayer.isPlaying()) {
						mediaPlayer.start();
					}
				}
			}
		});
		builder.setIcon(R.drawable.sb_message);
		builder.setMessage(getString(R.string.meet_story_details_delete_tip));
		builder.show();
	}

	/**
	 * Name fallback: remark name, then nickname (both must be non-empty), then the display
	 * username, otherwise empty text. Tapping the avatar opens PersonalInfoActivity for the
	 * logged-in user's own feed and FriendInfoActivity for anyone else.
	 */
	public void bindAuthorAndMedia() {
		if (feed != null) {
			ImageDisplayHelper.displaySampledUserHeadRound(this, feed.getAuthor().getAvatarUrl(app), avatarImage);
			String authorNameString = "";
			if (feed.getAuthor().getRemarkName() != null && !feed.getAuthor().getRemarkName().equals("")) {
				authorNameString = feed.getAuthor().getRemarkName();
			} else if (feed.getAuthor().getNickname() != null && !feed.getAuthor().getNickname().equals("")) {
				authorNameString = feed.getAuthor().getNickname();
			} else if (feed.getAuthor().getUsernameDisplay() != null) {
				authorNameString = feed.getAuthor().getUsernameDisplay();
			}
			authorNameText.setText(authorNameString);
			createTimeText.setText(TimeFormatter.formatChatTime(CommonUtils.formatDateTime(feed.getCreateAt())));
			avatarImage.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent;
					if (app.getLoginUser().getUid() == feed.getAuthor().getUid()) {
						intent = new Intent(SingleVideoStoryDetailsActivity.this, PersonalInfoActivity.class);
					} else {
						intent = new IntentHelper.IntentBuilder(SingleVideoStoryDetailsActivity.this, FriendInfoActivity.class).withFriendInfoId(feed.getAuthor().getUid())
								.build();
					}
					startActivity(intent);
				}
			});

			if (feed.getMedia() != null) {
				// Both limits are 40% of the screen width. Example with a 1080 px screen (limit
				// 432): a 1920x1080 video gives width 432, ratio 0.225 and height 243. A 720x1280
				// video gives ratio 0.6 and height 768; that exceeds 1.5x432 = 648, so the height
				// becomes 432. Heights between 432 and 648 are kept, and unknown dimensions fall
				// back to 432x432.
				int scaledHeight;
				int scaledWidth;
				int maxHeight = (int) (app.getScreenWidth() * 0.4);
				int maxWidth = (int) (app.getScreenWidth() * 0.4);
				if (feed.getMedia().getWidth() > 0 && feed.getMedia().getHeight() > 0) {
					scaledWidth = (feed.getMedia().getWidth() > maxWidth ? maxWidth : feed.getMedia().getWidth());
					float widthScaleRatio = feed.getMedia().getWidth() > maxWidth ? (float) (maxWidth * 1.0 / feed
							.getMedia().getWidth()) : 1.0f;
					scaledHeight = (int) (feed.getMedia().getHeight() * widthScaleRatio);
					scaledHeight = scaledHeight > (maxHeight * 1.5) ? maxHeight : scaledHeight;
				} else {
					scaledWidth = maxWidth;
					scaledHeight = maxHeight;
				}

				String imageUrl = MediaItem.getVideoThumbImageUrl(feed.getMedia().getImageFkey(), scaledWidth,
						scaledHeight);
				ImageLoader.getInstance().displayImage(imageUrl, storyImage, displayOptions);
			}

			// Only the author sees the delete text. Its confirmation writes the same delete sync
			// record as confirmDeleteFeed but leaves playback untouched.
			if (feed.getAuthor().getUid() == app.getLoginUser().getUid()) {
				deleteOwnText.setVisibility(View.VISIBLE);
				deleteOwnText.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						hideKeyboard(v);
						AlertDialog dialog = new AlertDialog.Builder(SingleVideoStoryDetailsActivity.this).setTitle(getString(R.string.meet_dialog_affrim_operation)).setMessage(getString(R.string.meet_moment_delete_feed))
								.setPositiveButton(getString(R.string.meet_dialog_sure), new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int whichButton) {
										app.getStoryCore().getSyncDao()
												.insertSyncRecord(app.getLoginUser().getUid(), feed.getFeedId(), feed.getLocalId());
										finish();
									}
								}).setNegativeButton(getString(R.string.meet_cancel), new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {
										if (!isFinishing()) {
											dialog.dismiss();
										}
									}
								}).create();
						// Skips showing the dialog while the activity is finishing.
						if (!isFinishing() && !dialog.isShowing()) {
							dialog.show();
						}
					}
				});
			} else {
				deleteOwnText.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * The adapter is created once, on the first onResume, from the feed's views list; later
	 * updates go through refreshViewsList. The triangle here uses the feed's comment count,
	 * whereas updateCountVisibility uses the loaded comment rows.
	 */
	public void refreshViewsGrid() {
		if (viewsAdapter == null) {
			Logger.logInfo("-->views:" + feed.getViews());
			viewsAdapter = new ViewsAdapter(this);
			likeGrid.setAdapter(viewsAdapter);
			viewsAdapter.setViews(feed.getViews());
			viewsAdapter.notifyDataSetChanged();
		}

		if ((feed.getViewsCount()) <= 0 && feed.getCommentCount() <= 0) {
			triangleImage.setVisibility(View.GONE);
		} else {
			triangleImage.setVisibility(View.VISIBLE);
		}

		if ((feed.getViewsCount()) <= 0) {
			likeRelative.setVisibility(View.GONE);
		} else {
			likeRelative.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Starts with no cursor; rows appear when handleLoadedCursor swaps in the loader's cursor.
	 */
	public void initCommentList() {
		if (commentAdapter == null) {
			commentAdapter = new CommentAdapter(this, null);
			commentList.setAdapter(commentAdapter);
		}
	}

	/**
	 * Each resume cancels any tasks still running and starts fresh server pulls for the feed,
	 * viewers and comments, each keyed by the feed's server id. The comment task also gets the
	 * local id and current uid for the upsert. refreshViewsGrid runs immediately with the stored
	 * data, before any task result arrives.
	 */
	@Override
	public void onResume() {
		super.onResume();
		if (feedLoadTask != null) {
			feedLoadTask.cancel(true);
		}
		feedLoadTask = new FeedLoadTask(this);
		feedLoadTask.execute(new Request().addParam("feed_id", feedId));
		if (viewsLoadTask != null) {
			viewsLoadTask.cancel(true);
		}
		viewsLoadTask = new ViewsLoadTask(this);
		viewsLoadTask.execute(new Request().addParam("feed_id", feedId));

		if (commentLoadTask != null) {
			commentLoadTask.cancel(true);
		}
		commentLoadTask = new CommentLoadTask(this);
		commentLoadTask.execute(new Request().addParam("feed_id", feedId)
				.addParam("feed_local_id", feed.getLocalId()).addParam("my_uid", app.getLoginUser().getUid()));

		refreshViewsGrid();

		Bundle extras = new Bundle();
		extras.putLong("feed_id", feed.getLocalId());
		// initLoader keeps an existing loader with this id across resumes instead of creating a
		// new one. The bundle carries the local id that the loader queries by.
		getSupportLoaderManager().initLoader(COMMENT_ID_BASE + (int) feed.getLocalId(), extras, this);
		reloadFeed();
		if (feed != null) {
			// A view is recorded only once the feed is not yet marked viewed and only when the
			// viewer is not the author. The local id embeds the running time, and status 0 marks
			// the record for syncing.
			if (feed.getViewed() == false) {
				Logger.logInfo("---> setUserVisibleHint -> feed:" + feed);
				if (feed.getAuthor().getUid() != app.getLoginUser().getUid()) {
					// insert views
					Views views = new Views();
					views.setAuthor(StoryUser.copy(app.getLoginUser()));
					views.setCreated_at(app.getRunningTime());
					views.setViewsId("local_view_" + String.valueOf(app.getRunningTime()));
					views.setViews_to(feed.getFeedId());
					views.setStatus(0);
					app.getStoryCore().getSyncDao().insertViewSync(app.getLoginUser().getUid(), views);
				}
			}
		}
	}

	/**
	 * A blank or whitespace-only input fails: the length test adds nothing to the trimmed-empty
	 * test, and a toast tells the user the comment cannot be empty.
	 */
	private boolean isCommentInputValid() {
		boolean valid = true;
		if (inputEdit.getText().toString().trim().equals("") || inputEdit.getText().toString().trim().length() <= 0) {
			valid = false;
			CachedToast.showToastText(SingleVideoStoryDetailsActivity.this,
					getString(R.string.meet_moment_moment_not_empty),
					Toast.LENGTH_SHORT).show();
		}
		return valid;
	}

	public void setupListeners() {
		// A tap on the video page itself, outside any control that handles clicks, closes the
		// activity.
		pages.get(0).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// Tapping a viewer avatar opens PersonalInfoActivity for oneself, FriendInfoActivity when
		// the roster status equals ItemType.both, and SearchFriendAddActivity otherwise.
		likeGrid.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Views v = (Views) viewsAdapter.getItem(position);
				IntentHelper.IntentBuilder builder;
				int relationShip = app.getCoreClient().getRosterStore()
						.getRosterStatus(app.getLoginUser().getUid(),
								v.getAuthor().getUid());
				Intent intent;
				if (app.getLoginUser().getUid() == v.getAuthor().getUid()) {
					intent = new Intent(SingleVideoStoryDetailsActivity.this, PersonalInfoActivity.class);
				} else if (relationShip == ItemType.both.ordinal()) {
					builder = new IntentHelper.IntentBuilder(SingleVideoStoryDetailsActivity.this, FriendInfoActivity.class).withFriendInfoId(v.getAuthor().getUid());
					intent = builder.build();
				} else {
					builder = new IntentHelper.IntentBuilder(SingleVideoStoryDetailsActivity.this, SearchFriendAddActivity.class).withFriendInfoId(v.getAuthor().getUid());
					intent = builder.build();
				}
				startActivity(intent);
			}
		});

		// Swiping past the first page closes the screen with a slide-down exit animation; swiping
		// past the last page does nothing.
		storyPager.setOnVerticalPageChangeListener(new VerticalViewPager.OnVerticalPageChangeListener() {
			@Override
			public void onSwipeOutAtStart() {
				finish();
				overridePendingTransition(0, R.anim.meet_story_push_to_buttom);
			}

			@Override
			public void onSwipeOutAtEnd() {
			}
		});

		// Any touch on the scroll view or pager abandons a pending reply, restoring the default
		// hint. The result of hideKeyboard(View) is returned as whether the touch was consumed.
		scrollView.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				inputEdit.setHint(getString(R.string.meet_moment_comment));
				replyTo = "";
				return hideKeyboard(view);
			}
		});

		storyPager.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				inputEdit.setHint(getString(R.string.meet_moment_comment));
				replyTo = "";
				return hideKeyboard(view);
			}
		});

		sendButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				hideKeyboard(v);
				if (isCommentInputValid()) {
					String content = inputEdit.getText().toString().trim();
					String comment_to = feed.getFeedId();
					long comment_to_local_id = feed.getLocalId();
					String reply_to = replyTo;
					StoryUser author = StoryUser.copy(app.getLoginUser());
					// The comment is built locally with a "local_comment_" id based on the running
					// time and status 0. Direction 2 and the feed's local id tie it to this feed,
					// and replyTo is copied so a reply keeps its target. It is stored as a sync
					// record rather than posted.
					Comment comment = new Comment();
					comment.setAuthor(author);
					comment.setStatus(0);
					comment.setComment_to(comment_to);
					comment.setCommentDirection(2);
					comment.setCommentLocalTo(comment_to_local_id);
					comment.setContent(content);
					comment.setCreated_at(app.getRunningTime());
					comment.setId("local_comment_" + app.getRunningTime());
					comment.setReply_to(reply_to);

					boolean success = app.getStoryCore().getSyncDao()
							.insertCommentSync(app.getLoginUser().getUid(), comment);
					if (success) {
						replyTo = "";
						inputEdit.setHint(getString(R.string.meet_moment_comment));
						inputEdit.setText("");
						// Scrolls to the last row already in the list. Nothing here adds the new
						// comment to the adapter; the list only changes when the loader delivers a
						// new cursor.
						if (commentList.getCount() >= 1) {
							commentList.smoothScrollToPosition(commentList.getCount() - 1);
						}
						if (morePanelShown) {
							hideMorePanel();
						}
					} else {
						CachedToast.showToastText(SingleVideoStoryDetailsActivity.this,
								"评论失败,请重试",
								Toast.LENGTH_SHORT).show();
					}
				}
			}
		});

		faceButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Inflating first guarantees the face panel exists before it is toggled; after the
				// first inflation this call finds no stub and does nothing.
				inflateMorePanel();
				if (morePanelShown) {
					hideMorePanel();
				} else {
					hideKeyboard(v);
					showMorePanel();
				}
			}
		});

		inputEdit.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				hideMorePanel();
			}
		});
	}

	/**
	 * Returns a loader only for this feed's comment id; any other id yields null.
	 */
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle extras) {
		Loader<Cursor> loader = null;
		if (id == COMMENT_ID_BASE + (int) feed.getLocalId()) {
			loader = new StoryCommentLoader(this, extras.getLong("feed_id"));
		}
		return loader;
	}

	/**
	 * Ignores null cursors (such as the null a non-positive local id produces) and loaders for
	 * other ids. The visibility update runs before the swap. changeCursor closes the previous
	 * cursor, so the old one must not be used afterwards.
	 */
	public void handleLoadedCursor(Loader<Cursor> loader, Cursor data) {
		if (data == null || feed == null)
			return;
		if (loader.getId() == COMMENT_ID_BASE + (int) feed.getLocalId()) {
			updateCountVisibility(data);
			commentAdapter.changeCursor(data);
		}
	}

	@Override
	public void onLoaderReset(Loader loader) {
	}

	/**
	 * Touches that no child view handles hide the keyboard, which through hideKeyboard() also
	 * discards the typed text.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return hideKeyboard();
	}

	/**
	 * Asks for the keyboard only when the view is attached to a window (has a token), and always
	 * returns false.
	 */
	@Override
	protected boolean showKeyboard(View v) {
		if (v != null) {
			if (v.getWindowToken() != null) {
				InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				inputMethodManager.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT);
			}
		}
		return false;
	}

	/**
	 * Null checks are needed because these views exist only after inflateMorePanel has inflated
	 * the stub.
	 */
	protected void hideMorePanel() {
		morePanelShown = false;
		if (moreSplitLine != null) {
			moreSplitLine.setVisibility(View.GONE);
		}
		if (facePanel != null) {
			facePanel.setVisibility(View.GONE);
		}
	}

	/**
	 * Besides hiding the keyboard, this clears the reply target, restores the hint and empties the
	 * input, so any draft is lost. It returns the input manager's result, or false when there is
	 * no decor view or window token.
	 */
	protected boolean hideKeyboard() {
		boolean result = false;
		View v = getWindow().peekDecorView();
		if (v != null) {
			if (v.getWindowToken() != null) {
				InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				replyTo = "";
				inputEdit.setHint(getString(R.string.meet_moment_comment));
				inputEdit.setText("");
				result = inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
			}
		}
		return result;
	}

	protected void showMorePanel() {
		morePanelShown = true;
		if (moreSplitLine != null) {
			moreSplitLine.setVisibility(View.VISIBLE);
		}
		if (facePanel != null) {
			facePanel.setVisibility(View.VISIBLE);
		}
	}

	protected void inflateMorePanel() {
		// A ViewStub removes itself from the hierarchy when inflated, so this lookup returns null
		// on later calls and the panel is wired only once.
		ViewStub viewStub = (ViewStub) detailPage.findViewById(R.id.viewstub_more);
		if (viewStub != null) {
			viewStub.inflate();
			moreSplitLine = detailPage.findViewById(R.id.wowo_split_line);
			moreGrid = (GridView) detailPage.findViewById(R.id.wowo_chat_more);
			facePanel = (RelativeLayout) detailPage.findViewById(R.id.wowo_chat_face);
			faceViewPager = (ViewPager) detailPage.findViewById(R.id.wowo_chat_face_viewpager);
			pageIndicator = (RadioGroup) detailPage.findViewById(R.id.wowo_chat_face_pageindicator);
			setupFacePager();
		}
	}

	/**
	 * Page count is the face count divided by 21, rounded up: 100 faces give ceil(4.76) = 5 pages
	 * of 7-column grids. The grids are empty until FacePagerAdapter binds a slice of faces when a
	 * page is instantiated. The page indicator uses radio buttons already present in the layout;
	 * the button for the current page is checked, and positions without a button are skipped.
	 */
	protected void setupFacePager() {

		facePagerAdapter = new FacePagerAdapter();

		int pageCount = (int) Math.ceil(faceManager.getFaceCount() / (float) facesPerPage);
		for (int i = 0; i < pageCount; i++) {
			GridView gv = new GridView(this);
			gv.setNumColumns(7);
			facePagerAdapter.addPage(gv);
		}

		faceViewPager.setAdapter(facePagerAdapter);
		faceViewPager.setCurrentItem(0);
		RadioButton rb = (RadioButton) pageIndicator.getChildAt(0);
		if (rb != null) {
			rb.setChecked(true);
		}

		faceViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageSelected(int position) {
				RadioButton rb = (RadioButton) pageIndicator.getChildAt(position);
				if (rb != null) {
					rb.setChecked(true);
				}
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});

	}

	/**
	 * Holds one prebuilt GridView per page and reuses it. Each instantiation rebinds the grid's
	 * face adapter and click handler before attaching it to the pager.
	 */
	protected class FacePagerAdapter extends PagerAdapter {

		private List<View> pageViews = new ArrayList<View>();

		@Override
		public int getCount() {
			return pageViews.size();
		}

		public void addPage(View pageView) {
			pageViews.add(pageView);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public void destroyItem(ViewGroup view, int position, Object object) {
			view.removeView((View) object);
		}

		@Override
		public Object instantiateItem(ViewGroup view, int position) {
			int totalFaceCount = faceManager.getFaceCount();
			GridView currentView = (GridView) pageViews.get(position);
			// The slice is [startIndex, endIndex) clamped to the face count: with 100 faces, page
			// 4 spans 84 up to 105, cut to 100, giving 16 faces.
			int startIndex = facesPerPage * position;
			int endIndex = facesPerPage * (position + 1);
			if (endIndex > totalFaceCount) {
				endIndex = totalFaceCount;
			}
			currentView.setAdapter(new FaceAdapter(SingleVideoStoryDetailsActivity.this,
					faceManager.getFaces(startIndex, endIndex)));
			currentView.setOnItemClickListener(new OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// The grid cell's tag, set by FaceAdapter, supplies the tapped Face. A normal
					// face is inserted at the cursor when the cursor is inside the text and
					// appended otherwise. The delete entry removes text before the cursor and does
					// nothing when the cursor is at position 0.
					Face face = (Face) view.getTag(R.id.chat_face_id);
					int startPos = inputEdit.getSelectionStart();
					Editable editable = inputEdit.getEditableText();
					if (!face.getName().equals("emoji_delete")) {
						if (startPos >= 0 && startPos < editable.length()) {
							editable.insert(startPos,
									faceManager.replaceFaces(SingleVideoStoryDetailsActivity.this, face.getName()));
						} else {
							editable.append(faceManager.replaceFaces(SingleVideoStoryDetailsActivity.this,
									face.getName()));
						}
					} else {
						if (startPos > 0) {
							if (mentionMode == 1) {
								// char before the cursor is " "
								int len = editable.toString().length();
								if (String.valueOf(editable.charAt(startPos - 1)).equals(" ")
										&& len >= 0) {
									// delete the mention from the last @
									int cnt = editable.toString().lastIndexOf("@");
									if (cnt != -1) {
										editable.delete(cnt, len);
										return;
									}
								}
							}

							// If the text before the cursor ends with ']' and contains an earlier
							// '[', the bracketed token is checked with FaceManager. A recognised
							// face is deleted as a whole, so "hi[x]" with the cursor at 5 removes
							// all of "[x]" when "[x]" is a known face. Anything else loses one
							// character.
							String content = inputEdit.getText().toString().substring(0, startPos);
							int faceStart = content.lastIndexOf("[");
							int faceEnd = content.lastIndexOf("]");
							if (faceStart == -1 || startPos - 1 != faceEnd) {
								editable.delete(startPos - 1, startPos);
							} else {
								String expression = content.subSequence(faceStart, startPos).toString();
								if (FaceManager.containsFace(expression)) {
									editable.delete(faceStart, startPos);
								} else {
									editable.delete(startPos - 1, startPos);
								}
							}
						}
					}
				}
			});
			view.addView(currentView);
			return currentView;
		}

	}

	/**
	 * Each cell view carries two tags: the ViewHolder under the default key and the Face under
	 * chat_face_id, which the page's click handler reads.
	 */
	protected class FaceAdapter extends BaseAdapter {
		private Context context;
		private List<Face> faces;

		public FaceAdapter(Context context, List<Face> faces) {
			this.context = context;
			this.faces = faces;
		}

		@Override
		public int getCount() {
			return faces != null ? faces.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return getFace(position);
		}

		public Face getFace(int position) {
			return faces.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0L;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder = null;
			if (convertView == null) {
				viewHolder = new ViewHolder();
				convertView = LayoutInflater.from(context).inflate(R.layout.meet_view_layout_face_item, null);
				viewHolder.faceImage = (ImageView) convertView.findViewById(R.id.wowo_face);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			// The Face tag is reset on every bind so a recycled cell reports the face it now
			// shows.
			convertView.setTag(R.id.chat_face_id, getFace(position));
			viewHolder.faceImage.setBackgroundResource(getFace(position).getThumbResId());
			return convertView;
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Wraps the texture in a Surface and prepares the player on a new thread, keeping the blocking
	 * prepare() off the UI thread.
	 */
	@Override
	public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
		this.surface = new Surface(surface);
		PlayVideoThread playVideoThread = new PlayVideoThread();
		playVideoThread.start();
	}

	/**
	 * Under the same lock that PlayVideoThread uses, the surface is nulled so a thread that has
	 * not yet published its player releases it instead. A live player is stopped (stop can throw
	 * if the player never reached a started or prepared state) and released. Returning true lets
	 * the TextureView release the SurfaceTexture itself.
	 */
	@Override
	public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
		synchronized (this) {
			this.surface = null;
			if (mediaPlayer != null) {
				try {
					mediaPlayer.stop();
				} catch (IllegalStateException e) {
					e.printStackTrace();
				}
				mediaPlayer.release();
				mediaPlayer = null;
			}
		}
		return true;
	}

	public class PlayVideoThread extends Thread {
		@Override
		public void run() {
			try {
				// The player is created outside the lock but published only while the surface is
				// still set. Configuration, prepare and start then run outside the lock, and any
				// failure is printed and leaves the video unplayed.
				MediaPlayer player = new MediaPlayer();
				synchronized (SingleVideoStoryDetailsActivity.this) {
					if (surface == null) {
						player.release();
						return;
					}
					mediaPlayer = player;
				}
				mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
				mediaPlayer.setDataSource(feed.getMedia().getOriginalLocalUri());
				mediaPlayer.setSurface(surface);
				mediaPlayer.setLooping(true);
				// Letterboxes the texture to the video's aspect ratio by adding equal margins.
				// Example on a 1080x1920 screen with a 1920x1080 video: 1.78 > 0.5625, so the top
				// and bottom margins are (1920 - 1080*1080/1920)/2 = (1920 - 607)/2 = 656 px.
				// Videos narrower than the screen ratio get side margins instead. Zero sizes are
				// ignored to avoid dividing by zero.
				mediaPlayer.setOnVideoSizeChangedListener(new OnVideoSizeChangedListener() {
					@Override
					public void onVideoSizeChanged(MediaPlayer mp, int newWidth, int newHeight) {
						// get the real size of video
						int videoWidth = mp.getVideoWidth();
						int videoHeight = mp.getVideoHeight();
						if (videoWidth == 0 || videoHeight == 0 || newWidth == 0 || newHeight == 0) {
							return;
						}

						DisplayMetrics dm = new DisplayMetrics();
						getWindowManager().getDefaultDisplay().getMetrics(dm);
						int screenWidth = dm.widthPixels;
						int screenHeight = dm.heightPixels;

						if ((float) videoWidth / videoHeight > (float) screenWidth / screenHeight) {
							int margin = (screenHeight - screenWidth * newHeight / newWidth) / 2;
							RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
									RelativeLayout.LayoutParams.MATCH_PARENT,
									RelativeLayout.LayoutParams.MATCH_PARENT);
							lp.setMargins(0, margin, 0, margin);
							videoTexture.setLayoutParams(lp);
						} else {
							int margin = (screenWidth - screenHeight * newWidth / newHeight) / 2;
							RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
									RelativeLayout.LayoutParams.MATCH_PARENT,
									RelativeLayout.LayoutParams.MATCH_PARENT);
							lp.setMargins(margin, 0, margin, 0);
							videoTexture.setLayoutParams(lp);
						}
					}
				});
				mediaPlayer.prepare();
				mediaPlayer.start();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
	}

	@Override
	public void onSurfaceTextureUpdated(SurfaceTexture surface) {
	}

	/**
	 * Loads the comments stored for one feed's local id. A local id of zero or less yields a null
	 * cursor, which handleLoadedCursor ignores.
	 */
	private static class StoryCommentLoader extends AbstractCursorLoader {
		private long feedLocalId;
		private final ForceLoadContentObserver contentObserver;

		public StoryCommentLoader(Context context, long feedLocalId) {
			super(context);
			this.feedLocalId = feedLocalId;
			this.contentObserver = new ForceLoadContentObserver();
		}

		@Override
		public Cursor loadInBackground() {
			if (feedLocalId <= 0) {
				return null;
			}
			Cursor cursor = app.getStoryCore().getCommentDao().queryCommentsByLocalTo(app.getLoginUser().getUid(), feedLocalId);
			if (cursor != null) {
				// Calling getCount runs the query here on the background thread. The registered
				// ForceLoadContentObserver then makes the loader reload when the cursor's data
				// changes.
				cursor.getCount();
				cursor.registerContentObserver(this.contentObserver);
			}
			return cursor;
		}

	}

	/**
	 * One holder class is shared by all three list adapters: FaceAdapter uses faceImage,
	 * ViewsAdapter uses avatarImage, and CommentAdapter uses the rest together with avatarImage.
	 */
	private static class ViewHolder {
		public ImageView avatarImage;
		public TextView authorText;
		public TextView timeText;
		public ImageView faceImage;
		public RelativeLayout replyList;
		private TextView replyInfoText;
	}

	public class CommentAdapter extends CursorAdapter {

		public CommentAdapter(Context context, Cursor c) {
			super(context, c);
		}

		/**
		 * Binds one comment row. The author avatar falls back to an empty URL when there is no
		 * author. The time is set only for positive timestamps; otherwise a recycled row keeps its
		 * earlier time text.
		 */
		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			ViewHolder holder = (ViewHolder) view.getTag();
			final Comment comment = CommentDao.readComment(cursor);
			if (comment != null) {
				String avatarUrl = comment.getAuthor() != null ? comment.getAuthor().getAvatarUrl(app) : "";
				ImageDisplayHelper.displayUserHead(SingleVideoStoryDetailsActivity.this, avatarUrl, holder.avatarImage);
				holder.authorText.setText(User.getDisplayName(comment.getAuthor()));
				if (comment.getCreatedAt() > 0) {
					holder.timeText.setText(TimeFormatter.formatChatTime(CommonUtils.formatDateTime(comment
							.getCreatedAt())));
				}
				// Avatar routing: oneself opens PersonalInfoActivity, a roster status of
				// ItemType.both opens FriendInfoActivity, and anyone else opens
				// SearchFriendAddActivity.
				holder.avatarImage.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						int relationShip = app.getCoreClient().getRosterStore()
								.getRosterStatus(app.getLoginUser().getUid(), comment.getAuthor().getUid());
						Intent intent;
						if (app.getLoginUser().getUid() == comment.getAuthor().getUid()) {
							intent = new Intent(SingleVideoStoryDetailsActivity.this, PersonalInfoActivity.class);
						} else if (relationShip == ItemType.both.ordinal()) {
							IntentHelper.IntentBuilder builder = new IntentHelper.IntentBuilder(SingleVideoStoryDetailsActivity.this, FriendInfoActivity.class).withFriendInfoId(
									comment.getAuthor().getUid());
							intent = builder.build();
						} else {
							IntentHelper.IntentBuilder builder = new IntentHelper.IntentBuilder(SingleVideoStoryDetailsActivity.this, SearchFriendAddActivity.class).withFriendInfoId(
									comment.getAuthor().getUid());
							intent = builder.build();
						}
						startActivity(intent);
					}
				});
				holder.replyList.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						hideKeyboard(v);
						// Tapping one's own comment offers deletion; confirming calls
						// markSyncCompleted with the comment's local id. The extra hideKeyboard()
						// call also clears the input and reply target. Tapping someone else's
						// comment focuses the input, shows the keyboard and sets replyTo to that
						// author's uid. The hint is then built from the roster entry for that uid.
						if (app.getLoginUser().getUid() == comment.getAuthor().getUid()) {
							hideKeyboard();
							AlertDialog dialog = new AlertDialog.Builder(SingleVideoStoryDetailsActivity.this).setTitle(getString(R.string.meet_dialog_affrim_operation)).setMessage(getString(R.string.meet_moment_delete_comment))
									.setPositiveButton(getString(R.string.meet_dialog_sure), new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int whichButton) {
											long localId = comment.getLocalId();
											app.getStoryCore().getSyncDao()
													.markSyncCompleted(app.getLoginUser().getUid(), localId);
										}
									}).setNegativeButton(getString(R.string.meet_cancel), new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int whichButton) {
											if (!isFinishing()) {
												dialog.dismiss();
											}
										}
									}).create();
							if (!isFinishing() && !dialog.isShowing()) {
								dialog.show();
							}
						} else {
							inputEdit.setFocusable(true);
							inputEdit.requestFocus();
							showKeyboard(inputEdit);
							hideMorePanel();
							replyTo = comment.getAuthor().getUidStr();
							User friend = app.getCoreClient().getRosterDao()
									.findUser(Long.parseLong(replyTo));
							inputEdit.setHint("回复 " + User.getDisplayName(friend));
						}
					}
				});

				// The prefix is two characters plus a space, so in "prefix name: " the name starts
				// at index 3. The range [2, length+4) covers the space, the name and the colon: a
				// 5-character name gives 2..9. The clickable span and the colour span use the same
				// range.
				if (comment.getReplyToUser() != null) {
					final StoryUser replyToUser = comment.getReplyToUser();
					SpannableStringBuilder Span = new SpannableStringBuilder("回复 "
							+ User.getDisplayName(replyToUser) + ": ");
					Span.append(faceManager.replaceFaces(mContext, comment.getContent()));
					Span.setSpan(new ClickableSpan() {
						@Override
						public void onClick(View view) {
							// Clicks do nothing for a uid of zero or less. Otherwise the routing
							// matches the avatar's, except that non-friends open
							// PhoneUserApplyInfoActivity.
							long uid = replyToUser.getUid();
							if (uid > 0) {
								int relationShip = app.getCoreClient().getRosterStore()
										.getRosterStatus(app.getLoginUser().getUid(), uid);
								Intent intent;
								if (app.getLoginUser().getUid() == uid) {
									intent = new Intent(SingleVideoStoryDetailsActivity.this, PersonalInfoActivity.class);
									startActivity(intent);
								} else if (relationShip == ItemType.both.ordinal()) {
									IntentHelper.IntentBuilder builder = new IntentHelper.IntentBuilder(SingleVideoStoryDetailsActivity.this,
											FriendInfoActivity.class).withFriendInfoId(uid);
									intent = builder.build();
									startActivity(intent);
								} else {
									IntentHelper.IntentBuilder builder = new IntentHelper.IntentBuilder(SingleVideoStoryDetailsActivity.this,
											PhoneUserApplyInfoActivity.class).withFriendInfoId(uid);
									intent = builder.build();
									startActivity(intent);
								}
							}
						}

						@Override
						public void updateDrawState(TextPaint ds) {
							super.updateDrawState(ds);
							ds.setColor(Color.WHITE);
							ds.setUnderlineText(false);
						}
					}, 2, User.getDisplayName(replyToUser).length() + 4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					Span.setSpan(new ForegroundColorSpan(Color.rgb(87, 107, 149)), 2,
							User.getDisplayName(replyToUser).length()
									+ 4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					holder.replyInfoText.setText(Span);
					// ClickableSpan receives taps only when the TextView uses LinkMovementMethod.
					holder.replyInfoText.setMovementMethod(LinkMovementMethod.getInstance());
				} else {
					holder.replyInfoText.setText(faceManager.replaceFaces(mContext, comment.getContent()));
				}
			}
			// The row is tagged with its comment even when the comment failed to read and is null.
			view.setTag(R.id.juweimi_circle_comment_user_id, comment);
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			final View view = LayoutInflater.from(SingleVideoStoryDetailsActivity.this).inflate(
					R.layout.meet_moment_layout_comment_details_item, null);
			ViewHolder holder = new ViewHolder();
			holder.avatarImage = (ImageView) view.findViewById(R.id.juweimi_circle_feed_details_img);
			holder.authorText = (TextView) view.findViewById(R.id.juweimi_circle_feed_details_author_name);
			holder.timeText = (TextView) view.findViewById(R.id.juweimi_circle_feed_details_time);
			holder.replyList = (RelativeLayout) view.findViewById(R.id.juweimi_circle_feed_details_list);
			holder.replyInfoText = (TextView) view.findViewById(R.id.juweimi_circle_feed_reply_info);
			view.setTag(holder);
			return view;
		}
	}

	public class ViewsAdapter extends BaseAdapter {
		private List<Views> viewsList = new ArrayList<Views>();
		private Context context;

		public ViewsAdapter(Context context) {
			this.context = context;
		}

		/**
		 * Copies the given list into the adapter's own list (an empty input clears it); callers
		 * must call notifyDataSetChanged afterwards.
		 */
		public void setViews(List<Views> data) {
			viewsList.clear();
			viewsList.addAll(data);
		}

		@Override
		public int getCount() {
			return viewsList != null ? viewsList.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return viewsList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0l;
		}

		/**
		 * Rows show only the viewer's round avatar; the holder caches the image view for recycled
		 * cells.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder = null;
			if (convertView == null) {
				viewHolder = new ViewHolder();
				convertView = LayoutInflater.from(SingleVideoStoryDetailsActivity.this).inflate(
						R.layout.meet_moment_layout_details_praise_item, null);
				viewHolder.avatarImage = (ImageView) convertView.findViewById(R.id.juweimi_circle_details_praise_avater);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			Views views = viewsList.get(position);
			String avatarUrl = views.getAuthor().getAvatarUrl(app);
			ImageDisplayHelper.displaySampledUserHeadRound(SingleVideoStoryDetailsActivity.this, avatarUrl, viewHolder.avatarImage);

			return convertView;
		}
	}

	/**
	 * Serves the two fixed pages from the activity's list, adding each at child index 0 when
	 * instantiated and removing it when destroyed, so the same views are reused across scrolling.
	 */
	class StoryPagerAdapter extends WidgetPagerAdapter {
		public StoryPagerAdapter() {
		}

		@Override
		public int getCount() {
			return pages.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView(pages.get(position));
		}

		@Override
		public Object instantiateView(View container, int position) {
			((ViewGroup) container).addView(pages.get(position), 0);
			return pages.get(position);
		}
	}

	/**
	 * Fetches the feed from the server by its id and writes its counts into the local store when
	 * found. onResponse then refreshes from the store rather than using the returned feed.
	 */
	private class FeedLoadTask extends RequestDialogTask {

		public FeedLoadTask(Context context) {
			super(context);
		}

		@Override
		protected Response sendRequest(Request request) {
			FeedApi feedApi = new FeedApi(app);
			Feed feed = feedApi.getFeed(request.getStringParam("feed_id"));
			Logger.logInfo("feed---->>>>" + feed);

			if (feed != null) {
				app.getStoryCore().getStoryFeedStore().updateFeedCount(feed);
			}

			return new Response.Builder().getResponse().addParam("feed", feed);
		}

		@Override
		protected void onPostExecute(Object result) {
			onResponse((Response) result);
		}

		@Override
		protected void onResponse(Response res) {
			super.onResponse(res);
			refreshFeed();
		}
	}

	/**
	 * Pulls only viewers newer than the latest view creation time already stored for the feed,
	 * saves them, and then refreshViewsList rebinds the grid.
	 */
	private class ViewsLoadTask extends RequestDialogTask {

		public ViewsLoadTask(Context context) {
			super(context);
		}

		@Override
		protected Response sendRequest(Request request) {
			ViewsApi viewsApi = new ViewsApi(app);
			long updatedAt = app.getStoryCore().getViewStore()
					.getLatestViewCreatedAt(request.getStringParam("feed_id"));
			List<Views> viewsList = viewsApi.listViews(request.getStringParam("feed_id"), updatedAt);
			if (viewsList != null) {
				app.getStoryCore().getViewStore().saveViews(viewsList);
			}

			return new Response.Builder().getResponse().addParam("result", true);
		}

		@Override
		protected void onPostExecute(Object result) {
			onResponse((Response) result);
		}

		@Override
		protected void onResponse(Response res) {
			super.onResponse(res);
			refreshViewsList();
		}
	}

	/**
	 * Pulls comments updated after the newest stored update time for the feed and upserts them
	 * under the feed's local id and the current uid. onResponse refreshes nothing here; the list
	 * shows the loader's cursor.
	 */
	private class CommentLoadTask extends RequestDialogTask {

		public CommentLoadTask(Context context) {
			super(context);
		}

		@Override
		protected Response sendRequest(Request request) {
			CommentApi commentApi = new CommentApi(app);
			long updatedAt = app.getStoryCore().getCommentDao().getLatestUpdatedAtByTo(request.getStringParam("feed_id"));
			List<Comment> commentList = commentApi.listComments(request.getStringParam("feed_id"), updatedAt);
			if (commentList != null) {
				app.getStoryCore().getCommentDao().upsertComments(request.getLongParam("feed_local_id"), commentList,
						request.getLongParam("my_uid"));
			}

			return new Response.Builder().getResponse().addParam("result", true);
		}

		@Override
		protected void onPostExecute(Object result) {
			onResponse((Response) result);
		}

		@Override
		protected void onResponse(Response res) {
			super.onResponse(res);
		}
	}

	/**
	 * Copies the story's local video into the user's story video folder while a dialog shows the
	 * saving message from the start of the task.
	 */
	private class SaveVideoTask extends RequestDialogTask {
		public SaveVideoTask(Context context) {
			super(context);
			setShowOnStart(true);
			showDialogWithMessage(getString(R.string.meet_story_save_vloading));
		}

		@Override
		protected Response sendRequest(Request request) {
			long uid = request.getLongParam("uid");
			String localPath = request.getStringParam("local_path");
			File sourceFile = new File(localPath);
			// The file name embeds the current time in milliseconds, so a name clash is unlikely;
			// an existing file with that name is deleted first.
			File videoFile = new File(FileUtils.getStoryVideosDir(uid), "story_" + System.currentTimeMillis() + ".mp4");
			if (videoFile.exists()) {
				videoFile.delete();
			}
			boolean isSave = false;
			try {
				FileInputStream input = new FileInputStream(sourceFile);
				FileOutputStream output = new FileOutputStream(videoFile);
				// Copies in 1 KB chunks until read returns -1. isSave becomes true only after the
				// whole copy loop has finished, and any open or copy failure is printed and leaves
				// it false.
				byte[] buffer = new byte[1024];
				int count = -1;
				while ((count = input.read(buffer)) != -1) {
					output.write(buffer, 0, count);
				}
				isSave = true;
				output.flush();
				output.close();
				input.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

			return new Response.Builder().getResponse().addParam("isSave", isSave).addParam("file", videoFile);
		}

		@Override
		protected void onPostExecute(Object result) {
			onResponse((Response) result);
		}

		@Override
		protected void onResponse(Response res) {
			super.onResponse(res);
			boolean isSave = res.getBooleanParam("isSave");
			File videoFile = (File) res.getObjectParam("file");
			// On success the new file is broadcast to the media scanner so gallery apps can index
			// it; either outcome shows a toast.
			if (isSave == true) {
				CachedToast.showToastText(SingleVideoStoryDetailsActivity.this,
						getString(R.string.meet_story_video_save_successful),
						Toast.LENGTH_SHORT).show();
				Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
				scanIntent.setData(Uri.fromFile(videoFile));
				sendBroadcast(scanIntent);
			} else {
				CachedToast.showToastText(SingleVideoStoryDetailsActivity.this,
						getString(R.string.meet_story_video_save_fail),
						Toast.LENGTH_SHORT).show();
			}
		}
	}
}
