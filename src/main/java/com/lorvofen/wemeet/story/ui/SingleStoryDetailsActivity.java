/*
 * Shows one story from the local feed store in a two-page vertical pager. The photo page holds the
 * full-size picture with counts, save and delete actions. The details page holds the author, a
 * thumbnail, viewer avatars, comments and a comment input with an emoji panel. onCreate reads the
 * feed and binds the views; onResume starts three request tasks that refresh the feed, viewers and
 * comments into local stores, and the stores are then re-read to rebind. Comment rows come only
 * from a cursor loader keyed by the feed's local id, and replyToUid carries a reply target from a
 * tapped comment row to the send button.
 */
package com.lorvofen.wemeet.story.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.CursorAdapter;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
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

import com.lorvofen.juweimi.packet.RosterPacket;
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
import com.lorvofen.wemeet.im.util.CommonUtils;
import com.lorvofen.wemeet.im.util.ImageDisplayHelper;
import com.lorvofen.wemeet.im.util.ImageUtils;
import com.lorvofen.wemeet.im.util.Logger;
import com.lorvofen.wemeet.im.util.TimeFormatter;
import com.lorvofen.wemeet.im.core.entity.account.User;
import com.lorvofen.wemeet.im.core.entity.chat.Face;
import com.lorvofen.wemeet.im.core.entity.net.Request;
import com.lorvofen.wemeet.im.core.entity.net.Response;
import com.lorvofen.wemeet.im.ui.AbstractFragmentActivity;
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
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The activity is its own LoaderCallbacks for the comment cursor loader; because the interface is
 * used as a raw type, onLoadFinished receives Object and casts it to Cursor.
 */
