/*
 * Shows one story feed item as a two-page vertical pager: page 0 plays the photo or video under a
 * ring countdown, page 1 shows the author, a thumbnail, the viewers and the comments, with a
 * comment box and emoji panel. onCreateView reads the feed from the local store by its "feed_id"
 * argument and binds both pages. After that, the visibility hooks, the pager listeners, the
 * dialogs and the save tasks start and stop one shared 100 ms progress timer and pause or resume
 * one shared MediaPlayer, saving playPosition so playback continues where it stopped. When the
 * countdown runs out, or the user taps or deletes, the host activity is told through
 * DetailCloseListener. Views, comments and deletes are written to a sync DAO rather than sent from
 * here.
 */
package com.lorvofen.wemeet.story.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnVideoSizeChangedListener;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.CursorAdapter;
import android.text.Editable;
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
import android.view.TextureView.SurfaceTextureListener;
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
import com.lorvofen.wemeet.IntentHelper.IntentBuilder;
import com.lorvofen.wemeet.R;
import com.lorvofen.wemeet.RequestDialogTask;
import com.lorvofen.wemeet.base.scrawl.ScrawlPicActivity;
import com.lorvofen.wemeet.base.scrawl.ScrawlVideoActivity;
import com.lorvofen.wemeet.base.ui.account.FriendInfoActivity;
import com.lorvofen.wemeet.base.ui.account.PersonalInfoActivity;
import com.lorvofen.wemeet.base.ui.account.PhoneUserApplyInfoActivity;
import com.lorvofen.wemeet.base.ui.account.SearchFriendAddActivity;
import com.lorvofen.wemeet.base.widget.VerticalSlideViewPager;
import com.lorvofen.wemeet.base.widget.VerticalViewPager;
import com.lorvofen.wemeet.base.widget.WidgetPagerAdapter;
import com.lorvofen.wemeet.im.core.entity.account.Friend;
import com.lorvofen.wemeet.im.core.entity.account.User;
import com.lorvofen.wemeet.im.core.entity.chat.Face;
import com.lorvofen.wemeet.im.core.entity.net.Request;
import com.lorvofen.wemeet.im.core.entity.net.Response;
import com.lorvofen.wemeet.im.util.CommonUtils;
import com.lorvofen.wemeet.im.util.ImageDisplayHelper;
import com.lorvofen.wemeet.im.util.ImageUtils;
import com.lorvofen.wemeet.im.util.Logger;
import com.lorvofen.wemeet.im.util.PreferenceUtils;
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
import com.lorvofen.wemeet.utils.NetUtils;
import com.lorvofen.wemeet.widget.CachedToast;
import com.lorvofen.wemeet.widget.emoji.FaceManager;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class StoryDetailFragment extends LazyFragment implements LoaderManager.LoaderCallbacks {

    /**
     * Static, so every instance shares them; initImageOptions rebuilds both on each onCreateView.
     * photoOptions shows the full local file stretched to the view with no memory or disk cache,
     * while thumbOptions caches thumbnails in memory and on disk and shows placeholder drawables
     * while loading, on an empty URI and on failure.
     */
    private static DisplayImageOptions photoOptions;
    private static DisplayImageOptions thumbOptions;
    /**
     * Created without a Looper argument, so it is bound to the looper of the thread that
     * initializes this class. ProgressTimerTask posts each tick through it, so the ring updates
     * and the close logic run there and not on the Timer's own thread.
     */
    private static Handler mainHandler = new Handler();
    /**
     * With the 7 columns set in initFaceGrid, 21 faces fill three rows per emoji page;
     * FacePagerAdapter uses the same value to slice the face list.
     */
    protected final int facesPerPage = 21;
    /**
     * Tracks whether the emoji panel is open; only showFacePanel and hideFacePanel change it, and
     * the face button reads it to toggle.
     */
    protected boolean faceShown = false;
    private String feedId;
    private Feed feed;
    /**
     * A cancelled java.util.Timer cannot be scheduled again, so startProgressTimer always replaces
     * this with a new Timer and stopProgressTimer only cancels it.
     */
    private Timer progressTimer;
    private FeedLoadTask feedLoadTask;
    private ViewsLoadTask viewsLoadTask;
    private CommentLoadTask commentLoadTask;
    private GuideDialog guideDialog;
    private CommentAdapter commentAdapter;
    private PraiseAdapter viewsAdapter;
    private SaveVideoTask saveVideoTask;
    private SaveImageTask saveImageTask;
    /**
     * Remaining progress ticks at one tick per 100 ms. It is set once in onCreateView and
     * decremented by ProgressTimerTask, and it is not reset when the timer restarts, so a paused
     * story resumes with the ticks it had left.
     */
    private int countdown;
    /**
     * The roster status between the logged-in user and the feed author, read once in onCreateView.
     * Compared with ItemType.both, it decides whether the detail page is bound, whether the pager
     * can scroll, whether the comment count shows and whether tapping the view count opens the
     * details.
     */
    private int relationType;
    private boolean isRecommend;
    /**
     * Holds exactly two views in a fixed order, the photo page at index 0 and the detail page at
     * index 1. Every getCurrentItem() == 0 or position == 1 check in this class relies on that
     * order.
     */
    private List<View> pages;
    private View photoPage;
    private View detailPage;
    private VerticalSlideViewPager slideViewPager;
    private DetailPagerAdapter pagerAdapter;
    private ColorfulRingProgressView progressRing;

    @Override
    public void onLoadFinished(Loader loader, Object object) {
        // The loader callbacks are implemented with raw types, so the result arrives as Object and
        // is cast to Cursor before being handed to onCursorLoaded, which checks the loader id.
        onCursorLoaded(loader, (Cursor) object);
    }

    private ImageView photoView;
    private TextureView videoView;
    private MediaPlayer mediaPlayer;
    private ProgressBar photoProgress;
    private TextView viewsCountText;
    private TextView commentCountText;
    private ImageView upButton;
    private ImageView deleteButton;
    private ImageView saveButton;
    private RelativeLayout addFriendLayout;
    private CircularImage friendAvatar;
    private ImageView addButton;
    private ImageView addCompleteIcon;

    private TextView publishTime;
    private ImageView downButton;
    private ImageView faceButton;
    private ImageView sendButton;
    private EditText commentInput;
    private TextView ownDeleteView;
    private CircularImage authorAvatar;
    private TextView authorName;
    private ImageView upperTriangle;
    private RelativeLayout likeContainer;
    private CustomGridView likeGrid;
    private RelativeLayout commentContainer;
    private CustomListView commentList;
    private View dividerLine;
    private ImageView storyImage;
    protected View splitLine;
    protected GridView moreGrid;
    protected RelativeLayout facePanel;
    protected ViewPager faceViewPager;
    protected RadioGroup pageIndicator;
    protected FacePagerAdapter facePagerAdapter;
    protected ScrollView scrollView;
    protected FaceManager faceManager;
    /**
     * Arrives in seconds from the "total_time" argument and is multiplied by 10 in onCreateView,
     * after the first sector percent is drawn. From then on it is in the same tenth-second units
     * as countdown.
     */
    private float totalTime = 0;
    /**
     * Lets the progress timer start only on the second of two events, the first visibility and the
     * photo finishing loading, in whichever order they arrive. The first event sets the flag, and
     * the second starts the timer and clears it.
     */
    public boolean firstLoadSkipped = false;
    private int currentPage = 0;
    private float curTime = 0;
    /**
     * Set once the detail is closing, by a video tap, a confirmed delete or the countdown ending.
     * It stops onSurfaceTextureAvailable from building a new player for a view that is going away.
     */
    private boolean finishing = false;
    private Surface videoSurface;
    /**
     * The MediaPlayer position in milliseconds, saved at each pause. The resume paths seek to it
     * before start(), and it survives the player being released when the surface is destroyed.
     */
    private int playPosition = 0;
    /**
     * The uid string of the comment author being answered, or empty for a plain comment.
     * sendButton copies it into the new comment's reply_to, and several touch handlers reset it
     * together with the input hint.
     */
    private String replyTo = "";
    /**
     * Set when a video surface becomes available or on a video long press, and cleared only in
     * onUserInvisible. While it is true, onUserVisible restarts neither the timer nor the player.
     */
    private boolean videoActive = false;
    protected int mentionMode = 0;
    public DetailCloseListener closeListener;

    /**
     * Returns null when the path does not exist or decoding throws; BitmapFactory.decodeFile also
     * returns null for a file it cannot decode. SaveImageTask treats null as a failed save.
     */
    private Bitmap loadLocalBitmap(String localPath) {
        Bitmap bitmap = null;
        try {
            if (new File(localPath).exists()) {
                bitmap = BitmapFactory.decodeFile(localPath);
            }
        } catch (Exception ex) {
            bitmap = null;
        }
        return bitmap;
    }

    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        // The page saved in onSaveInstanceState is restored here, before onCreateView, which
        // passes currentPage to setCurrentItem without animation.
        if (savedInstance != null) {
            currentPage = savedInstance.getInt("current_position");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the pager's actual current item rather than the currentPage field, so the value is
        // right even if no page-selected callback has fired yet.
        outState.putInt("current_position", slideViewPager.getCurrentItem());
        super.onSaveInstanceState(outState);
    }

    private void initImageOptions() {
        // Must run before loadPhotoView and bindFeedDetails in onCreateView, because both pass
        // these static options to ImageLoader.
        photoOptions = new DisplayImageOptions.Builder().resetViewBeforeLoading(true)
                .cacheInMemory(false).imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
                .bitmapConfig(ImageUtils.toSafeConfig(Bitmap.Config.RGB_565)).cacheOnDisk(false).build();
        thumbOptions = new DisplayImageOptions.Builder().resetViewBeforeLoading(true)
                .cacheInMemory(true).showImageOnLoading(R.drawable.dark_default)
                .showImageForEmptyUri(R.drawable.dark_default).showImageOnFail(R.drawable.dark_default_loading_fail)
                .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
                .bitmapConfig(ImageUtils.toSafeConfig(Bitmap.Config.RGB_565)).cacheOnDisk(true).build();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        faceManager = FaceManager.getInstance();
        Bundle args = getArguments();
        // The arguments must carry "feed_id", int "total_time" and "cur_time", and "is_recommend".
        // The feed itself is looked up in the local store for the logged-in user, not fetched from
        // the network.
        feedId = args.getString("feed_id");
        totalTime = (float) args.getInt("total_time");
        curTime = (float) args.getInt("cur_time");
        isRecommend = args.getBoolean("is_recommend");
        feed = application.getStoryCore().getStoryFeedStore()
                .getFeedByIdForUser(application.getLoginUser().getUid(), feedId);
        // If the feed is not in the store, the activity is finished and a null view is returned,
        // so none of the binding below runs. The visibility hooks check feed for null before they
        // use it.
        if (feed == null) {
            getActivity().finish();
            return null;
        }
        pages = new ArrayList<View>();
        View container_view = inflater.inflate(R.layout.meet_mine_story_verical_item, null);
        slideViewPager = (VerticalSlideViewPager) container_view.findViewById(R.id.meet_story_detail_viewpager);
        //photo page
        photoPage = inflater.inflate(R.layout.meet_mystory_photo_detail, null);
        //detail page
        detailPage = inflater.inflate(R.layout.meet_mystory_details, null);
        // The insertion order fixes the page indices: photo page 0, detail page 1.
        pages.add(photoPage);
        pages.add(detailPage);
        pagerAdapter = new DetailPagerAdapter();
        slideViewPager.setAdapter(pagerAdapter);
        // currentPage is 0 on a fresh start, or the page restored in onCreate after recreation.
        slideViewPager.setCurrentItem(currentPage, false);
        //photo page bind
        progressRing = (ColorfulRingProgressView) photoPage.findViewById(R.id.crpv);
        photoView = (ImageView) photoPage.findViewById(R.id.meet_story_photo);
        videoView = (TextureView) photoPage.findViewById(R.id.meet_story_video);
        photoProgress = (ProgressBar) photoPage.findViewById(R.id.meet_story_photo_progressbar);
        viewsCountText = (TextView) photoPage.findViewById(R.id.meet_story_detail_views_count);
        commentCountText = (TextView) photoPage.findViewById(R.id.meet_story_detail_comment_count);
        upButton = (ImageView) photoPage.findViewById(R.id.meet_story_photo_up);
        deleteButton = (ImageView) photoPage.findViewById(R.id.meet_story_photo_delete);
        saveButton = (ImageView) photoPage.findViewById(R.id.meet_story_photo_save);
        addFriendLayout = (RelativeLayout) photoPage.findViewById(R.id.add_friend);
        friendAvatar = (CircularImage) photoPage.findViewById(R.id.user_avatar);
        addButton = (ImageView) photoPage.findViewById(R.id.add_button);
        addCompleteIcon = (ImageView) photoPage.findViewById(R.id.add_complete);


        //detail page bind
        publishTime = (TextView) detailPage.findViewById(R.id.juweimi_circle_details_time);
        ownDeleteView = (TextView) detailPage.findViewById(R.id.juweimi_circle_details_delete_own);
        authorAvatar = (CircularImage) detailPage.findViewById(R.id.juweimi_circle_details_avatar);
        storyImage = (ImageView) detailPage.findViewById(R.id.juweimi_circle_story_img);
        authorName = (TextView) detailPage.findViewById(R.id.juweimi_circle_details_name);
        likeGrid = (CustomGridView) detailPage.findViewById(R.id.juweimi_cricle_details_like_gridview);
        commentList = (CustomListView) detailPage.findViewById(R.id.juweimi_cricle_details_listview);
        downButton = (ImageView) detailPage.findViewById(R.id.meet_story_down);
        faceButton = (ImageView) detailPage.findViewById(R.id.wowo_imchat_face);
        sendButton = (ImageView) detailPage.findViewById(R.id.wowo_imchat_send);
        commentInput = (EditText) detailPage.findViewById(R.id.wowo_im_input);
        scrollView = (ScrollView) detailPage.findViewById(R.id.scroll);
        upperTriangle = (ImageView) detailPage.findViewById(R.id.juweimi_circle_homepage_upper_triangle);
        likeContainer = (RelativeLayout) detailPage.findViewById(R.id.juweimi_cricle_details_gridview_rel);
        commentContainer = (RelativeLayout) detailPage.findViewById(R.id.juweimi_cricle_details_listview_rel);
        dividerLine = (View) detailPage.findViewById(R.id.juweimi_circle_gridview_listview_line);
        // Must be read before bindActionCounts, which uses relationType to lock the pager and hide
        // the comment count for viewers who are not mutual friends.
        relationType = application.getCoreClient().getRosterStore()
                .getRosterStatus(application.getLoginUser().getUid(), feed.getAuthor().getUid());
        initImageOptions();
        bindActionCounts();
        // The full-size photo is only loaded from a non-empty local path; loadPhotoView itself
        // also returns without doing anything unless the media type is 0 (photo).
        if (feed.getMedia().getOriginalLocalUri() != null && !"".equals(feed.getMedia().getOriginalLocalUri())) {
            loadPhotoView();
        }
        // The detail page is filled only for a mutual friend or the author. Other viewers cannot
        // reach it, because bindActionCounts disables pager scrolling and hides the up button for
        // them.
        if (relationType == ItemType.both.ordinal() ||
                feed.getAuthor().getUid() == application.getLoginUser().getUid()) {
            bindFeedDetails();
        }
        // Creates the comment adapter with no cursor; rows appear only once the comment loader
        // started from the page-1 settle delivers a cursor to onCursorLoaded.
        bindCommentList();
        setupListeners();
        // Computed while both values are still in seconds: cur_time 3 of total_time 12 draws the
        // sector at 3 / 12 * 100 = 25%.
        progressRing.setSectorPercent(curTime * 1.0f / totalTime * 100);
        // Scaling both to tenths lets ProgressTimerTask add elapsed ticks straight to curTime; for
        // example, 3 s becomes 30 and 12 s becomes 120.
        curTime = 10 * curTime;
        totalTime = 10 * totalTime;
        // The inner ring starts full, and ProgressTimerTask recomputes it from countdown on every
        // tick.
        progressRing.setPercent(100f);
        // For example, a 5-second media item gives 50 ticks, which the 100 ms timer period uses up
        // in 5 seconds.
        countdown = feed.getMedia().getTimeLength() * 10; // 10次计数也就是一秒
        Logger.logInfoTag("StoryDetailFragment", "oncreate view" + feed.getMedia().getOriginalLocalUri()
                + feed.getMedia().getType() + "-----");
        return container_view;
    }

    /**
     * Shown instead of starting the video for viewers who have not yet seen the guide.
     * GuideDialog.dismiss starts the timer, shows the video and stores the "story_guide" flag, so
     * the guide is a one-time gate in front of playback.
     */
    private void showGuideDialog() {
        guideDialog = new GuideDialog(getActivity(),
                R.style.Dialog);
        LayoutInflater cameraInflater = (LayoutInflater) getActivity().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        View cameraViewLayout = cameraInflater.inflate(R.layout.meet_camera_guide_dialog, null);
        guideDialog.setContentView(cameraViewLayout);
        // show() is skipped on a finishing activity, which leaves the dialog built but never
        // displayed; the video then starts only if something else dismisses it.
        if (!getActivity().isFinishing()) {
            this.guideDialog.show();
        }
        guideDialog.setCancelable(true);
        ImageView recordBtn = (ImageView) cameraViewLayout.findViewById(R.id.camera_guide_two);
        recordBtn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                // Calls the overridden GuideDialog.dismiss, which is what actually starts
                // playback.
                if (guideDialog != null) {
                    guideDialog.dismiss();
                }
            }
        });

    }

    @Override
    public void onFirstVisible() {
        super.onFirstVisible();
        if (feed == null) {
            return;
        }
        // Refreshes the add/added icons from the roster, since the relation may have changed since
        // onCreateView.
        updateFollowButtons();
        ensureFeedLoaded();
        // The first time an unviewed story by someone else becomes visible, a local view record is
        // queued for sync. Its id is "local_view_" plus the app's running time, its status is 0,
        // and it points at the feed's server id.
        if (feed != null && feed.getViewed() == false) {
            Logger.logInfo("---> setUserVisibleHint -> feed:" + feed);
            if (feed.getAuthor().getUid() != application.getLoginUser().getUid()) {
                Views view = new Views();
                view.setAuthor(StoryUser.copy(application.getLoginUser()));
                view.setCreated_at(application.getRunningTime());
                view.setViewsId("local_view_" + String.valueOf(application.getRunningTime()));
                view.setViews_to(feed.getFeedId());
                view.setStatus(0);
                application.getStoryCore().getSyncDao().insertViewSync(application.getLoginUser().getUid(), view);
            }
        }
        // The same three-way test as the guide check below: the guide was already seen, the story
        // is the user's own, or it comes from recommendations. For a photo, the timer starts here
        // only if onLoadingComplete already set firstLoadSkipped; otherwise this call sets the
        // flag and the load callback starts the timer. For a video, VideoPrepareThread starts the
        // timer once the player is prepared.
        if (PreferenceUtils.getJuweimiFlag(getActivity(), "story_guide", false) ||
                feed.getAuthor().getUid() == application.getLoginUser().getUid() || isRecommend) {
            if (firstLoadSkipped) {
                startProgressTimer();
                Logger.logInfoTag("StoryDetailFragment", "startPageCountTask---------397");
                firstLoadSkipped = false;
            } else {
                firstLoadSkipped = true;
            }
        }
        Logger.logInfoTag("StoryDetailFragment", "---> CurrentItem::::" + feed.getMedia().getType() + "-----"
                + slideViewPager.getCurrentItem());
        // Video playback needs a non-empty local file path and media type 1; a photo was already
        // handled in onCreateView.
        if (feed.getMedia().getOriginalLocalUri() != null && !"".equals(feed.getMedia().getOriginalLocalUri())
                && feed.getMedia().getType() == 1) {
            // A viewer who has not seen the guide gets the dialog instead, and the video starts
            // only when it is dismissed.
            if (PreferenceUtils.getJuweimiFlag(getActivity(), "story_guide", false) ||
                    feed.getAuthor().getUid() == application.getLoginUser().getUid() || isRecommend) {
                Logger.logInfoTag("StoryDetailFragment", "FirstUserVisible-------" + slideViewPager.getCurrentItem());
                showVideoView();
            } else {
                showGuideDialog();
            }
        }

    }

    @Override
    public void onUserVisible() {
        super.onUserVisible();
        Logger.logInfoTag("StoryDetailFragment", "onUserVisible---------" + mediaPlayer);
        // Resumes only when a player already exists and the photo page is showing; a player on
        // page 1 stays paused until the pager returns to page 0.
        if (mediaPlayer != null && slideViewPager.getCurrentItem() == 0) {
            Logger.logInfoTag("StoryDetailFragment", "startPageCountTask---------417");
            // While videoActive is true, nothing restarts here; onUserInvisible clears it, so the
            // next visible call resumes normally.
            if (!videoActive) {
                startProgressTimer();
                try {
                    if (!mediaPlayer.isPlaying()) {
                        // Only a player paused past its start is restarted. One at position 0 is
                        // left for VideoPrepareThread, which starts playback itself after
                        // prepare().
                        if (playPosition > 0) {
                            Logger.logInfoTag("StoryDetailFragment", "startPageCountTask---------472");
                            videoView.setVisibility(View.VISIBLE);
                            Logger.logInfoTag("StoryDetailFragment", "startPageCountTask---------471---------" + playPosition);
                            mediaPlayer.seekTo(playPosition);
                            mediaPlayer.start();
                            Logger.logInfoTag("StoryDetailFragment", "startPageCountTask---------471");
                        }
                    }
                } catch (IllegalStateException e) {

                    e.printStackTrace();
                }
            }

        } else if (feed.getMedia().getType() == 0 && slideViewPager.getCurrentItem() == 0) {
            startProgressTimer();
            Logger.logInfoTag("StoryDetailFragment", "startPageCountTask---------431");
        }
        // Repeats the view-record step of onFirstVisible for later visible calls, with the same
        // condition that the feed is not yet marked viewed and is not the user's own.
        if (getUserVisibleHint()) {
            ensureFeedLoaded();
            if (feed != null && feed.getViewed() == false) {
                Logger.logInfo("---> setUserVisibleHint -> feed:" + feed);
                if (feed.getAuthor().getUid() != application.getLoginUser().getUid()) {
                    Views view = new Views();
                    view.setAuthor(StoryUser.copy(application.getLoginUser()));
                    view.setCreated_at(application.getRunningTime());
                    view.setViewsId("local_view_" + String.valueOf(application.getRunningTime()));
                    view.setViews_to(feed.getFeedId());
                    view.setStatus(0);
                    application.getStoryCore().getSyncDao().insertViewSync(application.getLoginUser().getUid(), view);
                }
            }

        }
    }

    @Override
    public void onUserInvisible() {
        // Cleared before the pause, so the next onUserVisible treats the player as resumable.
        videoActive = false;
        super.onUserInvisible();
        if (mediaPlayer != null) {
            try {
                if (mediaPlayer.isPlaying()) {
                    // The position is captured before pause() so the resume paths can seekTo it
                    // later, including after the surface has been recreated.
                    playPosition = mediaPlayer.getCurrentPosition();
                    mediaPlayer.pause();
                }
            } catch (IllegalStateException e) {

                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onFirstInvisible() {
        super.onFirstInvisible();
    }

    /**
     * Switches the photo page to video mode. No player exists until the TextureView reports a
     * surface, so playback is driven entirely by the listener installed in setupVideoSurface.
     */
    private void showVideoView() {
        photoProgress.setVisibility(View.GONE);
        photoView.setVisibility(View.GONE);
        videoView.setVisibility(View.VISIBLE);
        setupVideoSurface();
    }

    private void setupVideoSurface() {
        videoView.setSurfaceTextureListener(new SurfaceTextureListener() {

            public void onSurfaceTextureUpdated(SurfaceTexture surface) {
            }

            public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width,
                                                    int height) {

            }

            // The player cannot render without the surface, so it is stopped, reset, released and
            // dropped here. playPosition is kept so a later player can seek back to it. Returning
            // true lets the TextureView release the SurfaceTexture itself.
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                Logger.logInfoTag("StoryDetailFragment", "--onSurfaceTextureDestroyed--"
                        + mediaPlayer);
                videoSurface = null;
                if (mediaPlayer != null) {
                    try {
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

            // Each time a surface appears, unless the detail is finishing, the texture is wrapped
            // in a new Surface, any previous player is released, and VideoPrepareThread builds a
            // fresh player that replaces the mediaPlayer field.
            public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                videoActive = true;
                Logger.logInfoTag("StoryDetailFragment", "--onSurfaceTextureAvailable--"
                        + finishing + "-----" + width + "------" + height);
                if (!finishing) {
                    Logger.logInfoTag("StoryDetailFragment", "startPageCountTask---------onSurfaceTextureAvailable----" + playPosition);
                    videoSurface = new Surface(surface);
                    if (mediaPlayer != null) {
                        try {
                            mediaPlayer.stop();
                            mediaPlayer.reset();
                            mediaPlayer.release();
                        } catch (IllegalStateException e) {

                            e.printStackTrace();
                        }
                    }
                    VideoPrepareThread videoThread = new VideoPrepareThread();
                    videoThread.start();

                }

            }
        });
    }

    /**
     * Reloads from the store only when feed is null. A missing feed finishes the activity but
     * leaves feed null, so callers still check it.
     */
    private void ensureFeedLoaded() {
        if (feed == null) {
            Bundle args = getArguments();
            feedId = args.getString("feed_id");
            //perform db query
            feed = application.getStoryCore().getStoryFeedStore()
                    .getFeedByIdForUser(application.getLoginUser().getUid(), feedId);
            if (feed == null) {
                getActivity().finish();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Runs the invisible path only when this page is the visible one, so the video is paused
        // and its position saved.
        if (getUserVisibleHint()) {
            onUserInvisible();
        }
        if (feedLoadTask != null) {
            feedLoadTask.cancel(true);
        }
        stopProgressTimer();

    }

    @Override
    public void onDestroy() {

        // Drops the photo drawable so the page no longer holds the decoded bitmap after
        // destruction.
        super.onDestroy();
        if (photoView != null) {
            photoView.setImageDrawable(null);
        }

    }

    /**
     * moveToNext on a fresh cursor reads only the first row, so "has comments" here means the
     * first row decodes to a comment. An empty cursor leaves every view unchanged. For example, 0
     * views and one comment gives triangle visible, likes gone, comments visible and divider gone.
     * onCursorLoaded then overrides the comment container and divider from the row count.
     */
    public void updateSectionVisibility(Cursor cursor) {
        if (cursor.moveToNext()) {
            Comment comment = CommentDao.readComment(cursor);
            if (feed.getViewsCount() <= 0) {
                if (comment == null) {
                    upperTriangle.setVisibility(View.GONE);
                } else {
                    upperTriangle.setVisibility(View.VISIBLE);
                }
            } else {
                upperTriangle.setVisibility(View.VISIBLE);
            }
            if (feed.getViewsCount() <= 0) {
                likeContainer.setVisibility(View.GONE);
            } else {
                likeContainer.setVisibility(View.VISIBLE);
            }
            if (comment == null) {
                commentContainer.setVisibility(View.GONE);
            } else {
                commentContainer.setVisibility(View.VISIBLE);
            }
            if (feed.getViewsCount() <= 0) {
                dividerLine.setVisibility(View.GONE);
            } else {
                if (comment == null) {
                    dividerLine.setVisibility(View.GONE);
                } else {
                    dividerLine.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Called after FeedLoadTask has written fresh counts to the store; it re-reads the feed and
     * rebinds both the count badges and the detail header.
     */
    public void refreshFeed() {
        feed = application.getStoryCore().getStoryFeedStore()
                .getFeedByIdForUser(application.getLoginUser().getUid(), feedId);
        if (feed != null) {
            bindActionCounts();
            bindFeedDetails();
        }
    }

    /**
     * Called after ViewsLoadTask has saved new views; it re-reads the feed so bindViewsList sees
     * the stored list.
     */
    public void refreshViews() {
        feed = application.getStoryCore().getStoryFeedStore()
                .getFeedByIdForUser(application.getLoginUser().getUid(), feedId);
        if (feed != null) {
            bindViewsList();
        }
    }

    public void loadPhotoView() {
        if (feed != null && feed.getMedia().getType() == 0) {
            photoProgress.setVisibility(View.VISIBLE);
            photoView.setVisibility(View.VISIBLE);
            videoView.setVisibility(View.GONE);
            ImageLoader.getInstance().displayImage("file://" + feed.getMedia().getOriginalLocalUri(), photoView, photoOptions,
                    new ImageLoadingListener() {

                        @Override
                        public void onLoadingStarted(String s, View view) {
                            // Stopping here means no countdown ticks are spent while the image is
                            // still decoding.
                            stopProgressTimer();
                            Logger.logInfoTag("StoryDetailFragment", "onLoadingStarted");
                        }

                        @Override
                        public void onLoadingFailed(String s, View view, FailReason failReason) {
                            photoProgress.setVisibility(View.GONE);
                            // A failed load only shows a toast; firstLoadSkipped is not touched,
                            // so the timer does not start from this path.
                            CachedToast.showToastResId(getActivity(), R.string.meet_network_or_system_error, Toast.LENGTH_SHORT).show();

                        }

                        @Override
                        public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                            photoProgress.setVisibility(View.GONE);
                            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                                    RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                            layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
                            photoView.setLayoutParams(layoutParams);
                            // Whichever of this callback and onFirstVisible runs second starts the
                            // timer. For example, if the story becomes visible first, the flag is
                            // true here and the timer starts now.
                            if (firstLoadSkipped) {
                                startProgressTimer();
                                firstLoadSkipped = false;
                            } else {
                                firstLoadSkipped = true;
                            }
                        }

                        @Override
                        public void onLoadingCancelled(String s, View view) {
                            photoProgress.setVisibility(View.GONE);
                        }
                    });
        }
    }

    /**
     * For the author, the add-friend strip is hidden; otherwise it shows the follow state and the
     * author's avatar. Then the badges on the photo page are set from the feed's counts. For
     * viewers who are not mutual friends, the pager is locked and the photo and video views get
     * drag listeners, which replace vertical paging with a drag-down-to-close gesture.
     */
    public void bindActionCounts() {
        if (feed.getAuthor().getUid() == application.getLoginUser().getUid()) {
            hideAddFriend();
        } else {
            updateFollowButtons();
            ImageDisplayHelper.displayCameraAvatar(getActivity(), feed.getAuthor().getAvatarUrl(application),
                    friendAvatar);
        }
        if (feed != null) {

            if (relationType != ItemType.both.ordinal() && feed.getAuthor().getUid() != application.getLoginUser().getUid()) {
                slideViewPager.setCanScroll(false);
                upButton.setVisibility(View.GONE);
                if (photoView != null) {
                    photoView.setOnTouchListener(new View.OnTouchListener() {
                        // Each listener keeps its own gesture start time and raw Y position, taken
                        // on ACTION_DOWN.
                        private int startY;
                        private long startTime;

                        @Override
                        public boolean onTouch(View view, MotionEvent event) {

                            switch (event.getAction()) {
                                case MotionEvent.ACTION_DOWN:
                                    startTime = System.currentTimeMillis();
                                    startY = (int) event.getRawY();
                                    // Switching a playing video to looping at touch-down means it
                                    // wraps around instead of completing during the gesture. Any
                                    // exception here drops the player reference.
                                    if (mediaPlayer != null) {
                                        try {
                                            if (mediaPlayer.isPlaying()) {
                                                mediaPlayer.setLooping(true);
                                            }
                                        } catch (Exception e) {
                                            mediaPlayer = null;
                                            e.printStackTrace();
                                        }

                                    }
                                    break;
                                case MotionEvent.ACTION_UP:
                                    if ((System.currentTimeMillis() - startTime) < 200) {

                                    }
                                    break;
                                case MotionEvent.ACTION_MOVE:
                                    // The raw Y change since touch-down; positive is downward. For
                                    // example, down at 500 and move at 525 gives 25, which exceeds
                                    // 20 and finishes the activity with the push-to-bottom
                                    // animation.
                                    int distance = (int) event.getRawY() - startY;
                                    if (distance > 20) {

                                        getActivity().finish();
                                        getActivity().overridePendingTransition(0,
                                                R.anim.meet_story_push_to_buttom);
                                    }
                                    break;
                            }

                            // Returning false leaves the event unconsumed, so the view's click and
                            // long-click listeners set in setupListeners still fire.
                            return false;
                        }
                    });
                }
                if (videoView != null) {
                    videoView.setOnTouchListener(new View.OnTouchListener() {
                        private long startTime;
                        private int startY;

                        @Override
                        public boolean onTouch(View view, MotionEvent event) {
                            switch (event.getAction()) {
                                case MotionEvent.ACTION_DOWN:
                                    startTime = System.currentTimeMillis();
                                    startY = (int) event.getRawY();
                                    if (mediaPlayer != null) {
                                        try {
                                            if (mediaPlayer.isPlaying()) {
                                                mediaPlayer.setLooping(true);
                                            }
                                        } catch (Exception e) {
                                            mediaPlayer = null;
                                            e.printStackTrace();
                                        }

                                    }
                                    break;
                                case MotionEvent.ACTION_MOVE:
                                    int distance = (int) event.getRawY() - startY;
                                    if (distance > 20) {
                                        getActivity().finish();
                                        getActivity().overridePendingTransition(0,
                                                R.anim.meet_story_push_to_buttom);
                                    }
                                    break;
                                case MotionEvent.ACTION_UP:
                                    if ((System.currentTimeMillis() - startTime) < 200) {
                                        if (Math.abs((int) event.getRawY() - startY) < 20) {
                                        }
                                    }
                                    break;
                            }
                            return false;

                        }
                    });
                }
            }
            // The view count badge appears only for a positive count and shows the number as text.
            if (feed.getViewsCount() > 0) {
                viewsCountText.setVisibility(View.VISIBLE);
                viewsCountText.setText("" + feed.getViewsCount());
            } else {
                viewsCountText.setVisibility(View.GONE);
            }

            // && binds tighter than ||, so the badge hides when there are no comments, or when the
            // viewer is neither a mutual friend nor the author. For example, a mutual friend
            // viewing a feed with 3 comments sees "3".
            if (feed.getCommentCount() <= 0 || relationType != ItemType.both.ordinal() && feed.getAuthor().getUid() != application.getLoginUser().getUid()) {
                commentCountText.setVisibility(View.GONE);
            } else {
                commentCountText.setVisibility(View.VISIBLE);
                commentCountText.setText("" + feed.getCommentCount());
            }

            // Delete and save-to-gallery are offered only to the author of the story.
            if (application.getLoginUser().getUid() != feed.getAuthor().getUid()) {
                deleteButton.setVisibility(View.GONE);
                saveButton.setVisibility(View.GONE);
            } else {

                deleteButton.setVisibility(View.VISIBLE);
                saveButton.setVisibility(View.VISIBLE);
            }

        }
    }

    /**
     * Fills the detail header: the author's name comes from the roster entry, plus the avatar and
     * publish time. The thumbnail is requested at a size fitted into a square of 40% of the screen
     * width. The author also gets a delete link guarded by a confirmation dialog.
     */
    public void bindFeedDetails() {
        if (feed != null) {
            Friend friend = application.getCoreClient().getRosterDao()
                    .findFriend(application.getLoginUser().getUid(), feed.getAuthor().getUid());
            ImageDisplayHelper.displaySampledUserHeadRound(getActivity(), feed.getAuthor().getAvatarUrl(application),
                    authorAvatar);
            authorName.setText(User.getDisplayName(friend));
            publishTime.setText(TimeFormatter.formatChatTime(CommonUtils.formatDateTime(feed.getCreateAt())));
            if (feed.getMedia() != null) {
                // For example, a 1080 px wide screen gives a 432 x 432 container.
                int containerWidth = (int) (application.getScreenWidth() * 0.4);
                int containerHeight = (int) (application.getScreenWidth() * 0.4);
                // With a 432 px container, a 1000 x 2000 media item scales by 0.432 to 432 x 864;
                // 864 exceeds 648 (432 * 1.5), so the height becomes 432. A 300 x 400 item fits
                // unscaled and stays 300 x 400. Without known dimensions, the full container size
                // is requested.
                if (feed.getMedia().getWidth() > 0 && feed.getMedia().getHeight() > 0) {

                    //determine the display width and height
                    int displayWidth = feed.getMedia().getWidth() > containerWidth ? containerWidth :
                            feed.getMedia().getWidth();
                    float scale = feed.getMedia().getWidth() > containerWidth ? containerWidth * 1.0f /
                            feed.getMedia().getWidth() : 1.0f;
                    //cap images taller than 1.5x the container to the container height
                    int displayHeight = (int) (feed.getMedia().getHeight() * scale);
                    if (displayHeight > containerHeight * 1.5) {
                        displayHeight = containerHeight;
                    }
                    containerWidth = displayWidth;
                    containerHeight = displayHeight;

                }
                // A media type other than 0 or 1 leaves the URL empty, and thumbOptions then shows
                // its empty-URI placeholder.
                String urlThumb = "";
                if (feed.getMedia().getType() == 0) { //photo
                    urlThumb = MediaItem.getThumbImageUrl(feed.getMedia().getImageFkey(), containerWidth, containerHeight);
                } else if (feed.getMedia().getType() == 1) { //video
                    urlThumb = MediaItem.getVideoThumbImageUrl(feed.getMedia().getImageFkey(), containerWidth, containerHeight);
                }

                ImageLoader.getInstance().displayImage(urlThumb,
                        storyImage, thumbOptions);
            }

            if (feed.getAuthor().getUid() == application.getLoginUser().getUid()) {
                ownDeleteView.setVisibility(View.VISIBLE);
                ownDeleteView.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        hideKeyboard(v);
                        AlertDialog dialog = new AlertDialog.Builder(getActivity()).setTitle(getString(R.string.meet_dialog_affrim_operation))
                                .setMessage(getString(R.string.meet_moment_delete_feed))
                                .setPositiveButton(getString(R.string.meet_dialog_sure), new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {


                                        // The delete is queued as a sync record with both the
                                        // server id and the local id, and the activity closes at
                                        // once without waiting for it.
                                        application.getStoryCore().getSyncDao()
                                                .insertSyncRecord(application.getLoginUser().getUid(), feed.getFeedId(), feed.getLocalId());
                                        getActivity().finish();
                                    }
                                }).setNegativeButton(getString(R.string.meet_cancel), new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        if (!getActivity().isFinishing()) {
                                            dialog.dismiss();
                                        }
                                    }
                                }).create();

                        if (!getActivity().isFinishing() && !dialog.isShowing()) {
                            dialog.show();
                        }
                    }
                });
            } else {
                ownDeleteView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Builds a new adapter on each call, from the feed's current views list. The triangle shows
     * when there are any views or comments; the like grid shows only when there are views.
     */
    public void bindViewsList() {
        Logger.logInfo("-->setup views:" + feed.getViews());
        viewsAdapter = new PraiseAdapter(getActivity(), feed.getViews());
        likeGrid.setAdapter(viewsAdapter);
        //determine the visibility for upper layouts
        if (feed.getViewsCount() <= 0 && feed.getCommentCount() <= 0) {
            upperTriangle.setVisibility(View.GONE);
        } else {
            upperTriangle.setVisibility(View.VISIBLE);
        }
        if (feed.getViewsCount() <= 0) {
            likeContainer.setVisibility(View.GONE);
        } else {
            likeContainer.setVisibility(View.VISIBLE);
        }
    }

    public void bindCommentList() {
        // The adapter is created once and kept, because later cursors are swapped in with
        // changeCursor rather than by replacing the adapter.
        if (commentAdapter == null) {
            commentAdapter = new CommentAdapter(getActivity(), null);
            commentList.setAdapter(commentAdapter);

        }
    }

    public void startProgressTimer() {
        // Cancelling the old timer first prevents two timers from each decrementing countdown,
        // which would double the drain rate.
        if (progressTimer != null) {
            progressTimer.cancel();
        }
        progressTimer = new Timer();
        // The first tick runs at once and then every 100 ms, so each restart uses up one tick
        // straight away.
        progressTimer.schedule(new ProgressTimerTask(), 0, 100);
    }

    public void stopProgressTimer() {
        if (progressTimer != null) {
            progressTimer.cancel();
        }
    }

    /**
     * Pauses the video without saving its position and asks for confirmation. On confirm, the
     * delete is queued with the fragment's own feed field, the photo is cleared, the timer stops
     * and the host activity is told to close; finishing is set only when a listener was found. On
     * cancel, playback and the countdown resume.
     */
    public void confirmDeleteFeed(final Feed feed) {
        if (mediaPlayer != null) {
            try {
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.pause();
                }
            } catch (IllegalStateException e) {

                e.printStackTrace();
            }

        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.meet_dialog_affrim));
        builder.setPositiveButton(getString(R.string.meet_dialog_sure), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {


                application.getStoryCore().getSyncDao()
                        .insertSyncRecord(application.getLoginUser().getUid(), StoryDetailFragment.this.feed.getFeedId(),
                                StoryDetailFragment.this.feed.getLocalId());
                photoView.setImageDrawable(null);
                stopProgressTimer();
                // getActivity() is cast directly, so the host activity must implement
                // DetailCloseListener; the null check only covers a detached fragment.
                closeListener = (DetailCloseListener) getActivity();
                if (closeListener != null) {
                    closeListener.onDetailClosed();
                    finishing = true;
                }
            }
        });

        builder.setNegativeButton(getString(R.string.meet_cancel), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // pause() keeps the player's position, so start() continues from where it stopped
                // without a seek.
                if (!getActivity().isFinishing()) {
                    dialog.dismiss();
                    if (mediaPlayer != null) {
                        try {
                            if (!mediaPlayer.isPlaying()) {
                                mediaPlayer.start();
                            }
                        } catch (IllegalStateException e) {

                            e.printStackTrace();
                        }
                    }
                    startProgressTimer();
                }

            }
        });
        builder.setIcon(R.drawable.sb_message);
        builder.setMessage(getString(R.string.meet_story_details_delete_tip));
        builder.show();
    }

    public int getCurrentPage() {
        return currentPage;
    }

    private boolean isCommentValid() {
        boolean isValid = false;
        // The trimmed text must be non-empty, so input made only of whitespace is rejected with a
        // toast and nothing is queued.
        if (!commentInput.getText().toString().trim().equals("") && commentInput.getText().toString().trim().length() > 0) {
            isValid = true;
        } else {
            CachedToast.showToastText(getActivity(), getString(R.string.meet_moment_moment_not_empty), Toast.LENGTH_SHORT).show();
        }
        return isValid;
    }

    public void setupListeners() {
        addButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Only recommendation screens handle this button, and the host activity is then
                // cast to RecommendActivity. Playback and the countdown are paused only when the
                // network is available, and addFriend is called either way.
                if (isRecommend) {
                    if (NetUtils.isNetworkAvailable(getActivity())) {
                        stopProgressTimer();
                        if (mediaPlayer != null) {
                            playPosition = mediaPlayer.getCurrentPosition();
                            mediaPlayer.pause();
                        }
                    }
                    ((RecommendActivity) getActivity()).addFriend();
                }
            }
        });
        likeGrid.setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Opens the viewer's own profile page, a friend page for mutual friends, or the
                // search-and-add page for anyone else.
                Views views = (Views) viewsAdapter.getItem(position);
                int relationType = application.getCoreClient().getRosterStore()
                        .getRosterStatus(application.getLoginUser().getUid(), views.getAuthor().getUid());
                Intent intent = null;
                if (application.getLoginUser().getUid() == views.getAuthor().getUid()) {
                    intent = new Intent(getActivity(), PersonalInfoActivity.class);
                } else {
                    if (relationType == ItemType.both.ordinal()) {
                        intent = new IntentBuilder(getActivity(), FriendInfoActivity.class).
                                withFriendInfoId(views.getAuthor().getUid()).build();
                    } else {
                        intent = new IntentBuilder(getActivity(), SearchFriendAddActivity.class).
                                withFriendInfoId(views.getAuthor().getUid()).build();
                    }

                }
                startActivity(intent);

            }
        });
        authorAvatar.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = null;
                // Only two targets here: the user's own profile page, or the friend page for
                // anyone else, whatever the roster relation.
                if (application.getLoginUser().getUid() == feed.getAuthor().getUid()) {
                    intent = new Intent(getActivity(), PersonalInfoActivity.class);
                } else {
                    intent = new IntentBuilder(getActivity(), FriendInfoActivity.class).
                            withFriendInfoId(feed.getAuthor().getUid()).build();
                }
                startActivity(intent);
            }
        });
        slideViewPager.addOnPageChangeListener(new VerticalViewPager.PageChangeListener() {
            // position is the last page reported by onPageScrolled, and looping records whether a
            // drag on page 0 switched the player to looping. Both let onPageScrollStateChanged
            // tell a drag that springs back to page 0 from one that settles on page 1.
            private int position;
            private int state;
            private boolean looping = false;

            @Override
            public void onPageSelected(int position) {
                currentPage = position;
                if (mediaPlayer != null) {
                    // Leaving for the details pauses the video and saves its position; returning
                    // to page 0 restarts the countdown and seeks back. A photo story has no
                    // player, so this callback does nothing for it.
                    if (position == 1) {
                        stopProgressTimer();
                        try {
                            if (mediaPlayer.isPlaying()) {
                                playPosition = mediaPlayer.getCurrentPosition();
                                mediaPlayer.pause();
                            }
                        } catch (IllegalStateException e) {

                            e.printStackTrace();
                        }
                    }
                    if (position == 0) {
                        startProgressTimer();
                        try {
                            if (!mediaPlayer.isPlaying()) {


                                mediaPlayer.seekTo(playPosition);
                                mediaPlayer.start();

                            }
                        } catch (IllegalStateException e) {

                            e.printStackTrace();
                        }
                    }
                }

            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                this.position = position;
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                this.state = state;
                // On page 0, the first drag state turns on looping for a playing video and stops
                // the countdown. When the pager goes idle again, a paused video is resumed from
                // playPosition and the countdown restarts, so a drag that springs back continues
                // the story.
                if (position == 0) {
                    if (state == ViewPager.SCROLL_STATE_DRAGGING) {
                        if (!looping) {
                            if (mediaPlayer != null) {
                                try {
                                    if (mediaPlayer.isPlaying()) {
                                        mediaPlayer.setLooping(true);
                                    }
                                } catch (Exception e) {

                                    e.printStackTrace();
                                }

                            }
                            looping = true;
                        }

                        stopProgressTimer();

                    } else if (state == ViewPager.SCROLL_STATE_IDLE) {
                        if (looping) {
                            if (mediaPlayer != null) {
                                try {
                                    if (!mediaPlayer.isPlaying()) {
                                        mediaPlayer.seekTo(playPosition);
                                        mediaPlayer.start();
                                    }
                                } catch (IllegalStateException e) {

                                    e.printStackTrace();
                                }
                            }
                            Logger.logInfoTag("StoryDetailFragment", "startPageCountTask---------1586");
                            looping = false;
                        }
                        startProgressTimer();
                    }
                } else if (position == 1) {
                    // Each settle on page 1 restarts the three network refreshes for feed counts,
                    // views and comments, rebinds the views grid, and starts the comment loader.
                    if (state == ViewPager.SCROLL_STATE_IDLE) {
                        if (feedLoadTask != null) {
                            feedLoadTask.cancel(true);
                        }
                        feedLoadTask = new FeedLoadTask(getActivity());
                        feedLoadTask.execute(new Request().addParam("feed_id", feedId));

                        if (viewsLoadTask != null) {
                            viewsLoadTask.cancel(true);
                        }
                        viewsLoadTask = new ViewsLoadTask(getActivity());
                        viewsLoadTask.execute(new Request().addParam("feed_id", feedId));

                        if (commentLoadTask != null) {
                            commentLoadTask.cancel(true);
                        }
                        commentLoadTask = new CommentLoadTask(getActivity());
                        commentLoadTask.execute(new Request().addParam("feed_id", feedId)
                                .addParam("feed_local_id", feed.getLocalId())
                                .addParam("my_uid", application.getLoginUser().getUid()));
                        bindViewsList();
                        Bundle bundle = new Bundle();
                        bundle.putLong("feed_id", feed.getLocalId());
                        // The loader id is the constant plus the feed's local id cast to int; for
                        // example, local id 5 gives -2012143065. onCreateLoader and onCursorLoaded
                        // compute the same id, and initLoader reuses an existing loader with that
                        // id instead of creating another one.
                        getActivity().getSupportLoaderManager().initLoader(-2012143070 + (int) feed.getLocalId(),
                                bundle, StoryDetailFragment.this);

                    }
                }
                Logger.logInfo("---> state:" + state + ", position:" + playPosition);
            }
        });
        slideViewPager.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning false after hiding the keyboard leaves the touch to the pager, so
                // paging still works.
                hideKeyboard(v);

                return false;
            }
        });
        slideViewPager.setScrollListener(new VerticalViewPager.ScrollListener() {

            @Override
            public void onScrollFinished() {
                // Called by VerticalSlideViewPager when its own slide gesture completes; it closes
                // the whole activity rather than changing page.
                getActivity().finish();
                getActivity().overridePendingTransition(0, R.anim.meet_story_push_to_buttom);
            }

            @Override
            public void onScrollStarted() {
                // The countdown stops for the whole slide gesture. A playing video is switched to
                // looping so it does not end during the gesture, and a failure drops the player
                // reference.
                stopProgressTimer();
                if (mediaPlayer != null) {
                    try {
                        if (mediaPlayer.isPlaying()) {
                            mediaPlayer.setLooping(true);
                        }
                    } catch (Exception e) {

                        mediaPlayer = null;
                        e.printStackTrace();
                    }

                }
            }
        });
        scrollView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Any touch on the detail scroll area drops a pending reply target and restores
                // the default hint. The hideKeyboard(v) result is returned, and it decides whether
                // the touch is consumed.
                commentInput.setHint(getString(R.string.meet_moment_comment));
                replyTo = "";
                return hideKeyboard(v);
            }
        });
        sendButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {
                hideKeyboard(view);
                if (isCommentValid()) {
                    // The comment is first written locally as a sync record. Its id is
                    // "local_comment_" plus the running time, its status is 0 and its direction is
                    // 2, and it carries both the server feed id and the local feed id plus the
                    // reply target.
                    String feedContent = commentInput.getText().toString().trim();
                    String feed_id = feed.getFeedId();
                    long localId = feed.getLocalId();
                    String replyToId = replyTo;
                    StoryUser author = StoryUser.copy(application.getLoginUser());
                    Comment comment = new Comment();
                    comment.setAuthor(author);
                    comment.setStatus(0);
                    comment.setComment_to(feed_id);
                    comment.setCommentDirection(2);
                    comment.setCommentLocalTo(localId);
                    comment.setContent(feedContent);
                    comment.setCreated_at(application.getRunningTime());
                    comment.setId("local_comment_" + application.getRunningTime());
                    comment.setReply_to(replyToId);
                    boolean success = application.getStoryCore().getSyncDao()
                            .insertCommentSync(application.getLoginUser().getUid(), comment);
                    if (success) {
                        replyTo = "";
                        commentInput.setHint(getString(R.string.meet_moment_comment));
                        commentInput.setText("");
                        // Scrolls to the last row only when the list has at least one row; the new
                        // comment itself arrives through the cursor loader.
                        if (commentList.getCount() >= 1) {
                            commentList.smoothScrollToPosition(commentList.getCount() - 1);
                        }

                        if (faceShown) {
                            hideFacePanel();
                        }
                    } else {
                        CachedToast.showToastText(getActivity(), "评论失败,请重试", Toast.LENGTH_SHORT).show();
                    }

                }
            }
        });
        faceButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Inflates the emoji stub on first use, where the later calls find no stub and do
                // nothing, then toggles the panel; opening it also hides the soft keyboard.
                inflateFacePanel();
                if (faceShown) {
                    hideFacePanel();
                } else {
                    hideKeyboard(v);
                    showFacePanel();

                }
            }
        });
        commentInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping the input closes the emoji panel so the panel and the keyboard are not
                // both open.
                hideFacePanel();

            }
        });

        if (photoView != null) {
            photoView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // A tap on the photo closes the detail at once; unlike a video tap, it does
                    // not set finishing.
                    photoView.setImageDrawable(null);
                    stopProgressTimer();
                    closeListener = (DetailCloseListener) getActivity();
                    if (closeListener != null) {
                        closeListener.onDetailClosed();
                    }
                }
            });
            photoView.setOnLongClickListener(new View.OnLongClickListener() {

                @Override
                public boolean onLongClick(View v) {
                    // Only viewers who are not the author can long-press to open the scrawl editor
                    // with this media forwarded. Returning false leaves the long press unconsumed.
                    if (application.getLoginUser().getUid() != feed.getAuthor().getUid()) {
                        Intent intent = new IntentBuilder(application, ScrawlPicActivity.class)
                                .withForward(true).withTakePhotos(feed.getMedia()).withFeedId(feedId).build();
                        startActivity(intent);
                        getActivity().overridePendingTransition(R.anim.story_switch_anim, 0);
                    }
                    return false;
                }
            });
        }
        if (videoView != null) {
            videoView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The player is stopped, and finishing is set so a surface that becomes
                    // available during the close cannot start a new player.
                    if (mediaPlayer != null) {
                        mediaPlayer.stop();
                    }
                    finishing = true;
                    stopProgressTimer();
                    closeListener = (DetailCloseListener) getActivity();

                    if (closeListener != null) {
                        closeListener.onDetailClosed();
                    }

                }
            });
            videoView.setOnLongClickListener(new View.OnLongClickListener() {

                @Override
                public boolean onLongClick(View v) {

                    // Set before leaving for the scrawl editor, so onUserVisible does not restart
                    // the timer or video when this page becomes visible again.
                    videoActive = true;
                    if (application.getLoginUser().getUid() != feed.getAuthor().getUid()) {
                        Intent intent = new IntentBuilder(application, ScrawlVideoActivity.class)
                                .withForward(true).withTakePhotos(feed.getMedia()).withFeedId(feedId).build();
                        startActivity(intent);
                        getActivity().overridePendingTransition(R.anim.story_switch_anim, 0);

                    }
                    return false;
                }
            });
        }

        viewsCountText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Only mutual friends can open the details this way; for others, the pager was
                // locked in bindActionCounts.
                if (relationType == ItemType.both.ordinal()) {
                    if (mediaPlayer != null) {
                        try {
                            if (mediaPlayer.isPlaying()) {
                                playPosition = mediaPlayer.getCurrentPosition();
                                mediaPlayer.pause();
                            }
                        } catch (IllegalStateException e) {

                            e.printStackTrace();
                        }
                    }
                    stopProgressTimer();
                    slideViewPager.setCurrentItem(1, true);


                }
            }
        });
        commentCountText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The comment badge itself is hidden for viewers who are not friends, so this path
                // needs no relation check of its own.
                if (mediaPlayer != null) {
                    try {
                        if (mediaPlayer.isPlaying()) {
                            playPosition = mediaPlayer.getCurrentPosition();
                            mediaPlayer.pause();
                        }
                    } catch (IllegalStateException e) {

                        e.printStackTrace();
                    }
                }
                stopProgressTimer();
                slideViewPager.setCurrentItem(1, true);


            }
        });
        upButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                stopProgressTimer();
                if (mediaPlayer != null) {
                    try {
                        if (mediaPlayer.isPlaying()) {
                            playPosition = mediaPlayer.getCurrentPosition();
                            mediaPlayer.pause();
                        }
                    } catch (IllegalStateException e) {

                        e.printStackTrace();
                    }
                }
                slideViewPager.setCurrentItem(1, true);
            }
        });
        deleteButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mediaPlayer != null) {
                    try {
                        if (mediaPlayer.isPlaying()) {
                            mediaPlayer.pause();
                        }
                    } catch (IllegalStateException e) {

                        e.printStackTrace();
                    }

                }
                // confirmDeleteFeed pauses the video again without harm and shows the dialog; the
                // countdown is stopped only after the dialog has been requested.
                confirmDeleteFeed(feed);
                stopProgressTimer();
            }
        });

        saveButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Photos go through SaveImageTask and everything else through SaveVideoTask. Any
                // earlier save task is cancelled first, and each task's constructor stops the
                // countdown and shows its progress dialog.
                if (feed.getMedia().getType() == 0) {
                    if (saveImageTask != null) {
                        saveImageTask.cancel(true);
                    }
                    saveImageTask = new SaveImageTask(getActivity());
                    saveImageTask.execute(new Request().addParam("uid", application.getLoginUser().getUid())
                            .addParam("local_path", feed.getMedia().getOriginalLocalUri()));
                } else {
                    if (saveVideoTask != null) {
                        saveVideoTask.cancel(true);
                    }
                    saveVideoTask = new SaveVideoTask(getActivity());
                    saveVideoTask.execute(new Request().addParam("uid", application.getLoginUser().getUid())
                            .addParam("local_path", feed.getMedia().getOriginalLocalUri()));
                }

            }
        });
        downButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Returning to page 0 restarts the countdown here; for a video, onPageSelected
                // also seeks back and resumes playback.
                startProgressTimer();
                slideViewPager.setCurrentItem(0, true);

            }
        });
    }

    //implements loader interface
    @Override
    public Loader<Cursor> onCreateLoader(int loaderId, Bundle args) {
        // Only the per-feed comment loader id is recognised, and its feed local id comes from the
        // bundle built on the page-1 settle.
        if (loaderId == -2012143070 + (int) feed.getLocalId()) {
            return new CommentCursorLoader(getActivity(), args.getLong("feed_id"));
        }
        return null; // not expected loaderId
    }

    public void onCursorLoaded(Loader<Cursor> loader, Cursor cursor) {
        // Results for a loader id that does not match this feed are ignored, as are results that
        // arrive after feed became null.
        if (cursor != null && feed != null &&
                loader.getId() == -2012143070 + (int) feed.getLocalId()) {
            updateSectionVisibility(cursor);
            // These two lines run after updateSectionVisibility, so the row count decides the
            // comment container and divider, even when there are no views.
            if (cursor.getCount() <= 0) {
                commentContainer.setVisibility(View.GONE);
                dividerLine.setVisibility(View.GONE);
            } else {
                commentContainer.setVisibility(View.VISIBLE);
                dividerLine.setVisibility(View.VISIBLE);
            }
            // changeCursor closes the previous cursor and binds the new rows through
            // CommentAdapter.
            commentAdapter.changeCursor(cursor);
        }
    }

    @Override
    public void onLoaderReset(Loader loader) {


    }

    @Override
    protected boolean showKeyboard(View target) {

        // The keyboard is requested only for a view attached to a window, so a detached target is
        // ignored. The method always returns false.
        if (target != null && target.getWindowToken() != null) {
            InputMethodManager inputMgr = (InputMethodManager) getActivity()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);

            inputMgr.showSoftInput(target, InputMethodManager.SHOW_IMPLICIT);
        }
        return false;
    }

    protected void hideFacePanel() {
        faceShown = false;
        // The null checks let this run before the emoji stub has ever been inflated.
        if (splitLine != null) {
            splitLine.setVisibility(View.GONE);
        }
        if (facePanel != null) {
            facePanel.setVisibility(View.GONE);
        }
    }

    protected boolean hideKeyboard() {
        boolean result = false;
        // Uses the activity's decor view token, so it works whatever view has focus. As a side
        // effect it clears the input text and any reply target, and it returns whether the
        // keyboard was actually hidden.
        View dummy = getActivity().getWindow().peekDecorView();
        if (dummy != null && dummy.getWindowToken() != null) {
            InputMethodManager inputMgr = (InputMethodManager) getActivity()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            replyTo = "";
            commentInput.setHint(getString(R.string.meet_moment_comment));
            commentInput.setText("");
            result = inputMgr.hideSoftInputFromWindow(dummy.getWindowToken(),
                    InputMethodManager.RESULT_UNCHANGED_SHOWN);
        }
        return result;
    }

    protected void showFacePanel() {
        faceShown = true;
        if (splitLine != null) {
            splitLine.setVisibility(View.VISIBLE);
        }
        if (facePanel != null) {
            facePanel.setVisibility(View.VISIBLE);
        }
    }

    protected void inflateFacePanel() {
        // Once inflated, a ViewStub is replaced in the hierarchy, so this lookup returns null on
        // later calls and the panel is set up only once.
        ViewStub stub = (ViewStub) detailPage.findViewById(R.id.viewstub_more);
        if (stub != null) {
            stub.inflate();
            splitLine = detailPage.findViewById(R.id.wowo_split_line);
            moreGrid = (GridView) detailPage.findViewById(R.id.wowo_chat_more);
            facePanel = (RelativeLayout) detailPage.findViewById(R.id.wowo_chat_face);
            faceViewPager = (ViewPager) detailPage
                    .findViewById(R.id.wowo_chat_face_viewpager);
            pageIndicator = (RadioGroup) detailPage
                    .findViewById(R.id.wowo_chat_face_pageindicator);
            initFaceGrid();
        }
    }

    protected void initFaceGrid() {
        facePagerAdapter = new FacePagerAdapter();

        int faceCount = faceManager.getFaceCount();
        // Pages are the face count divided by 21, rounded up; for example, 50 faces give
        // ceil(2.38) = 3 pages, the last holding 8. Each grid stays empty until
        // FacePagerAdapter.instantiateItem gives it its slice.
        int pageCount = (int) Math.ceil(faceCount / (float) facesPerPage);
        for (int i = 0; i < pageCount; i++) {
            GridView gridView = new GridView(getActivity());
            gridView.setNumColumns(7);
            facePagerAdapter.addPage(gridView);
        }

        faceViewPager.setAdapter(facePagerAdapter);
        faceViewPager.setCurrentItem(0);
        // The indicator's radio buttons come from the layout; a missing child for a page is
        // skipped rather than created.
        RadioButton button = (RadioButton) pageIndicator
                .getChildAt(0);
        if (button != null) {
            button.setChecked(true);
        }

        faceViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            public void onPageSelected(int position) {
                RadioButton button = (RadioButton) pageIndicator
                        .getChildAt(position);
                if (button != null) {
                    button.setChecked(true);
                }

            }

            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    public void updateFollowButtons() {
        int relation = application.getCoreClient().getRosterStore()
                .getRosterStatus(application.getLoginUser().getUid(), feed.getAuthor().getUid());
        // A relation of both or from counts as already added, so the add button is swapped for the
        // completed icon.
        if (relation == ItemType.both.ordinal() || relation == ItemType.from.ordinal()) {
            addButton.setVisibility(View.GONE);
            addCompleteIcon.setVisibility(View.VISIBLE);
        } else {
            addButton.setVisibility(View.VISIBLE);
            addCompleteIcon.setVisibility(View.GONE);
        }
    }

    /**
     * Resumes the countdown and the video from the saved position. Unlike the other resume paths,
     * it does not catch IllegalStateException from the player.
     */
    public void resumeVideo() {
        startProgressTimer();
        if (mediaPlayer != null) {
            mediaPlayer.seekTo(playPosition);
            mediaPlayer.start();
        }
    }

    public void showAddComplete() {
        addButton.setVisibility(View.GONE);
        addCompleteIcon.setVisibility(View.VISIBLE);
    }

    private void hideAddFriend() {
        addFriendLayout.setVisibility(View.GONE);
    }

    public interface DetailCloseListener {
        public void onDetailClosed();
    }

    /**
     * Loads the comments of one feed by its local id for the logged-in user. A local id of zero or
     * less yields a null cursor. Calling getCount makes the cursor run its query inside
     * loadInBackground, and the registered ForceLoadContentObserver makes content changes trigger
     * a reload.
     */
    private static class CommentCursorLoader extends AbstractCursorLoader {
        private final ForceLoadContentObserver contentObserver;
        private long feedLocalId;

        public CommentCursorLoader(Context context, long feedLocalId) {
            super(context);
            this.feedLocalId = feedLocalId;
            contentObserver = new ForceLoadContentObserver();
        }

        @Override
        public Cursor loadInBackground() {
            Cursor cursor = null;
            if (feedLocalId <= 0) {
                cursor = null;
            } else {
                cursor = app.getStoryCore().getCommentDao().queryCommentsByLocalTo(app.getLoginUser().getUid(), feedLocalId);
                if (cursor != null) {
                    cursor.getCount();
                    cursor.registerContentObserver(contentObserver);
                }
            }
            return cursor;
        }
    }

    /**
     * dismiss is overridden so that every way of closing the guide starts the countdown, switches
     * to the video view and stores the "story_guide" flag. Dialog.cancel also ends in dismiss, so
     * cancelling behaves the same.
     */
    private class GuideDialog extends Dialog {

        public GuideDialog(Context context, int theme) {
            super(context, theme);
        }

        @Override
        public void dismiss() {
            startProgressTimer();
            showVideoView();
            PreferenceUtils.setJuweimiFlag(getActivity(), "story_guide", true);
            super.dismiss();
        }


    }

    private class FeedLoadTask extends RequestDialogTask {

        public FeedLoadTask(Context context) {
            super(context);
        }

        @Override
        protected Response sendRequest(Request request) {
            // Fetches the feed by its server id and stores only its counts. The UI is refreshed in
            // onResponse through refreshFeed, which re-reads the store rather than using the
            // returned feed.
            FeedApi feedApi = new FeedApi(application);
            Feed feed = feedApi.getFeed(request.getStringParam("feed_id"));
            if (feed != null) {
                application.getStoryCore().getStoryFeedStore().updateFeedCount(feed);
            }
            return new Response.Builder().getResponse().addParam("feed", feed);
        }

        @Override
        protected void onResponse(Response response) {
            super.onResponse(response);
            refreshFeed();

        }

        @Override
        protected void onPostExecute(Object response) {
            // The result arrives as Object and is cast to Response and routed to onResponse, which
            // the other tasks in this class also do.
            onResponse((Response) response);
        }
    }

    private class CommentLoadTask extends RequestDialogTask {

        public CommentLoadTask(Context context) {
            super(context);
        }

        @Override
        protected Response sendRequest(Request request) {
            CommentApi commentApi = new CommentApi(application);
            // Asks the server only for comments newer than the latest stored updated time for this
            // feed, then upserts them under the feed's local id. The loader's cursor is the UI's
            // only source for the comments.
            long latestupdateAt = application.getStoryCore().getCommentDao()
                    .getLatestUpdatedAtByTo(request.getStringParam("feed_id"));
            List<Comment> comments = commentApi.listComments(request.getStringParam("feed_id"), latestupdateAt);
            if (comments != null) {
                application.getStoryCore().getCommentDao().upsertComments(request.getLongParam("feed_local_id")
                        , comments, request.getLongParam("my_uid"));
            }
            return new Response.Builder().getResponse().addParam("result", true);

        }

        @Override
        protected void onResponse(Response response) {
            super.onResponse(response);

        }

        @Override
        protected void onPostExecute(Object response) {
            onResponse((Response) response);
        }
    }

    private class ViewsLoadTask extends RequestDialogTask {

        public ViewsLoadTask(Context context) {
            super(context);
        }

        @Override
        protected Response sendRequest(Request request) {
            ViewsApi viewsApi = new ViewsApi(application);
            // Fetches only views created after the newest stored view for this feed, saves them,
            // and onResponse then rebinds the viewers grid from the store.
            long latestViewTime = application.getStoryCore().getViewStore()
                    .getLatestViewCreatedAt(request.getStringParam("feed_id"));
            List<Views> views = viewsApi.listViews(request.getStringParam("feed_id"), latestViewTime);
            if (views != null) {
                application.getStoryCore().getViewStore().saveViews(views);
            }
            return new Response.Builder().getResponse().addParam("result", true);
        }

        @Override
        protected void onResponse(Response response) {
            super.onResponse(response);
            refreshViews();

        }

        @Override
        protected void onPostExecute(Object response) {
            onResponse((Response) response);
        }
    }

    /**
     * One holder type serves comment rows, emoji cells and viewer avatars, and each adapter fills
     * only the fields it uses.
     */
    private static class ViewHolder {
        public ImageView avatarView;
        public TextView nameView;
        public TextView timeView;
        public ImageView faceImage;
        public RelativeLayout contentLayout;
        private TextView contentText;
    }

    public class CommentAdapter extends CursorAdapter {

        public CommentAdapter(Context context, Cursor c) {
            super(context, c);
        }


        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            // The holder was attached in newView, so a row handed to bindView always has one.
            ViewHolder viewHolder = (ViewHolder) view.getTag();
            final Comment comment = CommentDao.readComment(cursor);
            if (comment != null) {
                // A comment without an author gets an empty avatar URL, which leaves the display
                // to ImageDisplayHelper.
                String avatarUrl = comment.getAuthor() != null ? comment.getAuthor().getAvatarUrl(application) : "";
                ImageDisplayHelper.displayUserHead(getActivity(), avatarUrl, viewHolder.avatarView);
                viewHolder.nameView.setText(User.getDisplayName(comment.getAuthor()));
                // The time text is set only for a positive creation time; otherwise the view's
                // text is left as it was.
                if (comment.getCreatedAt() > 0) {

                    viewHolder.timeView.setText(TimeFormatter.formatChatTime(CommonUtils.formatDateTime(comment.getCreatedAt())));
                }

                viewHolder.avatarView.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Intent intent = null;
                        int relationType = application.getCoreClient().getRosterStore()
                                .getRosterStatus(application.getLoginUser().getUid(), comment.getAuthor().getUid());
                        if (application.getLoginUser().getUid() == comment.getAuthor().getUid()) {
                            intent = new Intent(getActivity(), PersonalInfoActivity.class);
                        } else {
                            if (relationType == ItemType.both.ordinal()) {
                                intent = new IntentBuilder(getActivity(), FriendInfoActivity.class).
                                        withFriendInfoId(comment.getAuthor().getUid()).build();
                            } else {
                                intent = new IntentBuilder(getActivity(), SearchFriendAddActivity.class).
                                        withFriendInfoId(comment.getAuthor().getUid()).build();
                            }

                        }
                        startActivity(intent);
                    }
                });
                // Tapping your own comment asks to delete it, and on confirm markSyncCompleted is
                // called with the comment's local id. Tapping someone else's comment focuses the
                // input, opens the keyboard and sets replyTo to the author's uid, with the hint
                // naming that user from the roster.
                viewHolder.contentLayout.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        hideKeyboard(v);
                        if (application.getLoginUser().getUid() == comment.getAuthor().getUid()) {
                            hideKeyboard();
                            AlertDialog dialog = new AlertDialog.Builder(getActivity()).setTitle(getString(R.string.meet_dialog_affrim_operation))
                                    .setMessage(getString(R.string.meet_moment_delete_comment))
                                    .setPositiveButton(getString(R.string.meet_dialog_sure), new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            long localId = comment.getLocalId();
                                            application.getStoryCore().getSyncDao()
                                                    .markSyncCompleted(application.getLoginUser().getUid(), localId);
                                        }
                                    }).setNegativeButton(getString(R.string.meet_cancel), new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            if (!getActivity().isFinishing()) {
                                                dialog.dismiss();
                                            }

                                        }
                                    }).create();
                            if (!getActivity().isFinishing() && !dialog.isShowing()) {
                                dialog.show();
                            }

                        } else {
                            commentInput.setFocusable(true);
                            commentInput.requestFocus();
                            showKeyboard(commentInput);
                            hideFacePanel();
                            replyTo = comment.getAuthor().getUidStr();
                            // replyTo holds the uid as a string, so it is parsed back to a long
                            // for the roster lookup.
                            User user = application.getCoreClient().getRosterDao().findUser(Long.parseLong(replyTo));
                            commentInput.setHint("回复 " +User.getDisplayName(user));
                        }
                    }
                });

                // A comment without a reply target shows its content with face codes replaced by
                // images; otherwise a reply prefix naming the target user comes first.
                if (comment.getReplyToUser() == null) {
                    viewHolder.contentText.setText(faceManager.replaceFaces(mContext, comment.getContent()));
                } else {

                    final StoryUser replyToUser = comment.getReplyToUser();
                    SpannableStringBuilder ssb = new SpannableStringBuilder(
                            "回复 " + User.getDisplayName(replyToUser) + ": ");
                    ssb.append(faceManager.replaceFaces(mContext, comment.getContent()));
                    ssb.setSpan(new ClickableSpan() {

                        @Override
                        public void onClick(View widget) {
                            // A reply target with a uid of zero or less does nothing when tapped.
                            // Non-friends open the apply-info page here, not the search-and-add
                            // page used by the avatar tap.
                            long userId = replyToUser.getUid();
                            if (userId > 0) {
                                Intent intent = null;
                                int relationType = application.getCoreClient().getRosterStore()
                                        .getRosterStatus(application.getLoginUser().getUid(), userId);
                                if (application.getLoginUser().getUid() == userId) {
                                    intent = new Intent(getActivity(), PersonalInfoActivity.class);
                                    startActivity(intent);
                                } else if (relationType == ItemType.both.ordinal()) {
                                    intent = new IntentBuilder(getActivity(), FriendInfoActivity.class).
                                            withFriendInfoId(userId).build();
                                    startActivity(intent);
                                } else {
                                    intent = new IntentBuilder(getActivity(), PhoneUserApplyInfoActivity.class).
                                            withFriendInfoId(userId).build();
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
                    }, 2, 4 + User.getDisplayName(replyToUser).length(), 0x21);
                    ssb.setSpan(new ForegroundColorSpan(Color.rgb(50, 87, 34)), 2, 4 + User.getDisplayName(replyToUser).length(), 0x21);

                    viewHolder.contentText.setText(ssb);
                    // A ClickableSpan receives taps only when the TextView uses a link movement
                    // method.
                    viewHolder.contentText.setMovementMethod(LinkMovementMethod
                            .getInstance());

                }
            }
            // The comment is also stored on the row under its own tag key, separate from the
            // holder set in newView.
            view.setTag(R.id.juweimi_circle_comment_user_id, comment);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            LayoutInflater inflater = LayoutInflater.from(getActivity());
            View view = inflater.inflate(R.layout.meet_moment_layout_comment_details_item, null);
            ViewHolder holder = new ViewHolder();
            holder.avatarView = (ImageView) view.findViewById(R.id.juweimi_circle_feed_details_img);
            holder.nameView = (TextView) view.findViewById(R.id.juweimi_circle_feed_details_author_name);
            holder.timeView = (TextView) view.findViewById(R.id.juweimi_circle_feed_details_time);
            holder.contentLayout = (RelativeLayout) view.findViewById(R.id.juweimi_circle_feed_details_list);
            holder.contentText = (TextView) view.findViewById(R.id.juweimi_circle_feed_reply_info);
            view.setTag(holder);
            return view;

        }

    }

    public class VideoPrepareThread extends Thread {


        /**
         * Runs prepare() off the main thread for the local video file, on the surface from
         * onSurfaceTextureAvailable, with looping off. After prepare(), and only while page 0 is
         * showing, it starts the countdown, seeks to any saved position and starts playback. Every
         * exception is only printed.
         */
        public void run() {

            try {

                mediaPlayer = new MediaPlayer();
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                mediaPlayer.setDataSource(feed.getMedia().getOriginalLocalUri());
                mediaPlayer.setSurface(videoSurface);
                mediaPlayer.setLooping(false);
                mediaPlayer.setOnVideoSizeChangedListener(new OnVideoSizeChangedListener() {

                    @Override
                    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
                        int vWidth = mediaPlayer.getVideoWidth();
                        int vHeight = mediaPlayer.getVideoHeight();
                        // A size callback with any zero dimension is ignored.
                        if (vWidth == 0 || vHeight == 0 || width == 0 || height == 0) {
                            return;
                        }
                        DisplayMetrics metrics = new DisplayMetrics();
                        getActivity().getWindowManager().getDefaultDisplay()
                                .getMetrics(metrics);
                        int sWidth = metrics.widthPixels;
                        int sHeight = metrics.heightPixels;
                        // All values are int, so each ratio is truncated: a 1280 x 720 video gives
                        // 1 and a 1080 x 1920 screen gives 0, so the first branch runs.
                        boolean isPortrait = vWidth / vHeight > sWidth / sHeight;

                        if (isPortrait) {
                            // For that case: 1080 * 720 / 1280 = 607, so the top and bottom
                            // margins are (1920 - 607) / 2 = 656, which centres the video
                            // vertically.
                            int videoLandscapeWidth = sWidth * height / width;
                            int margin = (sHeight - videoLandscapeWidth) / 2;
                            RelativeLayout.LayoutParams para = new RelativeLayout.LayoutParams(
                                    RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                            para.setMargins(0, margin, 0, margin);
                            videoView.setLayoutParams(para);
                        } else {
                            // For example, a 720 x 1280 video on a 1080 x 1920 screen: 1920 * 720
                            // / 1280 = 1080, so the side margins are (1080 - 1080) / 2 = 0 and the
                            // video fills the width.
                            int videoPortraitHeight = sHeight * width / height;
                            int margin = (sWidth - videoPortraitHeight) / 2;
                            RelativeLayout.LayoutParams para = new RelativeLayout.LayoutParams(
                                    RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                            para.setMargins(margin, 0, margin, 0);
                            videoView.setLayoutParams(para);
                        }
                    }
                });
                mediaPlayer.prepare();

                Logger.logInfoTag("StoryDetailFragment", "startPageCountTask---------588---------" + playPosition);


                if (slideViewPager.getCurrentItem() == 0) {
                    startProgressTimer();
                    Logger.logInfoTag("StoryDetailFragment", "startPageCountTask---------530");
                }
                if (slideViewPager.getCurrentItem() == 0) {
                    // A player rebuilt after the surface was destroyed continues from the saved
                    // position instead of restarting.
                    if (playPosition > 0) {
                        mediaPlayer.seekTo(playPosition);
                    }
                    mediaPlayer.start();
                    Logger.logInfoTag("StoryDetailFragment", "i started---------------------");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private class ProgressTimerTask extends TimerTask {
        @Override
        public void run() {
            // The work is posted to mainHandler so the ring drawing, the feed reads and the close
            // callback run on the handler's thread and not on the Timer thread.
            mainHandler.post(new Runnable() {

                @Override
                public void run() {
                    countdown = countdown - 1;
                    if (countdown >= 0) {
                        // For a 5-second item (50 ticks) with 20 ticks left, the ring shows 100 -
                        // 20 / 50 * 100 = 60%; clamping keeps it within 0 to 100.
                        float percent = Math.min(100f, Math.max(0, 100f - countdown / ((float) (feed.getMedia().getTimeLength() * 10)) * 100));//%的进度
                        progressRing.setPercent(percent);
                        // Elapsed ticks are added to curTime, the starting offset in tenths. For
                        // example, curTime 30 with 30 ticks elapsed gives 60, and a totalTime of
                        // 120 then draws the sector at 50%.
                        float time = curTime + ((float) (feed.getMedia().getTimeLength() * 10) - countdown);
                        float sectorPercent = time * 1.0f / totalTime * 100;
                        progressRing.setSectorPercent(sectorPercent);//表示百分比度数
                    }

                    // At zero, both blocks run on the same tick, so the ring reaches 100% before
                    // the detail closes. Cancelling progressTimer stops further ticks, and
                    // finishing is set only when a listener was found.
                    if (countdown <= 0) {
                        progressTimer.cancel();
                        closeListener = (DetailCloseListener) getActivity();
                        if (closeListener != null) {
                            photoView.setImageDrawable(null);
                            closeListener.onDetailClosed();
                            finishing = true;
                        }
                    }
                }
            });

        }
    }

    private class SaveVideoTask extends RequestDialogTask {

        public SaveVideoTask(Context context) {
            super(context);
            // Work starts in the constructor: the progress dialog shows, the countdown stops and a
            // playing video pauses before the copy begins.
            setShowOnStart(true);
            showDialogWithMessage(getString(R.string.meet_story_save_vloading));
            stopProgressTimer();
            if (mediaPlayer != null) {
                try {
                    if (mediaPlayer.isPlaying()) {
                        mediaPlayer.pause();
                    }
                } catch (IllegalStateException e) {

                    e.printStackTrace();
                }

            }
        }

        @Override
        protected Response sendRequest(Request request) {
            long uid = request.getLongParam("uid");
            String localPath = request.getStringParam("local_path");
            File originalFile = new File(localPath);
            // The copy goes to the user's story video directory under a name made from the current
            // milliseconds; a file that already exists with that name is deleted first.
            File destFile = new File(FileUtils.getStoryVideosDir(uid), "story_" + System.currentTimeMillis() + ".mp4");
            if (destFile.exists()) {
                destFile.delete();
            }
            FileInputStream in;
            boolean isSave = false;
            try {
                in = new FileInputStream(originalFile);
                FileOutputStream out = new FileOutputStream(destFile);
                byte[] buffer = new byte[1024];

                int readLen = 0;

                // Copies the raw bytes in 1 KB chunks, so the saved video is identical to the
                // local original.
                while ((readLen = in.read(buffer)) != -1) {
                    out.write(buffer, 0, readLen);
                }
                isSave = true;
                out.flush();
                out.close();
                in.close();
            } catch (FileNotFoundException e) {

                e.printStackTrace();
            } catch (IOException e) {

                e.printStackTrace();
            }
            // The destination file is returned even when the copy failed, so onResponse can read
            // it from a single response shape.
            return new Response.Builder().getResponse().addParam("isSave", isSave).addParam("file", destFile);
        }

        @Override
        protected void onResponse(Response response) {
            super.onResponse(response);
            boolean isSave = response.getBooleanParam("isSave");
            File file = (File) response.getObjectParam("file");
            if (isSave) {
                CachedToast.showToastText(getActivity(), getString(R.string.meet_story_video_save_successful),
                        Toast.LENGTH_SHORT).show();
                // The media scanner broadcast asks the system to index the new file so it shows up
                // in gallery apps.
                Intent localIntent = new Intent(
                        "android.intent.action.MEDIA_SCANNER_SCAN_FILE");
                localIntent.setData(Uri.fromFile(file));
                getActivity().sendBroadcast(localIntent);
                // Both outcomes restart the countdown and the paused video; only the toast
                // differs.
                startProgressTimer();
                if (mediaPlayer != null) {
                    try {
                        if (!mediaPlayer.isPlaying()) {
                            mediaPlayer.start();
                        }
                    } catch (IllegalStateException e) {

                        e.printStackTrace();
                    }
                }
            } else {
                startProgressTimer();
                if (mediaPlayer != null) {
                    try {
                        if (!mediaPlayer.isPlaying()) {
                            mediaPlayer.start();
                        }
                    } catch (IllegalStateException e) {

                        e.printStackTrace();
                    }
                }
                CachedToast.showToastText(getActivity(), getString(R.string.meet_story_video_save_fail),
                        Toast.LENGTH_SHORT).show();

            }

        }

        @Override
        protected void onPostExecute(Object response) {
            onResponse((Response) response);
        }
    }

    private class SaveImageTask extends RequestDialogTask {

        public SaveImageTask(Context context) {
            super(context);
            setShowOnStart(true);
            showDialogWithMessage(getString(R.string.meet_story_save_floading));
            stopProgressTimer();
        }

        @Override
        protected Response sendRequest(Request request) {
            long uid = request.getLongParam("uid");
            String localPath = request.getStringParam("local_path");
            // The local file is decoded and then re-encoded as PNG, so the saved copy is a new
            // file, not a byte copy. A missing or undecodable source leaves isSave false. PNG is
            // lossless, so the quality value of 90 has no effect.
            Bitmap bitmap = loadLocalBitmap(localPath);
            File file = new File(FileUtils.getStoryPhotosDir(uid), "story_" + System.currentTimeMillis() + ".png");
            if (file.exists()) {
                file.delete();
            }
            FileOutputStream out;
            boolean isSave = false;
            try {
                if (bitmap != null) {
                    out = new FileOutputStream(file);
                    bitmap.compress(Bitmap.CompressFormat.PNG, 90, out);
                    isSave = true;
                    out.flush();
                    out.close();
                }
            } catch (FileNotFoundException e) {

                e.printStackTrace();
            } catch (IOException e) {

                e.printStackTrace();
            }
            return new Response.Builder().getResponse().addParam("isSave", isSave).addParam("file", file);
        }

        @Override
        protected void onResponse(Response response) {
            super.onResponse(response);
            boolean isSave = response.getBooleanParam("isSave");
            File file = (File) response.getObjectParam("file");
            if (isSave) {
                CachedToast.showToastText(getActivity(), getString(R.string.meet_story_save_successful),
                        Toast.LENGTH_SHORT).show();
                Intent localIntent = new Intent(
                        "android.intent.action.MEDIA_SCANNER_SCAN_FILE");
                localIntent.setData(Uri.fromFile(file));
                getActivity().sendBroadcast(localIntent);
            } else {
                CachedToast.showToastText(getActivity(), getString(R.string.meet_story_save_fail),
                        Toast.LENGTH_SHORT).show();

            }
            // The countdown restarts whatever the outcome; the player is not touched, because this
            // task never paused it.
            startProgressTimer();
        }

        @Override
        protected void onPostExecute(Object response) {
            onResponse((Response) response);
        }
    }

    protected class FaceAdapter extends BaseAdapter {
        private Context context;
        private List<Face> faces;

        public FaceAdapter(Context context, List<Face> faces) {
            this.context = context;
            this.faces = faces;
        }

        public int getCount() {
            // A null face list counts as empty.
            return faces != null ? faces.size() : 0;
        }

        public Face getFace(int position) {
            return faces.get(position);
        }

        public Object getItem(int position) {
            return getFace(position);
        }

        public long getItemId(int position) {
            return 0L;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;

            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = LayoutInflater.from(context).inflate(
                        R.layout.meet_view_layout_face_item, null);
                viewHolder.faceImage = (ImageView) convertView
                        .findViewById(R.id.wowo_face);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            // The face is stored on the cell under chat_face_id, and the grid's click handler in
            // FacePagerAdapter reads it back from there.
            convertView.setTag(R.id.chat_face_id, getFace(position));
            viewHolder.faceImage.setBackgroundResource(getFace(position)
                    .getThumbResId());
            return convertView;
        }
    }

    protected class FacePagerAdapter extends PagerAdapter {
        /**
         * Holds empty GridViews created by initFaceGrid. instantiateItem gives each grid its slice
         * of faces on demand and wires its clicks to edit commentInput.
         */
        private List<View> pageViews = new ArrayList<View>();

        public int getCount() {
            return pageViews.size();
        }

        public void addPage(View view) {
            pageViews.add(view);
        }

        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        public Object instantiateItem(ViewGroup container, int position) {
            int count = faceManager.getFaceCount();
            GridView gridView = (GridView) pageViews.get(position);
            // Page n covers faces [n * 21, (n + 1) * 21), capped at the face count. For example,
            // page 2 of 50 faces covers 42 to 50.
            int fromIndex = position * facesPerPage;
            int toIndex = (position + 1) * facesPerPage;
            if (toIndex > count) {
                toIndex = count;
            }
            gridView.setAdapter(new FaceAdapter(getActivity(), faceManager
                    .getFaces(fromIndex, toIndex)));

            gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                public void onItemClick(AdapterView<?> parent, View view,
                                        int position, long id) {

                    Face face = (Face) view
                            .getTag(R.id.chat_face_id);
                    int index = commentInput.getSelectionStart();
                    Editable editable = commentInput.getEditableText();
                    if (!face.getName().equals(
                            "emoji_delete")) {
                        // A cursor outside 0 to length - 1, including at the very end, appends the
                        // face; otherwise the face is inserted at the cursor.
                        if (index < 0 || index >= editable.length()) {

                            editable.append(faceManager.replaceFaces(getActivity(), face.getName()));
                        } else {
                            editable.insert(index, faceManager.replaceFaces(getActivity(), face.getName()));

                        }
                    } else {
                        // The delete face does nothing at the start of the text. Otherwise, in
                        // mention mode, a space just before the cursor removes everything from the
                        // last '@' to the end of the text.
                        if (index > 0) {
                            if (mentionMode == 1) {
                                String text = editable.toString();
                                int text_length = text.length();
                                String charBefore = String.valueOf(editable.charAt(index - 1));
                                if (charBefore.equals(" ") && text_length >= 0) {
                                    int mention_index = editable.toString().lastIndexOf("@");
                                    if (mention_index != -1) {
                                        editable.delete(mention_index, text_length);
                                        return;
                                    }

                                }

                            }

                            // Looks at the text before the cursor. When it ends with ']' and a '['
                            // exists, the whole bracketed token is removed if
                            // FaceManager.containsFace accepts it. For example, "hi[abc]" with the
                            // cursor at 7 checks "[abc]". In every other case a single character
                            // is deleted.
                            String text = commentInput.getText().toString().substring(0, index);
                            int start = text.lastIndexOf("[");
                            int end = text.lastIndexOf("]");
                            if (start == -1 || index - 1 != end) {
                                editable.delete(index - 1, index);

                            } else {
                                if (FaceManager.containsFace(text.subSequence(start, index).toString())) {
                                    editable.delete(start, index);


                                } else {
                                    editable.delete(index - 1, index);
                                }
                            }

                        }
                    }
                }
            });

            container.addView(gridView);

            return gridView;
        }
    }

    /**
     * Serves the fixed pages list of two, photo page then detail page, as the pager's pages.
     */
    class DetailPagerAdapter extends WidgetPagerAdapter {

        public DetailPagerAdapter() {
        }


        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public int getCount() {

            return pages.size();
        }

        @Override
        public Object instantiateView(View v, int position) {
            ((ViewGroup) v).addView(pages.get(position), 0);
            return pages.get(position);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView(pages.get(position));
        }


    }

    public class PraiseAdapter extends BaseAdapter {
        private Context context;
        private List<Views> views = new ArrayList<Views>();


        /**
         * The given views are copied into the adapter's own list, so later changes to the feed's
         * list do not alter a grid that is already bound.
         */
        public PraiseAdapter(Context context, List<Views> views) {
            this.context = context;
            this.views.clear();
            this.views.addAll(views);
        }

        @Override
        public int getCount() {
            Logger.logInfo("-->views num:" + views.size());
            return views.size();
        }

        @Override
        public Object getItem(int position) {

            // The likeGrid click handler casts this result to Views to find the viewer's author.
            return views.get(position);
        }

        @Override
        public long getItemId(int position) {

            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.meet_moment_layout_details_praise_item, null);
                holder.avatarView = (ImageView) convertView.findViewById(R.id.juweimi_circle_details_praise_avater);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            Views view = views.get(position);
            // Only the avatar field of the shared holder is used; the viewer's author is read for
            // every cell.
            ImageDisplayHelper.displaySampledUserHeadRound(getActivity(), view.getAuthor().getAvatarUrl(application),
                    holder.avatarView);

            return convertView;
        }

    }
}