public class SingleStoryDetailsActivity
        extends AbstractFragmentActivity
        implements LoaderManager.LoaderCallbacks {
    /**
     * Each fetch task is held so onResume can cancel a still-running task of the same kind before
     * starting a new one; onPause cancels only this feed task.
     */
    private FeedFetchTask feedFetchTask;
    private ViewsFetchTask viewsFetchTask;
    private CommentFetchTask commentFetchTask;
    private LayoutInflater inflater;
    /**
     * Fixed list of two page views: index 0 is the photo page and index 1 the details page, and
     * every detailsPager.setCurrentItem call refers to these indexes.
     */
    private List<View> pages;
    private DetailsPagerAdapter detailsPagerAdapter;

    private View photoPage;
    private View detailsPage;
    private CommentAdapter commentAdapter;
	/**
	 * Static, yet rebuilt by initImageOptions on every onCreate.
	 */
	private static DisplayImageOptions storyPhotoOptions;
	private static DisplayImageOptions feedImageOptions;
	private SaveImageTask saveTask;
    private ViewsAdapter viewsAdapter;

    /**
     * Faces shown on each emoji page; with the 7 grid columns set in initFacePager this gives 3
     * rows per page.
     */
    protected final int facesPerPage =	21;
    /**
     * Tells the face button whether to open or close the emoji panel, and lets a successful send
     * close it.
     */
    protected boolean			facePanelVisible	= false;
    /**
     * Only the value 1 turns on the mention-aware branch of the emoji delete key.
     */
    protected int mentionMode = 0;
    protected RadioGroup faceIndicator;
    protected RelativeLayout facePanel;
    protected View splitLine;
    protected GridView moreGridView;
    protected FaceManager faceManager;
    protected FacePagerAdapter facePagerAdapter;
    protected ViewPager facePager;
    protected ScrollView scrollView;
    private EditText commentEditText;
    private ImageView faceButton;
    /**
     * Uid string of the comment author being replied to; empty means a new comment goes to the
     * story itself. It is cleared by touches outside the input, by a successful send and by
     * hideKeyboardAndClearInput.
     */
    private String replyToUid = "";
    private ImageView sendButton;

    private ImageView upperTriangleView, downArrowView;
    private RelativeLayout likeGridLayout, commentListLayout;
    private View dividerLine;

    private CircularImage avatarView;
    private TextView nameView;
    private TextView timeView;
    private ImageView storyImageView;

    private CustomGridView likeGridView;
    private CustomListView commentListView;
    private ImageView photoView;
    private ProgressBar photoProgressBar;
    private TextView deleteOwnButton;

    /**
     * Server id of the feed taken from the intent extra; it keys the store lookups and all three
     * fetch requests.
     */
    private String feedId;
    /**
     * Replaced by reloadFeed and reloadViews on each lookup; the click listeners built in
     * bindActions and bindAuthor read this field when clicked, not when created.
     */
    private Feed feed;

    private VerticalViewPager detailsPager;
    private ColorfulRingProgressView progressRing;
    private TextView viewsCountView;
    private TextView commentCountView;
    private ImageView upView;
    private ImageView deleteView, saveView;
    private RelativeLayout addFriendLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.meet_mine_story_verical_item);
        super.onCreate(savedInstanceState);

        inflater = LayoutInflater.from(this);

        faceManager	=	FaceManager.getInstance();
        // The activity needs this feed in the local store for the logged-in user; without it the
        // activity finishes before any view is inflated or bound.
        feedId = getIntent().getStringExtra("com.lorvofen.wemeet.extra.view.feed_id");
        feed = app.getStoryCore().getStoryFeedStore().getFeedByIdForUser(app.getLoginUser().getUid(), feedId);
        if (feed == null) {
            finish();
            return;
        }
        // feed is already non-null at this point, so ensureFeedLoaded makes no further lookup
        // here.
        ensureFeedLoaded();

        pages = new ArrayList<>();

        detailsPager = (VerticalViewPager) findViewById(R.id.meet_story_detail_viewpager);
        // Both pages are inflated without a parent; DetailsPagerAdapter attaches them when the
        // pager asks for them.
        photoPage = inflater.inflate(R.layout.meet_mystory_photo_detail, null);
        detailsPage = inflater.inflate(R.layout.meet_mystory_details, null);

        pages.add(photoPage);
        pages.add(detailsPage);

        // Must be found before bindActions runs, because bindActions hides it.
        addFriendLayout = (RelativeLayout) photoPage.findViewById(R.id.add_friend);

        detailsPagerAdapter = new DetailsPagerAdapter();
        detailsPager.setAdapter(detailsPagerAdapter);
        detailsPager.setCurrentItem(0, false);
        // A limit of 2 covers both pages, so neither page is torn down while the other is shown.
        detailsPager.setOffscreenPageLimit(2);

        // The image options must exist before loadFeedImage and bindAuthor use them, and bindViews
        // must run before every later step here because those steps write into the view fields it
        // fills.
        initImageOptions();
        bindViews();
        bindActions();
        bindAuthor();
        loadFeedImage();
        initCommentList();
        setupListeners();
    }

	/**
	 * Builds two Universal Image Loader configurations. storyPhotoOptions serves the full-size
	 * local photo: it is kept out of memory and disk caches and stretched to the view.
	 * feedImageOptions serves the details thumbnail: it is cached in memory and on disk, sampled
	 * down by powers of two, and shows placeholders while loading, on an empty URI and on failure.
	 * Both decode as RGB_565, two bytes per pixel instead of four for ARGB_8888.
	 */
	private void initImageOptions() {
		storyPhotoOptions = new DisplayImageOptions.Builder()
				.resetViewBeforeLoading(true).cacheInMemory(false)
				.imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
				.decodingOptions(ImageUtils.createDecodingOptions(Bitmap.Config.RGB_565)).cacheOnDisk(false).build();
		feedImageOptions = new DisplayImageOptions.Builder()
				.resetViewBeforeLoading(true).cacheInMemory(true)
				.showImageOnLoading(R.drawable.dark_default)
				.showImageForEmptyUri(R.drawable.dark_default)
				.showImageOnFail(R.drawable.dark_default_loading_fail)
				.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
				.decodingOptions(ImageUtils.createDecodingOptions(Bitmap.Config.RGB_565)).cacheOnDisk(true).build();
	}

    /**
     * Repeats the onCreate lookup only when feed is null and finishes the activity if it is still
     * missing; it returns normally in every case, so callers must still check feed.
     */
    private void ensureFeedLoaded() {
        if (feed == null) {
            feedId = getIntent().getStringExtra("com.lorvofen.wemeet.extra.view.feed_id");
            feed = app.getStoryCore().getStoryFeedStore().getFeedByIdForUser(app.getLoginUser().getUid(), feedId);
            if (feed == null) {
                finish();
            }
        }
    }

    public void loadFeedImage() {
        photoProgressBar.setVisibility(View.VISIBLE);

        ImageLoader.getInstance().displayImage("file://" + feed.getMedia().getOriginalLocalUri(), photoView, storyPhotoOptions, new ImageLoadingListener() {

            @Override
            public void onLoadingCancelled(String imageUri, View view) {
                photoProgressBar.setVisibility(View.GONE);
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                photoProgressBar.setVisibility(View.GONE);

                // Once the bitmap arrives the photo view is resized to fill its parent and
                // centered, so the stretched image covers the page.
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.FILL_PARENT,
                        RelativeLayout.LayoutParams.FILL_PARENT);
                layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
                photoView.setLayoutParams(layoutParams);
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                photoProgressBar.setVisibility(View.GONE);
                // storyPhotoOptions sets no failure image, so a failed load only hides the spinner
                // and shows an error toast.
                CachedToast.makeText(SingleStoryDetailsActivity.this, R.string.meet_network_or_system_error, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onLoadingStarted(String imageUri, View view) {}
        });
    }

    /**
     * Only the feed fetch is cancelled here; the viewer and comment fetches keep running until the
     * next onResume cancels and restarts them.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (feedFetchTask != null) {
            feedFetchTask.cancel(true);
        }
    }

    /**
     * Sets section visibility from the comment cursor. Only the first row is read, and only to
     * learn whether any comment exists. An empty cursor makes moveToFirst return false, so nothing
     * changes and the sections keep their previous state. Example: 3 views and no comment show the
     * triangle and like grid and hide the comment list and divider; with both present all four are
     * visible.
     */
    public void updateActionVisibility(Cursor cursor) {
        if (cursor.moveToFirst()) {
            Comment comment = CommentDao.readComment(cursor);

            if (feed.getViewsCount() > 0 || comment != null) {
                upperTriangleView.setVisibility(View.VISIBLE);
            } else {
                upperTriangleView.setVisibility(View.GONE);
            }

            if (feed.getViewsCount() <= 0) {
                likeGridLayout.setVisibility(View.GONE);
            } else {
                likeGridLayout.setVisibility(View.VISIBLE);
            }

            if (comment == null) {
                commentListLayout.setVisibility(View.GONE);
            } else {
                commentListLayout.setVisibility(View.VISIBLE);
            }

            if (feed.getViewsCount() > 0 && comment != null) {
                dividerLine.setVisibility(View.VISIBLE);
            } else {
                dividerLine.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Looks up every view field from the two inflated pages. The photo page owns the viewer,
     * counts and action icons; the details page owns the author header, lists, input and section
     * layouts. Must run before any bind or listener setup.
     */
    public void bindViews() {
        photoView = (ImageView) photoPage.findViewById(R.id.meet_story_photo);
        photoProgressBar = (ProgressBar) photoPage.findViewById(R.id.meet_story_photo_progressbar);

        progressRing = (ColorfulRingProgressView) photoPage.findViewById(R.id.crpv);
        viewsCountView = (TextView) photoPage.findViewById(R.id.meet_story_detail_views_count);
        commentCountView = (TextView) photoPage.findViewById(R.id.meet_story_detail_comment_count);
        upView = (ImageView) photoPage.findViewById(R.id.meet_story_photo_up);
        deleteView = (ImageView) photoPage.findViewById(R.id.meet_story_photo_delete);
        saveView = (ImageView) photoPage.findViewById(R.id.meet_story_photo_save);

        timeView = (TextView) detailsPage.findViewById(R.id.juweimi_circle_details_time);
        deleteOwnButton = (TextView) detailsPage.findViewById(R.id.juweimi_circle_details_delete_own);
        avatarView = (CircularImage) detailsPage.findViewById(R.id.juweimi_circle_details_avatar);
        storyImageView = (ImageView) detailsPage.findViewById(R.id.juweimi_circle_story_img);
        nameView = (TextView) detailsPage.findViewById(R.id.juweimi_circle_details_name);

        likeGridView = (CustomGridView) detailsPage.findViewById(R.id.juweimi_cricle_details_like_gridview);
        commentListView = (CustomListView) detailsPage.findViewById(R.id.juweimi_cricle_details_listview);

        faceButton = (ImageView) detailsPage.findViewById(R.id.wowo_imchat_face);
        sendButton = (ImageView) detailsPage.findViewById(R.id.wowo_imchat_send);
        commentEditText	= (EditText) detailsPage.findViewById(R.id.wowo_im_input);

        scrollView = (ScrollView) detailsPage.findViewById(R.id.scroll);

        upperTriangleView = (ImageView) detailsPage.findViewById(R.id.juweimi_circle_homepage_upper_triangle);
        downArrowView = (ImageView) detailsPage.findViewById(R.id.meet_story_down);
        likeGridLayout = (RelativeLayout) detailsPage.findViewById(R.id.juweimi_cricle_details_gridview_rel);
        commentListLayout = (RelativeLayout) detailsPage.findViewById(R.id.juweimi_cricle_details_listview_rel);
        dividerLine = detailsPage.findViewById(R.id.juweimi_circle_gridview_listview_line);
    }

    /**
     * Re-reads the feed that FeedFetchTask refreshed in the store and rebinds counts and author;
     * if the lookup returns null, no rebinding happens.
     */
    public void reloadFeed() {
        feed = app.getStoryCore().getStoryFeedStore().getFeedByIdForUser(app.getLoginUser().getUid(), feedId);
        if (feed != null) {
            bindActions();
            bindAuthor();
        }
    }

    /**
     * Re-reads the feed so the viewer list saved by ViewsFetchTask replaces the like grid
     * contents; relies on updateLikeSection having created viewsAdapter in onResume.
     */
    public void reloadViews() {
        feed = app.getStoryCore().getStoryFeedStore().getFeedByIdForUser(app.getLoginUser().getUid(), feedId);
        if (feed != null) {
            viewsAdapter.replaceViews(feed.getViews());
            viewsAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Refreshes the photo page counts and wires its buttons. It runs again after each feed reload,
     * and each call replaces the earlier listeners. A zero count hides its label: with 5 views and
     * 0 comments only "5" is shown. The progress ring and add-friend layout are always hidden.
     */
    public void bindActions() {
        addFriendLayout.setVisibility(View.GONE);

        if (feed != null) {
            progressRing.setVisibility(View.GONE);
            if(feed.getViewsCount() > 0){
                viewsCountView.setVisibility(View.VISIBLE);
                viewsCountView.setText(""+feed.getViewsCount());
            } else {
                viewsCountView.setVisibility(View.GONE);
            }

            if(feed.getCommentCount() > 0){
                commentCountView.setVisibility(View.VISIBLE);
                commentCountView.setText(""+feed.getCommentCount());
            } else {
                commentCountView.setVisibility(View.GONE);
            }

            viewsCountView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The counts and the up icon move the vertical pager to the details page
                    // (index 1) with animation; the down arrow on the details page returns to
                    // index 0.
                    detailsPager.setCurrentItem(1, true);
                }
            });

            commentCountView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    detailsPager.setCurrentItem(1, true);
                }
            });

            upView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    detailsPager.setCurrentItem(1, true);
                }
            });

            deleteView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    confirmDelete(feed);
                }
            });

            saveView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A save still running is cancelled before a new one starts, so at most one
                    // SaveImageTask is held at a time.
                    if (saveTask != null) {
                        saveTask.cancel(true);
                    }
                    saveTask = new SaveImageTask(SingleStoryDetailsActivity.this);
                    // The task receives the login uid, which selects the output folder, and the
                    // local path of the original photo.
                    saveTask.execute(new Request()
                            .addParam("uid", app.getLoginUser().getUid())
                          .addParam("local_path", feed.getMedia().getOriginalLocalUri()));
                }
            });

            downArrowView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    detailsPager.setCurrentItem(0, true);
                }
            });
        }
    }

    /**
     * Asks for confirmation before removing the story. On confirm, a sync record with the login
     * uid, the server feed id and the local feed id is inserted, and the activity finishes at once
     * without waiting for any reply. Cancel dismisses the dialog unless the activity is already
     * finishing.
     */
    public void confirmDelete(final Feed feed) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.meet_dialog_affrim));
        builder.setPositiveButton(getString(R.string.meet_dialog_sure), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                app.getStoryCore().getSyncDao().insertSyncRecord(app.getLoginUser().getUid(), feed.getFeedId(), feed.getLocalId());
                finish();
            }
        });
        builder.setNegativeButton(getString(R.string.meet_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (!isFinishing()) {
                    dialog.dismiss();
                }
            }
        });
        builder.setIcon(R.drawable.sb_message);
        builder.setMessage(getString(R.string.meet_story_details_delete_tip));
        builder.show();
    }

    /**
     * Fills the details header: avatar, name, formatted creation time, thumbnail and the
     * author-only delete button. The name falls back from remark name to nickname to the display
     * username. It stays empty if the first two are null or "" and the last is null.
     */
    public void bindAuthor() {
        if (feed != null) {
            ImageDisplayHelper.displaySampledUserHeadRound(this, feed.getAuthor().getAvatarUrl(app), avatarView);

            String name = "";
            if (feed.getAuthor().getRemarkName() != null && !feed.getAuthor().getRemarkName().equals("")) {
                name = feed.getAuthor().getRemarkName();
            } else if (feed.getAuthor().getNickname() != null && !feed.getAuthor().getNickname().equals("")) {
                name = feed.getAuthor().getNickname();
            } else if (feed.getAuthor().getUsernameDisplay() != null) {
                name = feed.getAuthor().getUsernameDisplay();
            }
            nameView.setText(name);

            timeView.setText(TimeFormatter.formatChatTime(CommonUtils.formatDateTime(feed.getCreateAt())));

            avatarView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = null;
                    // Tapping the avatar opens the personal page on one's own story, otherwise the
                    // friend info page for the author; roster status is not consulted here, unlike
                    // the like grid and comment rows.
                    if (app.getLoginUser().getUid() == feed.getAuthor().getUid()) {
                        intent = new Intent(SingleStoryDetailsActivity.this, PersonalInfoActivity.class);
                    } else {
                        intent = new IntentHelper.IntentBuilder(SingleStoryDetailsActivity.this, FriendInfoActivity.class)
                                .withFriendInfoId(feed.getAuthor().getUid()).build();
                    }
                    startActivity(intent);
                }
            });

            if ( feed.getMedia() != null) {

                // The thumbnail is bounded by 40% of the screen width in both directions. The
                // width is capped at the bound, and the height is scaled by the same factor. The
                // height is capped only if it exceeds 1.5 times the bound. On a 1080-pixel screen
                // the bound is 432: 1000x2000 scales by 0.432 to 432x864, and since 864 > 648 it
                // becomes 432x432. 300x400 stays 300x400, and unknown dimensions give 432x432.
                int maxFixedWidth = (int) (app.getScreenWidth()* 0.4);
                int maxFixedHeight = (int) (app.getScreenWidth() * 0.4);

                int fixedWidth;
                int fixedHeight;
                float imageScale = 1.0f;
                if (feed.getMedia().getWidth() > 0 && feed.getMedia().getHeight() > 0) {
                    if (feed.getMedia().getWidth() > maxFixedWidth) {
                        imageScale = (1.0f * maxFixedWidth) / feed.getMedia().getWidth();
                        fixedWidth = maxFixedWidth;
                    } else {
                        fixedWidth = feed.getMedia().getWidth();
                    }
                    int scaledHeight = (int)(feed.getMedia().getHeight() * imageScale);

                    if (scaledHeight > maxFixedHeight * 1.5) {
                        fixedHeight = maxFixedHeight;
                    } else {
                        fixedHeight = scaledHeight;
                    }
                } else {
                    fixedWidth = maxFixedWidth;
                    fixedHeight = maxFixedHeight;
                }

                Logger.logInfo("------mFeed------>>>" + feed.getMedia().getImageFkey());
                // The bounded size and the image key go to MediaItem.getThumbImageUrl to build the
                // URL that is loaded with feedImageOptions.
                String imageUrl = MediaItem.getThumbImageUrl(feed.getMedia().getImageFkey(), fixedWidth, fixedHeight);
                Logger.logInfo("----->>>" + imageUrl);

                ImageLoader.getInstance().displayImage(imageUrl, storyImageView, feedImageOptions);
            }

            // Only the story's author sees this delete button. Its dialog does what confirmDelete
            // does, but it is built with create() and shown only while the activity is not
            // finishing and the dialog is not already showing.
            if (feed.getAuthor().getUid() == app.getLoginUser().getUid()) {
                deleteOwnButton.setVisibility(View.VISIBLE);
                deleteOwnButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        hideKeyboard(v);
                        AlertDialog dialog = new AlertDialog.Builder(SingleStoryDetailsActivity.this)
                                .setTitle(getString(R.string.meet_dialog_affrim_operation))
                                .setMessage(getString(R.string.meet_moment_delete_feed))
                                .setPositiveButton(getString(R.string.meet_dialog_sure), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        app.getStoryCore().getSyncDao().insertSyncRecord(app.getLoginUser().getUid(), feed.getFeedId(), feed.getLocalId());
                                        finish();
                                    }
                                })
                                .setNegativeButton(getString(R.string.meet_cancel), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        if (!isFinishing()) {
                                            dialog.dismiss();
                                        }
                                    }
                                }).create();
                        if (!isFinishing() && !dialog.isShowing()) {
                            dialog.show();
                        }
                    }
                });
            } else {
                deleteOwnButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Creates the viewer grid adapter once, filled from feed.getViews(); later refreshes go
     * through reloadViews. Visibility here comes from the feed's counts, while
     * updateActionVisibility decides the same views from the comment cursor, so whichever runs
     * last sets them.
     */
    public void updateLikeSection() {
        if (viewsAdapter == null) {
            Logger.logInfo("-->views:" + feed.getViews());
            viewsAdapter = new ViewsAdapter(this);
            likeGridView.setAdapter(viewsAdapter);

            viewsAdapter.replaceViews(feed.getViews());
            viewsAdapter.notifyDataSetChanged();
        }

        if (feed.getViewsCount() > 0 || feed.getCommentCount() > 0) {
            upperTriangleView.setVisibility(View.VISIBLE);
        } else {
            upperTriangleView.setVisibility(View.GONE);
        }

        if (feed.getViewsCount() <= 0) {
            likeGridLayout.setVisibility(View.GONE);
        } else {
            likeGridLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The adapter starts without a cursor; rows appear only after the loader hands one to
     * handleLoadResult.
     */
    public void initCommentList() {
        if (commentAdapter == null) {
            commentAdapter = new CommentAdapter(this, null);
            commentListView.setAdapter(commentAdapter);
        }
    }

    /**
     * Every resume restarts the three fetches, cancelling any still-running task of the same kind.
     * It then builds the like section and attaches the comment loader. initLoader reuses an
     * existing loader with the same id, so returning from another screen does not create a second
     * one.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (feedFetchTask != null) {
            feedFetchTask.cancel(true);
        }
        feedFetchTask = new FeedFetchTask(this);
        feedFetchTask.execute(new Request().addParam("feed_id", feedId));

        if (viewsFetchTask != null) {
            viewsFetchTask.cancel(true);
        }
        viewsFetchTask = new ViewsFetchTask(this);
        viewsFetchTask.execute(new Request().addParam("feed_id", feedId));

        if (commentFetchTask != null) {
            commentFetchTask.cancel(true);
        }
        commentFetchTask = new CommentFetchTask(this);
        // The comment fetch also carries the feed's local id and the login uid, which
        // upsertComments needs to store rows against the local feed.
        commentFetchTask.execute(new Request().addParam("feed_id", feedId)
                .addParam("feed_local_id", feed.getLocalId())
                .addParam("my_uid", app.getLoginUser().getUid()));

        updateLikeSection();
        Bundle bundle = new Bundle();
        // The bundle key is "feed_id" but it holds the local id, which CommentCursorLoader queries
        // by. The loader id is the base constant plus the local id cast to int: local id 7 gives
        // ID_BASE_COMMENT_CURSOR + 7. onCreateLoader and handleLoadResult recompute the same sum
        // to recognise it.
        bundle.putLong("feed_id", feed.getLocalId());
        getSupportLoaderManager().initLoader(CommentCursorLoader.ID_BASE_COMMENT_CURSOR + (int)feed.getLocalId(), bundle, this);

        ensureFeedLoaded();

        // On each resume where the feed still reports not viewed and the viewer is not the author,
        // a local view record is queued. Its author is a copy of the login user, its id and time
        // come from app.getRunningTime(), and its status is 0.
        if (feed != null && !feed.getViewed()) {
            Logger.logInfo("---> setUserVisibleHint -> feed:" + feed);
            if (feed.getAuthor().getUid() != app.getLoginUser().getUid()) {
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

    /**
     * Rejects input that is empty after trimming, so whitespace-only text such as "   " counts as
     * empty, and shows a toast in that case.
     */
    private boolean hasCommentText() {
        if (commentEditText.getText().toString().trim().equals("") || commentEditText.getText().toString().trim().length() <= 0) {
            CachedToast.makeText(SingleStoryDetailsActivity.this, getString(R.string.meet_moment_moment_not_empty), Toast.LENGTH_SHORT).show();
            return false;
        } else {
            return true;
        }
    }

    /**
     * Wires the touch and click handling that does not depend on feed counts; called once from
     * onCreate after bindViews.
     */
    public void setupListeners() {
        photoPage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping the photo page outside its buttons closes the activity.
                finish();
            }
        });

        // Opens a viewer's profile. The viewer's own uid goes to the personal page. A roster
        // status equal to the ordinal of RosterPacket.ItemType.both goes to friend info, and any
        // other status goes to the search-and-add page.
        likeGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Views views = (Views) viewsAdapter.getItem(position);
                final long MY_UID = app.getLoginUser().getUid();
                int type = app.getCoreClient().getRosterStore().getRosterStatus(MY_UID, views.getAuthor().getUid());

                Intent intent = null;
                if (app.getLoginUser().getUid() == views.getAuthor().getUid()) {
                    intent	= new Intent(SingleStoryDetailsActivity.this, PersonalInfoActivity.class);
                } else {
                    if (type == RosterPacket.ItemType.both.ordinal()) {
                        intent = new IntentHelper.IntentBuilder(SingleStoryDetailsActivity.this, FriendInfoActivity.class)
                                .withFriendInfoId(views.getAuthor().getUid()).build();
                    } else {
                        intent = new IntentHelper.IntentBuilder(SingleStoryDetailsActivity.this, SearchFriendAddActivity.class)
                                .withFriendInfoId(views.getAuthor().getUid()).build();
                    }
                }
                startActivity(intent);
            }
        });

        detailsPager.setOnOverScrollListener(new VerticalViewPager.OnOverScrollListener() {
            @Override
            public void onOverScrollTop() {
                // Pulling past the top of the first page closes the screen; enter animation 0
                // means none, and meet_story_push_to_buttom plays as the exit animation.
                finish();
                overridePendingTransition(0, R.anim.meet_story_push_to_buttom);
            }

            @Override
            public void onOverScrollBottom() {

            }
        });

        // Touching the details scroll area or the pager drops any pending reply target and
        // restores the default hint before hiding the keyboard. The value hideKeyboard returns
        // decides whether the touch counts as consumed.
        scrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                commentEditText.setHint(getString(R.string.meet_moment_comment));
                replyToUid = "";
                return hideKeyboard(view);
            }
        });

        detailsPager.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                commentEditText.setHint(getString(R.string.meet_moment_comment));
                replyToUid = "";
                return hideKeyboard(view);
            }
        });

        // Sends a comment by building a local Comment and handing it to the sync DAO; nothing here
        // adds it to commentAdapter directly. The local feedId shadows the field and holds
        // feed.getFeedId(). The id is "local_comment_" plus app.getRunningTime(), and replyToUid
        // is copied in, so an empty string marks a comment on the story.
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideKeyboard(view);
                boolean hasText = hasCommentText();
                if (hasText){
                    String feedId = feed.getFeedId();
                    long feedLocalId = feed.getLocalId();

                    StoryUser author = StoryUser.copy(app.getLoginUser());
                    final Comment comment = new Comment();
                    comment.setAuthor(author);
                    comment.setStatus(0);
                    comment.setComment_to(feedId);
                    comment.setCommentDirection(2);
                    comment.setCommentLocalTo(feedLocalId);
                    comment.setContent(commentEditText.getText().toString().trim());
                    comment.setCreated_at(app.getRunningTime());
                    comment.setId("local_comment_" + app.getRunningTime());
                    comment.setReply_to(replyToUid);

                    boolean saved = app.getStoryCore().getSyncDao().insertCommentSync(app.getLoginUser().getUid(), comment);
                    // Reply state and input are reset only after the sync insert reports success;
                    // on failure the typed text stays for another try and a toast is shown.
                    if (saved) {

                        replyToUid = "";
                        commentEditText.setHint(getString(R.string.meet_moment_comment));
                        commentEditText.setText("");

                        // Scrolls to the last row in the list; the guard avoids asking for
                        // position -1 when the list is empty.
                        if (commentListView.getCount() >= 1) {
                            commentListView.smoothScrollToPosition(commentListView.getCount() - 1);
                        }
                        if (facePanelVisible) {
                            hideFacePanel();
                        }
                    } else {
                        CachedToast.makeText(SingleStoryDetailsActivity.this, "评论失败,请重试", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

		faceButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
                // inflateFacePanel does real work only on the first tap, while the stub is still
                // in the layout; afterwards this handler only flips the panel's visibility.
                inflateFacePanel();

				if (facePanelVisible) {
					hideFacePanel();
				} else {
				    hideKeyboard(view);
                    showFacePanel();
				}
			}
		});

		// Tapping the input closes the emoji panel; hideFacePanel tolerates a panel that was never
		// inflated.
		commentEditText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				hideFacePanel();
			}
		});

    }

    /**
     * Only the id built from this feed's local id gets a loader; any other id returns null.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
        if (id == CommentCursorLoader.ID_BASE_COMMENT_CURSOR + (int)feed.getLocalId()) {
            return new CommentCursorLoader(this, bundle.getLong("feed_id"));
        } else {
            return null;
        }
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        handleLoadResult(loader, (Cursor)data);
    }

    /**
     * A null cursor is ignored. Visibility is updated from the new cursor before the adapter takes
     * it, and changeCursor closes the cursor it replaces.
     */
    public void handleLoadResult(Loader<Cursor> loader, Cursor data) {
        if (data != null) {
            if (loader.getId() == CommentCursorLoader.ID_BASE_COMMENT_CURSOR + (int)feed.getLocalId()) {
                updateActionVisibility(data);
                commentAdapter.changeCursor(data);
            }
        }
    }

    @Override
    public void onLoaderReset(Loader loader) {

    }

    /**
     * Touches that reach the activity itself hide the keyboard and also clear the typed text and
     * reply target.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return hideKeyboardAndClearInput();
    }

	/**
	 * Asks the input method to show the keyboard only when the view is attached to a window (has a
	 * window token); always returns false.
	 */
	@Override
	protected boolean showKeyboard(View view) {
		if (view != null) {
			if (view.getWindowToken() != null) {
				InputMethodManager manager	= (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				manager.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
			}
		}

		return false;
	}

	/**
	 * The null checks are needed because splitLine and facePanel stay null until inflateFacePanel
	 * has run.
	 */
	protected void hideFacePanel() {
		facePanelVisible = false;

		if (splitLine != null) {
			splitLine.setVisibility(View.GONE);
		}

		if (facePanel != null) {
			facePanel.setVisibility(View.GONE);
		}
	}

	/**
	 * Clears the reply target, hint and text and hides the keyboard, returning what
	 * hideSoftInputFromWindow reports. Without a decor view or window token nothing is cleared and
	 * false is returned.
	 */
	protected boolean hideKeyboardAndClearInput() {
		boolean rs = false;
		View view = getWindow().peekDecorView();
		if (view != null) {
			if (view.getWindowToken() != null) {
				InputMethodManager manager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

				// hide ReplyName
				replyToUid = "";
				commentEditText.setHint(getString(R.string.meet_moment_comment));
				commentEditText.setText("");

				rs = manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
			}
		}

		return rs;
	}

	protected void showFacePanel() {
		facePanelVisible = true;

        if (splitLine != null) {
            splitLine.setVisibility(View.VISIBLE);
        }

		if (facePanel != null) {
			facePanel.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * A ViewStub removes itself from the layout once inflated, so findViewById returns null on
	 * later calls and the panel fields and face pager are set up only once.
	 */
	protected void inflateFacePanel() {
		ViewStub viewStub	= (ViewStub) detailsPage.findViewById(R.id.viewstub_more);
		if (viewStub != null) {
			viewStub.inflate();

            splitLine           = detailsPage.findViewById(R.id.wowo_split_line);
			moreGridView		= (GridView) detailsPage.findViewById(R.id.wowo_chat_more);
			facePanel			= (RelativeLayout) detailsPage.findViewById(R.id.wowo_chat_face);
			facePager			= (ViewPager) detailsPage.findViewById(R.id.wowo_chat_face_viewpager);
			faceIndicator		= (RadioGroup) detailsPage.findViewById(R.id.wowo_chat_face_pageindicator);
			initFacePager();
		}
	}

    /**
     * Builds one 7-column GridView page per 21 faces, rounding up: 50 faces give ceil(50 / 21.0) =
     * 3 pages. The first indicator button is checked, and each page change checks the button at
     * the same index; a missing button is skipped.
     */
    protected void initFacePager() {
        facePagerAdapter		= new FacePagerAdapter();
        int		pageCount		= (int) Math.ceil(faceManager.getFaceCount() / (float) facesPerPage);

        GridView g;
        for (int i = 0; i < pageCount; i++) {
            g						= new GridView(this);
            g.setNumColumns(7);
            facePagerAdapter.addPage(g);
        }

        facePager.setAdapter(facePagerAdapter);
        facePager.setCurrentItem(0);

        RadioButton child = (RadioButton) faceIndicator.getChildAt(0);
        if (child != null) {
            child.setChecked(true);
        }
        facePager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                RadioButton child = (RadioButton) faceIndicator.getChildAt(position);
                if (child != null) {
                    child.setChecked(true);
                }
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });
    }

    /**
     * storyPhotoOptions keeps the photo out of the memory cache, so clearing the drawable drops
     * the view's reference to that bitmap.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (photoView != null) {
            photoView.setImageDrawable(null);
        }
    }

	/**
	 * Returns null when the file does not exist, cannot be decoded, or decoding throws; any
	 * exception is swallowed. The image is decoded at full size without sampling.
	 */
	private Bitmap decodeLocalImage(String url){
		Bitmap	bitmap	= null;
		try {
			File file	= new File(url);
			if (file.exists()) {
				bitmap	= BitmapFactory.decodeFile(url);
			}
		} catch (Exception e) {
		}
		return bitmap;
	}

	/**
	 * Saves a PNG copy of the story's original photo in the user's story photos folder and reports
	 * the result with a toast; the constructor requests a progress dialog with a saving message.
	 */
	private class SaveImageTask extends RequestDialogTask {

        public SaveImageTask(Context context) {
            super(context);
            setShowOnStart(true);
            showDialogWithMessage(getString(R.string.meet_story_save_floading));
        }

        @Override
        protected Response sendRequest(Request request) {
            long uid = request.getLongParam("uid");
            String fileName = request.getStringParam("local_path");
            boolean isSave = true;
            Bitmap bitmap = decodeLocalImage(fileName);
            // The name carries the current time in milliseconds, so successive saves get distinct
            // names; a file that already has the name is deleted first.
            File file = new File(FileUtils.getStoryPhotosDir(uid), "story_"+System.currentTimeMillis()+".png");
            if(file.exists()){
                file.delete();
            }
            // the local image may be missing or undecodable
            if (bitmap != null) {
                try {
                    FileOutputStream out = new FileOutputStream(file);
                    // Bitmap.compress ignores the quality value for PNG, which is lossless.
                    bitmap.compress(Bitmap.CompressFormat.PNG,90,out);
                    out.flush();
                    out.close();
                } catch (FileNotFoundException e) {
                    isSave = false;
                    e.printStackTrace();
                } catch (IOException e) {
                    isSave = false;
                    e.printStackTrace();
                }
            } else {
                isSave = false;
            }

            // isSave is false for a missing or undecodable source as well as for write errors, and
            // the target file is included in either case.
            return new Response.Builder().getResponse().addParam("isSave", isSave).addParam("file", file);
        }

        @Override
        protected void onPostExecute(Object object) {
            onResponse((Response) object);
        }

        @Override
        protected void onResponse(Response response) {
            super.onResponse(response);
            boolean isSave = response.getBooleanParam("isSave");
            File file = (File) response.getObjectParam("file");

            if(isSave){
                CachedToast.makeText(SingleStoryDetailsActivity.this, getString(R.string.meet_story_save_successful), Toast.LENGTH_SHORT).show();
                // The media-scanner broadcast for the new file lets gallery apps index it.
                Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                Uri uri = Uri.fromFile(file);
                intent.setData(uri);
                sendBroadcast(intent);
            } else {
                CachedToast.makeText(SingleStoryDetailsActivity.this, getString(R.string.meet_story_save_fail), Toast.LENGTH_SHORT).show();
            }
        }
    }

	/**
	 * Holds the emoji page GridViews created by initFacePager; a page's FaceAdapter and click
	 * listener are built in instantiateItem, again each time the pager instantiates that page.
	 */
	protected class FacePagerAdapter extends PagerAdapter {
		private List<View> pageViews;

		public FacePagerAdapter() {
			super();
			pageViews = new ArrayList<View>();
		}

		public void addPage(View view) {
			pageViews.add(view);
		}

		@Override
		public int getCount() {
			return pageViews.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// Page p covers faces from p*21 up to, but not including, min((p+1)*21, total); with
			// 50 faces the third page (p = 2) gets indexes 42 to 49.
			int totalFaceCount = faceManager.getFaceCount();
			GridView g			= (GridView) pageViews.get(position);
			int fromIndex		= position * facesPerPage;
			int toIndex			= (position+1)*facesPerPage <= totalFaceCount ? (position+1)*facesPerPage: totalFaceCount;
			g.setAdapter(new FaceAdapter(SingleStoryDetailsActivity.this, faceManager.getFaces(fromIndex, toIndex)));
			g.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// FaceAdapter.getView stored this Face on the cell under R.id.chat_face_id.
					Face face	= (Face) view.getTag(R.id.chat_face_id);

					// getSelectionStart returns -1 when the field has no cursor, and the insert
					// branch then appends.
					int cursor	= commentEditText.getSelectionStart();
					Editable ed = commentEditText.getEditableText();
					// Any face other than the one named "emoji_delete" is inserted at the cursor
					// as the text from faceManager.replaceFaces. A cursor at the end of the text
					// (equal to its length) or a negative cursor appends instead.
					if (!face.getName().equals("emoji_delete")) {
						if (cursor >= 0 && cursor < ed.length()) {
							ed.insert(cursor, faceManager.replaceFaces(SingleStoryDetailsActivity.this, face.getName()));
						}
						else {
							ed.append(faceManager.replaceFaces(SingleStoryDetailsActivity.this, face.getName()));
						}
					} else if (cursor > 0) {
                        // The delete key does nothing with the cursor at the start. In mention
                        // mode 1, if the character before the cursor is a space, everything from
                        // the last '@' to the end of the text is removed in one step.
                        if(mentionMode == 1){
                            int length = ed.toString().length();
                            if(String.valueOf(ed.charAt(cursor - 1)).equals(" ") && length >=0){
                                int indexAt = ed.toString().lastIndexOf("@");
                                if(indexAt != -1){
                                    ed.delete(indexAt, length);
                                    return;
                                }
                            }
                        }
                        // Otherwise the text before the cursor is checked for a bracketed face
                        // token ending just before it. Example: "ab[xy]" with the cursor at 6
                        // gives start 2 and end 5; since 6 - 1 == 5, "[xy]" is removed whole if
                        // FaceManager.containsFace accepts it, else only "]" goes. In every other
                        // case one character before the cursor is deleted.
                        String msg = commentEditText.getText().toString().substring(0,cursor);
                        int start = msg.lastIndexOf("[");
                        int end = msg.lastIndexOf("]");
                        if(start != -1){
                            if(cursor - 1 == end){
                                CharSequence s = msg.subSequence(start, cursor);
                                if(FaceManager.containsFace(""+s)){
                                    ed.delete(start, cursor);
                                } else {
                                    ed.delete(cursor-1, cursor);
                                }
                            } else {
                                ed.delete(cursor-1, cursor);
                            }
                        }else{
                            ed.delete(cursor-1, cursor);
                        }
					}
				}
			});

			container.addView(g);
			return g;
		}

	}

	/**
	 * Supplies the face cells for one emoji page from the sublist it was given; each cell shows
	 * the face's thumbnail resource as its background.
	 */
	protected class FaceAdapter extends BaseAdapter {
		private Context 	context;
		private List<Face>	faces;

		public FaceAdapter(Context context, List<Face> faces) {
			super();
			this.context	= context;
			this.faces		= faces;
		}

		@Override
		public int getCount() {
			return faces != null ? faces.size(): 0;
		}

		public Face getFace(int position) {
			return faces.get(position);
		}

		@Override
		public Object getItem(int position) {
			return getFace(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			CommentViewHolder holder;
			if (view == null) {
				holder						= new CommentViewHolder();
				view	= LayoutInflater.from(context).inflate(R.layout.meet_view_layout_face_item, null);
				holder.faceView		= (ImageView) view.findViewById(R.id.wowo_face);
				view.setTag(holder);
			} else {
				holder						= (CommentViewHolder) view.getTag();
			}

			// The face tag is reset on every bind, so a recycled cell reports the face it now
			// shows to the page's click listener.
			view.setTag(R.id.chat_face_id, getFace(position));
			holder.faceView.setBackgroundResource(getFace(position).getThumbResId());
			return view;
		}
	}

	/**
	 * Binds comment rows from the loader's cursor, using the CommentViewHolder that newView set as
	 * each row's tag.
	 */
	public class CommentAdapter extends CursorAdapter {

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
            CommentViewHolder holder = (CommentViewHolder) view.getTag();
            // A row that CommentDao.readComment cannot turn into a Comment is left unbound, though
            // the row tag is still set.
            final Comment comment = CommentDao.readComment(cursor);
            if (comment != null) {
                String avatarUrl = "";
                if (comment.getAuthor() != null) {
                    avatarUrl = comment.getAuthor().getAvatarUrl(app);
                }

                ImageDisplayHelper.displayUserHead(SingleStoryDetailsActivity.this, avatarUrl, holder.avatarView);
                holder.nameView.setText(User.getDisplayName(comment.getAuthor()));

                // The time text is written only for a positive creation time.
                if (comment.getCreatedAt() > 0) {
                    holder.timeView.setText(TimeFormatter.formatChatTime(CommonUtils.formatDateTime(comment.getCreatedAt())));
                }

                // Avatar taps route like the like grid: own profile, friend info for a both-way
                // roster entry, search-and-add otherwise.
                holder.avatarView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        final long MY_UID = app.getLoginUser().getUid();
                        int type = app.getCoreClient().getRosterStore().getRosterStatus(MY_UID, comment.getAuthor().getUid());


                        Intent intent = null;
                        if (app.getLoginUser().getUid() == comment.getAuthor().getUid()) {
                            intent = new Intent(SingleStoryDetailsActivity.this, PersonalInfoActivity.class);
                        } else {
                            if (type == RosterPacket.ItemType.both.ordinal()) {
                                intent = new IntentHelper.IntentBuilder(SingleStoryDetailsActivity.this, FriendInfoActivity.class)
                                        .withFriendInfoId(comment.getAuthor().getUid()).build();
                            } else {
                                intent = new IntentHelper.IntentBuilder(SingleStoryDetailsActivity.this, SearchFriendAddActivity.class)
                                        .withFriendInfoId(comment.getAuthor().getUid()).build();
                            }
                        }
                        startActivity(intent);
                    }
                });

                holder.contentLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        hideKeyboard(v);

                        // Tapping one's own comment offers deletion, confirmed by passing the
                        // comment's local id to markSyncCompleted; tapping anyone else's comment
                        // turns the input into a reply to that author.
                        if (app.getLoginUser().getUid() == comment.getAuthor().getUid()) {
                            hideKeyboardAndClearInput();

                            AlertDialog dialog = new AlertDialog.Builder(SingleStoryDetailsActivity.this)
                                    .setTitle(getString(R.string.meet_dialog_affrim_operation))
                                    .setMessage(getString(R.string.meet_moment_delete_comment))
                                    .setPositiveButton(getString(R.string.meet_dialog_sure), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            long localId = comment.getLocalId();
                                            app.getStoryCore().getSyncDao().markSyncCompleted(app.getLoginUser().getUid(), localId);
                                        }
                                    })
                                    .setNegativeButton(getString(R.string.meet_cancel), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            if (!isFinishing()) {
                                                dialog.dismiss();
                                            }
                                        }
                                    }).create();
                            if (!isFinishing() && !dialog.isShowing()) {
                                dialog.show();
                            }

                        } else {
                            // Focus moves to the input before showKeyboard is called, and the
                            // emoji panel is closed at the same time.
                            commentEditText.setFocusable(true);
                            commentEditText.requestFocus();
                            showKeyboard(commentEditText);
                            hideFacePanel();

                            // replyToUid keeps the author's uid as a string until send; the roster
                            // lookup here only supplies the display name for the hint.
                            replyToUid = comment.getAuthor().getUidStr();
                            User user = app.getCoreClient().getRosterDao().findUser(Long.parseLong(replyToUid));
                            commentEditText.setHint("回复 "+User.getDisplayName(user));
                        }
                    }
                });

                // A reply row is built as a prefix, the replied user's display name and ": ",
                // followed by the content with faces replaced.
                if (comment.getReplyToUser() != null) {
                    final StoryUser user = comment.getReplyToUser();

                    SpannableStringBuilder builder = new SpannableStringBuilder("回复 " +
                            User.getDisplayName(user) + ": ");
                    CharSequence text = faceManager.replaceFaces(mContext, comment.getContent());
                    builder.append(text);

                    ClickableSpan clickableSpan = new ClickableSpan() {
                        @Override
                        public void updateDrawState(TextPaint ds) {
                            super.updateDrawState(ds);
                            ds.setColor(Color.WHITE);
                            ds.setUnderlineText(false);
                        }

                        @Override
                        public void onClick(View v) {

                            long uid = user.getUid();
                            // Only positive uids navigate; non-friends go to
                            // PhoneUserApplyInfoActivity here, not to the search-and-add page used
                            // for avatar taps.
                            if (uid > 0) {

                                final long MY_UID = app.getLoginUser().getUid();
                                int type = app.getCoreClient().getRosterStore().getRosterStatus(MY_UID, uid);

                                if (app.getLoginUser().getUid() == uid) {
                                    Intent intent = new Intent(SingleStoryDetailsActivity.this, PersonalInfoActivity.class);
                                    startActivity(intent);
                                } else {
                                    if (type == RosterPacket.ItemType.both.ordinal()) {
                                        Intent intent = new IntentHelper.IntentBuilder(SingleStoryDetailsActivity.this, FriendInfoActivity.class)
                                                .withFriendInfoId(uid).build();
                                        startActivity(intent);
                                    } else {
                                        Intent intent = new IntentHelper.IntentBuilder(SingleStoryDetailsActivity.this, PhoneUserApplyInfoActivity.class)
                                                .withFriendInfoId(uid).build();
                                        startActivity(intent);
                                    }
                                }
                            }
                        }
                    };

                    // The clickable and colored spans run from index 2 to 2 + name length + 2; for
                    // a 4-character name that is indexes 2 up to 8. LinkMovementMethod is what
                    // lets the ClickableSpan receive clicks.
                    int end = 2 + User.getDisplayName(user).length() +2;
                    builder.setSpan(clickableSpan, 2, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    builder.setSpan(new ForegroundColorSpan(Color.rgb(87, 107, 149)), 2,2 + User.getDisplayName(user).length() + 2,Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    holder.replyInfoView.setText(builder);
                    holder.replyInfoView.setMovementMethod(LinkMovementMethod.getInstance());
                } else {
                    // Rows without a reply target show only the content, with faces replaced.
                    holder.replyInfoView.setText(faceManager.replaceFaces(mContext, comment.getContent()));
                }
            }
            // The Comment, possibly null, is also stored on the row under
            // R.id.juweimi_circle_comment_user_id.
            view.setTag(R.id.juweimi_circle_comment_user_id, comment);
		}

		public CommentAdapter(Context context, Cursor cursor) {
			super(context, cursor);
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			// Inflates a row and caches its subviews in a holder set as the view's tag, which
			// bindView reads back.
			View view = LayoutInflater.from(SingleStoryDetailsActivity.this).inflate(R.layout.meet_moment_layout_comment_details_item, null);
            CommentViewHolder holder				= new CommentViewHolder();
            holder.avatarView = (ImageView) view.findViewById(R.id.juweimi_circle_feed_details_img);
            holder.nameView = (TextView) view.findViewById(R.id.juweimi_circle_feed_details_author_name);
            holder.timeView = (TextView)view.findViewById(R.id.juweimi_circle_feed_details_time);
            holder.contentLayout = (RelativeLayout) view.findViewById(R.id.juweimi_circle_feed_details_list);
            holder.replyInfoView = (TextView) view.findViewById(R.id.juweimi_circle_feed_reply_info);
            view.setTag(holder);
			return view;
		}
	}

	/**
	 * One holder type is shared by comment rows, emoji cells (faceView only) and viewer avatars
	 * (avatarView only).
	 */
	private static class CommentViewHolder {
		public ImageView avatarView;
		public TextView nameView;
		public TextView timeView;
        public ImageView faceView;
        public RelativeLayout contentLayout;
        private TextView replyInfoView;

	}

    /**
     * Fetches the current feed from the server and updates the stored counts. onResponse calls
     * reloadFeed, which reads the store rather than the response, so a null server result still
     * rebinds from the stored copy.
     */
    private class FeedFetchTask extends RequestDialogTask {

        public FeedFetchTask(Context context) {
            super(context);
        }

        @Override
        protected Response sendRequest(Request request) {
            FeedApi feedApi = new FeedApi(app);
            Feed feed = feedApi.getFeed(request.getStringParam("feed_id"));
            if (feed != null) {
                app.getStoryCore().getStoryFeedStore().updateFeedCount(feed);
            }
            return new Response.Builder().getResponse().addParam("feed", feed);
        }

        @Override
        protected void onPostExecute(Object object) {
            onResponse((Response) object);
        }

        @Override
        protected void onResponse(Response response) {
            super.onResponse(response);
            reloadFeed();
        }
    }

    /**
     * Asks the server only for viewers newer than the latest stored view time for this feed and
     * saves any returned list; reloadViews then rebuilds the like grid from the stored feed. The
     * response carries result true even when the call returned null.
     */
    private class ViewsFetchTask extends RequestDialogTask {
        @Override
        protected void onPostExecute(Object o) {
            onResponse((Response)o);
        }

        public ViewsFetchTask(Context context) {
            super(context);
        }

        @Override
        protected Response sendRequest(Request request) {
            ViewsApi viewsApi = new ViewsApi(app);
            long latestUpdatedAt = app.getStoryCore().getViewStore().getLatestViewCreatedAt(request.getStringParam("feed_id"));
            List<Views> views = viewsApi.listViews(request.getStringParam("feed_id"), latestUpdatedAt);
            if (views != null) {
                app.getStoryCore().getViewStore().saveViews(views);
            }
            return new Response.Builder().getResponse().addParam("result", true);
        }

        @Override
        protected void onResponse(Response response) {
            super.onResponse(response);
            reloadViews();
        }
    }

    /**
     * Fetches comments updated after the newest stored update time for this feed and upserts them
     * with the feed's local id and the login uid. onResponse does nothing more; the comment list
     * is refreshed only by the cursor loader.
     */
    private class CommentFetchTask extends RequestDialogTask {

        public CommentFetchTask(Context context) {
            super(context);
        }

        @Override
        protected void onPostExecute(Object o) {
            onResponse((Response)o);
        }

        @Override
        protected Response sendRequest(Request request) {
            CommentApi commentApi = new CommentApi(app);
            long latestUpdatedAt = app.getStoryCore().getCommentDao().getLatestUpdatedAtByTo(request.getStringParam("feed_id"));
            List<Comment> comments = commentApi.listComments(request.getStringParam("feed_id"), latestUpdatedAt);
            if (comments != null) {
                app.getStoryCore().getCommentDao().upsertComments(request.getLongParam("feed_local_id"), comments, request.getLongParam("my_uid"));
            }
            return new Response.Builder().getResponse().addParam("result", true);
        }

        @Override
        protected void onResponse(Response response) {
            super.onResponse(response);
        }
    }

	/**
	 * Serves the two fixed pages; instantiateView adds the page at index 0 of the container, and
	 * destroyItem removes the same page object by position.
	 */
	class DetailsPagerAdapter extends WidgetPagerAdapter {
		@Override
		public int getCount() {
			return pages.size();
		}

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public void destroyItem(ViewGroup container, int position,
                          Object object) {
            container.removeView(pages.get(position));
        }

        @Override
        public Object instantiateView(View container, int position) {
            ((ViewGroup) container).addView(pages.get(position), 0);
            return pages.get(position);
        }
    }

    /**
     * Holds its own list of viewers. replaceViews clears it and copies the given elements, so
     * later changes to the passed list do not reach the adapter until the next call; each cell
     * shows a viewer's avatar.
     */
    public class ViewsAdapter extends BaseAdapter {
        private List<Views> viewsList = new ArrayList<Views>();
        private Context context;

        public void replaceViews(List<Views> views) {
            viewsList.clear();
            viewsList.addAll(views);
        }

        public ViewsAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getCount() {
            return viewsList != null ? viewsList.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            // The like grid's click listener uses this to find the viewer at the tapped position.
            return viewsList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {

            CommentViewHolder holder;
            if (view == null) {
                holder = new CommentViewHolder();
                view	= LayoutInflater.from(SingleStoryDetailsActivity.this).inflate(R.layout.meet_moment_layout_details_praise_item, null);
                holder.avatarView = (ImageView) view.findViewById(R.id.juweimi_circle_details_praise_avater);
                view.setTag(holder);
            } else {
                holder = (CommentViewHolder)view.getTag();
            }

            Views views = viewsList.get(position);
            ImageDisplayHelper.displaySampledUserHeadRound(SingleStoryDetailsActivity.this, views.getAuthor().getAvatarUrl(app), holder.avatarView);
            return view;
        }
    }

    /**
     * Queries the comments of one local feed for the login user and keeps the cursor observed so
     * that a content change starts a new load.
     */
    private static class CommentCursorLoader extends AbstractCursorLoader {
        private long feedLocalId;
        private final ForceLoadContentObserver observer;

        /**
         * Comment loader ids are this base plus the feed's local id cast to int.
         */
        public static final int ID_BASE_COMMENT_CURSOR = -2012143070;

        public CommentCursorLoader(Context context, long feedLocalId) {
            super(context);
            this.feedLocalId = feedLocalId;
            this.observer = new ForceLoadContentObserver();
        }

        @Override
        public Cursor loadInBackground() {
            Cursor comments = null;
            // A local id of zero or less yields a null cursor, which handleLoadResult ignores.
            if (feedLocalId > 0) {
                final long MY_UID = app.getLoginUser().getUid();
                comments = app.getStoryCore().getCommentDao().queryCommentsByLocalTo(MY_UID, feedLocalId);

                if (comments != null) {
                    // getCount makes the cursor run its query now, inside loadInBackground. The
                    // ForceLoadContentObserver then turns a reported content change into a fresh
                    // load, so onLoadFinished runs again with a new cursor.
                    comments.getCount();
                    comments.registerContentObserver(observer);
                }
            }
            return comments;
        }
    }

}
