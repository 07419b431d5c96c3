/*
 * Shows one story feed in detail: the author header with a media thumbnail, a grid of viewer
 * avatars, a cursor-backed comment list and a comment input bar with an emoji panel. onCreate
 * loads the feed from the local store by the id in the intent, binds the views, then starts a
 * cursor loader whose id is derived from the feed's local id. Each onResume starts three
 * background tasks that pull the feed's counts, viewers and comments from the server into local
 * stores and then refresh the screen. New comments, deletions and views are written as local sync
 * records rather than sent from here. The field replyToUid carries the reply target from a tapped
 * comment to the send button.
 */
package com.lorvofen.wemeet.story.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.CursorAdapter;
import android.text.Editable;
import android.text.Spannable;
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
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.lorvofen.juweimi.packet.RosterPacket;
import com.lorvofen.wemeet.AbstractCursorLoader;
import com.lorvofen.wemeet.R;
import com.lorvofen.wemeet.RequestDialogTask;
import com.lorvofen.wemeet.IntentHelper.IntentBuilder;
import com.lorvofen.wemeet.base.ui.account.FriendInfoActivity;
import com.lorvofen.wemeet.base.ui.account.PersonalInfoActivity;
import com.lorvofen.wemeet.base.ui.account.PhoneUserApplyInfoActivity;
import com.lorvofen.wemeet.base.ui.account.SearchFriendAddActivity;
import com.lorvofen.wemeet.im.util.CommonUtils;
import com.lorvofen.wemeet.im.util.ImageDisplayHelper;
import com.lorvofen.wemeet.im.util.ImageUtils;
import com.lorvofen.wemeet.im.util.Logger;
import com.lorvofen.wemeet.im.util.TimeFormatter;
import com.lorvofen.wemeet.im.core.entity.account.User;
import com.lorvofen.wemeet.im.core.entity.chat.Face;
import com.lorvofen.wemeet.im.core.entity.net.Request;
import com.lorvofen.wemeet.im.core.entity.net.Response;
import com.lorvofen.wemeet.im.ui.AbstractMyFragmentActivity;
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
import com.lorvofen.wemeet.widget.CachedToast;
import com.lorvofen.wemeet.widget.emoji.FaceManager;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements the raw LoaderCallbacks type, so onLoadFinished receives an Object and has to cast
 * it, while onCreateLoader is declared for Cursor loaders.
 */
public class StoryBelowDetailActivity extends AbstractMyFragmentActivity implements LoaderManager.LoaderCallbacks {

    /**
     * Current feed, looked up by login uid plus feedId; refreshViewsAndComments and refreshPraises
     * replace it with a fresh copy from the store on each call.
     */
    private Feed feed;
    /**
     * Server-side feed id taken from the intent extra; it is both the store lookup key and the
     * "feed_id" parameter of every sync request.
     */
    private String feedId;
    private PraiseAdapter praiseAdapter;
    private CommentAdapter commentAdapter;
    private CircularImage avatarImage;
    private TextView nameText;
    private TextView timeText;
    private TextView deleteOwnView;
    private CustomGridView likeGridView;
    private CustomListView commentListView;
    private ImageView sendButton;
    private ImageView faceButton;
    private EditText inputEditText;
    /**
     * The three sync task fields keep the last started task so onResume can cancel it before
     * starting a new one.
     */
    private FeedSyncTask feedSyncTask;
    private ViewSyncTask viewSyncTask;
    private CommentSyncTask commentSyncTask;
    private ImageView storyImage;
    private ImageView upperTriangleView;
    private RelativeLayout likeContainer;
    private RelativeLayout commentContainer;
    private View dividerLine;

    /**
     * Static, so both option sets are shared by every instance of this activity and are rebuilt by
     * each onCreate through initImageOptions.
     */
    private static DisplayImageOptions stretchImageOptions;
    private static DisplayImageOptions defaultImageOptions;

    @Override
    public void onLoadFinished(Loader loader, Object object) {
        onCursorLoaded(loader, (Cursor) object);
    }

    protected ScrollView scrollView;

    protected FaceManager faceManager;

    protected RadioGroup pageIndicator;
    protected FacePagerAdapter facePagerAdapter;
    protected View splitLine;
    protected GridView moreGridView;
    protected RelativeLayout facePanel;
    protected ViewPager facePager;

    /**
     * With the seven columns set in setupFacePager, 21 faces fill three rows per pager page.
     */
    protected final int facesPerPage = 21;
    /**
     * Toggled only by showMorePanel and hideMorePanel; the face button reads it to decide which of
     * the two to call.
     */
    protected boolean morePanelShown = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.meet_activity_story_detail);
        super.onCreate(savedInstanceState);
        faceManager = FaceManager.getInstance();

        // The same extra is read again in ensureFeed, so the lookup here and the one there use the
        // same key.
        feedId = this.getIntent().getStringExtra("com.lorvofen.wemeet.extra.view.feed_id");
        feed = app.getStoryCore().getStoryFeedStore().getFeedByIdForUser(app.getLoginUser().getUid(), feedId);
        // finish() only asks for the activity to close and does not return, so the code goes on;
        // the null check after ensureFeed is what stops it before any view is bound.
        if (feed == null) {
            StoryBelowDetailActivity.this.finish();
        }
        ensureFeed();
        if (feed == null) {
            return;
        }
        // Order matters: bindViews must run before bindFeedDetails and the setup methods, because
        // those dereference the view fields it fills.
        initImageOptions();
        this.bindViews();
        bindFeedDetails();
        setupPraiseList();
        setupCommentList();
        setupListeners();
        Bundle data = new Bundle();
        // The loader arguments carry the local id under "feed_id", which onCreateLoader reads back
        // with getLong.
        data.putLong("feed_id", Long.valueOf(feed.getLocalId()));
        // The loader id is a fixed constant plus the feed's local id cast to int, e.g. a local id
        // of 5 gives -2012142249; onCreateLoader and onCursorLoaded recompute the same sum, so all
        // three places must stay in step.
        getSupportLoaderManager().initLoader((-2012142254 + (int) feed.getLocalId()), data, this);
    }

    /**
     * Only does work when feed is still null: it re-reads the extra and finishes the activity for
     * a null or empty id, or when the store has no feed for it, leaving feed null in those cases.
     */
    private void ensureFeed() {
        if (feed == null) {
            feedId = this.getIntent().getStringExtra("com.lorvofen.wemeet.extra.view.feed_id");
            if (feedId == null || feedId.equals("")) {
                StoryBelowDetailActivity.this.finish();
            } else {
                feed = app.getStoryCore().getStoryFeedStore().getFeedByIdForUser(app.getLoginUser().getUid(), feedId);
                if (feed == null) {
                    StoryBelowDetailActivity.this.finish();
                }
            }
        }
    }

    /**
     * Builds two option sets: the default one caches in memory and on disk and shows a placeholder
     * while loading, the stretch one caches nowhere and scales exactly to the view; both decode as
     * RGB_565 through toSafeConfig.
     */
    private void initImageOptions() {
        stretchImageOptions = new DisplayImageOptions.Builder()
                .resetViewBeforeLoading(true)
                .cacheInMemory(false)
                .imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
                .bitmapConfig(ImageUtils.toSafeConfig(Bitmap.Config.RGB_565))
                .cacheOnDisk(false)
                .build();

        defaultImageOptions = new DisplayImageOptions.Builder()
                .resetViewBeforeLoading(true)
                .cacheInMemory(true)
                .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
                .showImageOnLoading(R.drawable.imgdefault)
                .bitmapConfig(ImageUtils.toSafeConfig(Bitmap.Config.RGB_565))
                .cacheOnDisk(true)
                .build();
    }


    /**
     * Reads only the first row of the comment cursor; an empty cursor makes moveToFirst return
     * false and leaves every visibility as it was.
     */
    public void updateVisibility(Cursor cursor) {
        if (cursor.moveToFirst()) {
            Comment comment = CommentDao.readComment(cursor);
            // The triangle is hidden only when the feed has no views and the first row gives no
            // comment; any one of the two shows it.
            if (feed.getViewsCount() <= 0 && comment == null) upperTriangleView.setVisibility(View.GONE);
            else upperTriangleView.setVisibility(View.VISIBLE);
            if (feed.getViewsCount() <= 0) likeContainer.setVisibility(View.GONE);
            else likeContainer.setVisibility(View.VISIBLE);
            // Comment presence is taken from the loaded cursor, while view presence comes from the
            // feed's stored count.
            if (comment == null) commentContainer.setVisibility(View.GONE);
            else commentContainer.setVisibility(View.VISIBLE);
            // The divider between the two sections shows only when both sections are visible.
            if (feed.getViewsCount() > 0 && comment != null) dividerLine.setVisibility(View.VISIBLE);
            else dividerLine.setVisibility(View.GONE);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Looks up every view this screen uses; setupListeners and the bind methods assume these
     * fields are filled first.
     */
    public void bindViews() {
        timeText = (TextView) findViewById(R.id.juweimi_circle_details_time);
        deleteOwnView = (TextView) findViewById(R.id.juweimi_circle_details_delete_own);
        avatarImage = (CircularImage) findViewById(R.id.juweimi_circle_details_avatar);
        storyImage = (ImageView) findViewById(R.id.juweimi_circle_story_img);
        nameText = (TextView) findViewById(R.id.juweimi_circle_details_name);
        likeGridView = (CustomGridView) findViewById(R.id.juweimi_cricle_details_like_gridview);
        commentListView = (CustomListView) findViewById(R.id.juweimi_cricle_details_listview);
        faceButton = (ImageView) findViewById(R.id.wowo_imchat_face);
        sendButton = (ImageView) findViewById(R.id.wowo_imchat_send);
        inputEditText = (EditText) findViewById(R.id.wowo_im_input);
        scrollView = (ScrollView) findViewById(R.id.scroll);
        upperTriangleView = (ImageView) findViewById(R.id.juweimi_circle_homepage_upper_triangle);
        likeContainer = (RelativeLayout) findViewById(R.id.juweimi_cricle_details_gridview_rel);
        commentContainer = (RelativeLayout) findViewById(R.id.juweimi_cricle_details_listview_rel);
        dividerLine = findViewById(R.id.juweimi_circle_gridview_listview_line);
    }

    /**
     * Runs after the feed sync task: it re-reads the feed so the counts written by updateFeedCount
     * are used, and unlike updateVisibility it decides the comment section from the stored comment
     * count rather than from the cursor.
     */
    public void refreshViewsAndComments() {
        feed = app.getStoryCore().getStoryFeedStore().getFeedByIdForUser(app.getLoginUser().getUid(), feedId);
        if (feed.getViewsCount() <= 0) {
            Logger.logInfo(feed.getViewsCount() + "ViewAndCommenttttttttt" + feed.getCommentCount());
            likeContainer.setVisibility(View.GONE);
        } else likeContainer.setVisibility(View.VISIBLE);
        if (feed.getCommentCount() <= 0) commentContainer.setVisibility(View.GONE);
        else commentContainer.setVisibility(View.VISIBLE);
        if (feed.getViewsCount() > 0 && feed.getCommentCount() > 0)
            dividerLine.setVisibility(View.VISIBLE);
        else dividerLine.setVisibility(View.GONE);
        // Rebinding the header also re-attaches the delete listener to the freshly loaded feed.
        bindFeedDetails();
    }

    /**
     * Runs after the views sync task has saved new viewers; the adapter's list is replaced with
     * the feed's current views and the grid redrawn.
     */
    public void refreshPraises() {
        feed = app.getStoryCore().getStoryFeedStore().getFeedByIdForUser(app.getLoginUser().getUid(), feedId);
        praiseAdapter.setViews(feed.getViews());
        praiseAdapter.notifyDataSetChanged();
    }

    /**
     * Fills the header from the current feed and, for the login user's own feed, wires the delete
     * action.
     */
    public void bindFeedDetails() {
        timeText.setText(TimeFormatter.formatChatTime(CommonUtils.formatDateTime(feed.getCreateAt())));
        nameText.setText(feed.getAuthor().getNickname());
        ImageDisplayHelper.displaySampledUserHeadRound(this, feed.getAuthor().getAvatarUrl(app), avatarImage);
        if (feed.getMedia() != null) {
            // Both limits are 40% of the screen width, e.g. a 1080-pixel screen gives 432 for
            // width and height.
            int maxThumbWidth = (int) (app.getScreenWidth() * 0.4);
            int maxThumbHeight = (int) (app.getScreenWidth() * 0.4);

            int thumbWidth = 0;
            int thumbHeight = 0;

            // Scales by width only: with the 432 limit, an 864x1296 image gets ratio 0.5, so
            // 432x648, and 648 is not above 432*1.5=648, so it stays.
            if (feed.getMedia().getWidth() > 0 && feed.getMedia().getHeight() > 0) {
                float ratio = 1.0f;
                if (feed.getMedia().getWidth() > maxThumbWidth) {
                    ratio = (float) maxThumbWidth / feed.getMedia().getWidth();
                    thumbWidth = maxThumbWidth;
                } else {
                    thumbWidth = feed.getMedia().getWidth();
                }

                thumbHeight = (int) (feed.getMedia().getHeight() * ratio);

                // A tall image is clamped: 300x900 keeps width 300 and ratio 1, so height 900
                // exceeds 648 and is set to 432 while the width stays 300.
                if (thumbHeight > maxThumbHeight * 1.5) {
                    thumbHeight = maxThumbHeight;
                }

            } else {
                // When the media has no positive size, a square of the maximum thumbnail size is
                // requested.
                thumbWidth = maxThumbWidth;
                thumbHeight = maxThumbHeight;
            }

            String imageUrl = null;

            // Type 0 uses the image thumbnail URL builder; any other type uses the video thumbnail
            // builder, both with the size worked out above.
            if (feed.getMedia().getType() == 0) {
                imageUrl = MediaItem.getThumbImageUrl(feed.getMedia().getImageFkey(), thumbWidth, thumbHeight);
            } else {
                imageUrl = MediaItem.getVideoThumbImageUrl(feed.getMedia().getImageFkey(), thumbWidth, thumbHeight);
            }
            ImageLoader.getInstance().displayImage(imageUrl, storyImage, defaultImageOptions);
        }
        // Uids are compared as numbers; only when the feed author is the login user does the
        // delete label show and get a listener.
        if (feed.getAuthor().getUid() == app.getLoginUser().getUid()) {
            deleteOwnView.setVisibility(View.VISIBLE);
            deleteOwnView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hideKeyboard(v);
                    AlertDialog dialog = new AlertDialog.Builder(StoryBelowDetailActivity.this)
                            .setTitle(getString(R.string.meet_dialog_affrim_operation))
                            .setMessage(getString(R.string.meet_story_details_delete_tip))
                            .setPositiveButton(getString(R.string.meet_dialog_sure), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Confirming writes a sync record with the feed's server and
                                    // local ids and closes the screen; no request is sent from
                                    // here.
                                    app.getStoryCore().getSyncDao().insertSyncRecord(app.getLoginUser().getUid(), feed.getFeedId(), feed.getLocalId());
                                    StoryBelowDetailActivity.this.finish();
                                }
                            })
                            .setNegativeButton(getString(R.string.meet_cancel), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The dialog is only dismissed while the activity is not
                                    // finishing.
                                    if (!StoryBelowDetailActivity.this.isFinishing()) {
                                        dialog.dismiss();
                                    }
                                }
                            })
                            .create();
                    // The dialog is only shown while the activity is not finishing and the dialog
                    // is not already on screen.
                    if (!StoryBelowDetailActivity.this.isFinishing() && !dialog.isShowing()) {
                        dialog.show();
                    }
                }
            });
        } else {
            deleteOwnView.setVisibility(View.GONE);
        }
    }

    /* 赞构成元素 */
    public void setupPraiseList() {
        // The adapter and its first data are set only once; later viewer updates go through
        // refreshPraises.
        if (praiseAdapter == null) {
            praiseAdapter = new PraiseAdapter(this);
            likeGridView.setAdapter(praiseAdapter);
            praiseAdapter.setViews(feed.getViews());
            praiseAdapter.notifyDataSetChanged();
        }
        // Here the triangle follows the stored counts; once the comment cursor loads,
        // updateVisibility sets it again from the cursor.
        if (feed.getViewsCount() <= 0 && feed.getCommentCount() <= 0)
            upperTriangleView.setVisibility(View.GONE);
        else upperTriangleView.setVisibility(View.VISIBLE);
        if (feed.getViewsCount() <= 0) likeContainer.setVisibility(View.GONE);
        else likeContainer.setVisibility(View.VISIBLE);
    }

    /* 评论构成元素 */
    public void setupCommentList() {
        // Starts with a null cursor; rows arrive when onCursorLoaded swaps in the loader's cursor.
        if (commentAdapter == null) {
            commentAdapter = new CommentAdapter(this, null);
            commentListView.setAdapter(commentAdapter);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Cancelling the previous task means a quick pause and resume leaves at most one task of
        // each kind started by this activity running.
        if (feedSyncTask != null) {
            feedSyncTask.cancel(true);
        }
        feedSyncTask = new FeedSyncTask(this);
        feedSyncTask.execute(new Request().addParam("feed_id", feedId));
        if (viewSyncTask != null) {
            viewSyncTask.cancel(true);
        }
        viewSyncTask = new ViewSyncTask(this);
        viewSyncTask.execute(new Request().addParam("feed_id", feedId));
        if (commentSyncTask != null) {
            commentSyncTask.cancel(true);
        }
        commentSyncTask = new CommentSyncTask(this);
        // The comment task also needs the feed's local id and the login uid, which sendRequest
        // passes on to upsertComments.
        commentSyncTask.execute(new Request().addParam("feed_id", feedId).addParam("feed_local_id", Long.valueOf(feed.getLocalId())).addParam("my_uid", Long.valueOf(app.getLoginUser().getUid())));

        //设置查看时间
        ensureFeed();
        // A view record is written only for a feed not yet marked viewed and only when the login
        // user is not its author.
        if (feed != null && !feed.getViewed()) {
            Logger.logInfo("---> setUserVisibleHint -> feed:" + feed);
            if (feed.getAuthor().getUid() != app.getLoginUser().getUid()) {
                Views views = new Views();
                views.setAuthor(StoryUser.copy(app.getLoginUser()));
                views.setCreated_at(app.getRunningTime());
                // The local view id is "local_view_" followed by the current running time, the
                // same value stored as the creation time.
                views.setViewsId("local_view_" + String.valueOf(app.getRunningTime()));
                views.setViews_to(feed.getFeedId());
                views.setStatus(0);
                app.getStoryCore().getSyncDao().insertViewSync(app.getLoginUser().getUid(), views);
            }
        }
    }

    /**
     * Fetches the feed by server id, writes its counts into the store when the fetch returns a
     * feed, and puts the result, possibly null, into the response; onResponse re-reads the store
     * either way.
     */
    private class FeedSyncTask extends RequestDialogTask {

        public FeedSyncTask(Context context) {
            super(context);
        }

        @Override
        protected Response sendRequest(Request request) {
            FeedApi api = new FeedApi(app);
            Feed feed = api.getFeed(request.getStringParam("feed_id"));
            if (feed != null) {
                app.getStoryCore().getStoryFeedStore().updateFeedCount(feed);
            }
            return new Response.Builder().getResponse().addParam("feed", feed);
        }

        @Override
        protected void onResponse(Response response) {
            super.onResponse(response);
            refreshViewsAndComments();
        }
    }

    private class ViewSyncTask extends RequestDialogTask {

        public ViewSyncTask(Context context) {
            super(context);
        }

        @Override
        protected Response sendRequest(Request request) {
            ViewsApi api = new ViewsApi(app);
            // Only views newer than the latest stored view for this feed are requested, so each
            // sync fetches an increment.
            long lastViewUpdatedAt = app.getStoryCore().getViewStore().getLatestViewCreatedAt(request.getStringParam("feed_id"));
            List<Views> viewsList = api.listViews(request.getStringParam("feed_id"), lastViewUpdatedAt);
            if (viewsList != null) {
                // A null list from the API skips the save, and the response still reports true.
                app.getStoryCore().getViewStore().saveViews(viewsList);
            }
            return new Response.Builder().getResponse()
                    .addParam("result", true);
        }

        @Override
        protected void onResponse(Response response) {
            super.onResponse(response);
            // Redraws the viewer grid from the store after the save.
            refreshPraises();
        }
    }

    private class CommentSyncTask extends RequestDialogTask {
        public CommentSyncTask(Context context) {
            super(context);
        }

        @Override
        protected Response sendRequest(Request request) {
            CommentApi api = new CommentApi(app);
            // Comments are fetched incrementally from the latest updated-at time stored for this
            // feed.
            long lastCommentUpdatedAt = app.getStoryCore().getCommentDao().getLatestUpdatedAtByTo(request.getStringParam("feed_id"));
            List<Comment> commentList = api.listComments(request.getStringParam("feed_id"), lastCommentUpdatedAt);
            if (commentList != null) {
                // Saving links the comments to the feed's local id and login uid, which is what
                // the comment cursor loader queries by.
                app.getStoryCore().getCommentDao().upsertComments(request.getLongParam("feed_local_id"), commentList, request.getLongParam("my_uid"));
            }
            return new Response.Builder().getResponse()
                    .addParam("result", true);
        }

        @Override
        protected void onResponse(Response response) {
            // Nothing is refreshed here; the comment list changes only when the cursor loader
            // delivers a new cursor.
            super.onResponse(response);
        }
    }

    /**
     * Rejects input that is empty after trimming, e.g. "   " trims to "" and shows the not-empty
     * toast; otherwise returns true.
     */
    private boolean isCommentInputValid() {
        if (inputEditText.getText().toString().trim() == null || inputEditText.getText().toString().trim().equals("") || inputEditText.getText().toString().trim().length() <= 0) {
            CachedToast.showToastText(this, getString(R.string.meet_moment_moment_not_empty), Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    /**
     * Uid string of the user being replied to; empty means a plain comment. A comment tap sets it,
     * while the scroll touch, a successful send and hideKeyboardAndReset clear it.
     */
    private String replyToUid = "";

    public void setupListeners() {
        // A viewer tap opens the personal page for the login user, the friend page when the roster
        // status equals the ordinal of the both type, and the add-friend search page otherwise.
        likeGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Views views = (Views) praiseAdapter.getItem(position);
                int relationship = app.getCoreClient().getRosterStore().getRosterStatus(app.getLoginUser().getUid(), views.getAuthor().getUid());
                Intent intent = null;

                if (app.getLoginUser().getUid() == views.getAuthor().getUid()) {
                    intent = new Intent(StoryBelowDetailActivity.this, PersonalInfoActivity.class);
                } else if (relationship == RosterPacket.ItemType.both.ordinal()) {
                    intent = new IntentBuilder(StoryBelowDetailActivity.this, FriendInfoActivity.class).withFriendInfoId(views.getAuthor().getUid()).build();
                } else {
                    intent = new IntentBuilder(StoryBelowDetailActivity.this, SearchFriendAddActivity.class).withFriendInfoId(views.getAuthor().getUid()).build();
                }
                StoryBelowDetailActivity.this.startActivity(intent);
            }
        });
        // The header avatar opens the personal page for one's own feed and the friend page for
        // anyone else, without a roster check.
        avatarImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = null;

                if (app.getLoginUser().getUid() == feed.getAuthor().getUid()) {
                    intent = new Intent(StoryBelowDetailActivity.this, PersonalInfoActivity.class);
                } else {
                    intent = new IntentBuilder(StoryBelowDetailActivity.this, FriendInfoActivity.class).withFriendInfoId(feed.getAuthor().getUid()).build();
                }
                StoryBelowDetailActivity.this.startActivity(intent);
            }
        });
        // Any touch on the scroll area cancels a pending reply and restores the default hint; the
        // value from hideKeyboard decides whether the touch is consumed.
        scrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                inputEditText.setHint(getString(R.string.meet_moment_comment));
                replyToUid = "";
                return hideKeyboard(v);
            }
        });
        // Builds a local comment from the trimmed input and writes it as a comment sync record;
        // the adapter is not touched here.
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard(v);
                if (isCommentInputValid()) {
                    String comment = inputEditText.getText().toString().trim();
                    String feedId = feed.getFeedId();
                    long feedLocalId = feed.getLocalId();
                    String replyTo = replyToUid;
                    StoryUser author = StoryUser.copy(app.getLoginUser());

                    Comment object = new Comment();
                    object.setAuthor(author);
                    object.setStatus(0);
                    object.setComment_to(feedId);
                    object.setCommentDirection(2);
                    object.setCommentLocalTo(feedLocalId);
                    object.setContent(comment);
                    object.setCreated_at(app.getRunningTime());
                    // The local comment id is "local_comment_" followed by the running time read
                    // for this field.
                    object.setId("local_comment_" + app.getRunningTime());
                    object.setReply_to(replyTo);
                    boolean ok = app.getStoryCore().getSyncDao().insertCommentSync(app.getLoginUser().getUid(), object);
                    // On failure the text and reply target are kept so the user can send again; on
                    // success both are cleared.
                    if (ok) {
                        replyToUid = "";
                        inputEditText.setHint(getString(R.string.meet_moment_comment));
                        inputEditText.setText("");
                        // Scrolls to the last row only when the list has any, e.g. 4 rows scroll
                        // to position 3.
                        if (commentListView.getCount() >= 1) {
                            commentListView.smoothScrollToPosition(commentListView.getCount() - 1);
                        }
                        if (morePanelShown) {
                            hideMorePanel();
                        }
                    } else {
                        CachedToast.showToastText(StoryBelowDetailActivity.this, "评论失败,请重试", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
        // The panel is inflated first so its views exist before it is shown or hidden.
        faceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                inflateMorePanel();
                if (morePanelShown) {
                    hideMorePanel();
                } else {
                    hideKeyboard(v);
                    showMorePanel();
                }
            }
        });
        // Tapping the input field closes the emoji panel so it does not sit under the keyboard.
        inputEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideMorePanel();
            }
        });
    }

    /**
     * Loads the comment cursor for one feed local id off the main thread and registers an observer
     * so data changes trigger a reload.
     */
    private static class CommentCursorLoader extends AbstractCursorLoader {

        private long feedLocalId;
        private final Loader.ForceLoadContentObserver observer;

        public CommentCursorLoader(Context context, long feedLocalId) {
            super(context);
            this.feedLocalId = feedLocalId;
            observer = new Loader.ForceLoadContentObserver();
        }

        @Override
        public Cursor loadInBackground() {
            // A local id of zero or less yields a null cursor, which onCursorLoaded ignores.
            if (feedLocalId <= 0)
                return null;
            Cursor cursor = app.getStoryCore().getCommentDao().queryCommentsByLocalTo(app.getLoginUser().getUid(), feedLocalId);
            if (cursor != null) {
                // fill the cursor window on the loader thread
                cursor.getCount();
                // The ForceLoadContentObserver makes the loader reload when the cursor's data
                // changes, which is how new or deleted comments reach the list.
                cursor.registerContentObserver(observer);
            }
            return cursor;
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        CommentCursorLoader loader = null;
        // Any id other than the one built in onCreate returns null.
        if (id == -2012142254 + (int) feed.getLocalId()) {
            loader = new CommentCursorLoader(this, args.getLong("feed_id"));
        }
        return loader;
    }

    public void onCursorLoaded(Loader<Cursor> loader, Cursor cursor) {
        // The id check keeps cursors from another loader of this activity out of the comment list.
        if (cursor != null && loader.getId() == -2012142254 + (int) feed.getLocalId()) {
            updateVisibility(cursor);
            // changeCursor swaps in the new cursor and closes the previous one.
            commentAdapter.changeCursor(cursor);
        }
    }

    @Override
    public void onLoaderReset(Loader loader) {

    }


    /**
     * Binds each comment row: avatar, name, time, and the content with faces replaced, prefixed by
     * a clickable reply label when the comment is a reply.
     */
    public class CommentAdapter extends CursorAdapter {

        public CommentAdapter(Context context, Cursor c) {
            super(context, c);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            ViewHolder viewHolder = (ViewHolder) view.getTag();
            final Comment comment = CommentDao.readComment(cursor);
            if (comment != null) {
                // With no author the avatar URL stays empty and is passed to the display helper as
                // is.
                String avatarUrl = "";
                if (comment.getAuthor() != null) {
                    avatarUrl = comment.getAuthor().getAvatarUrl(app);
                }
                ImageDisplayHelper.displayUserHead(StoryBelowDetailActivity.this, avatarUrl, viewHolder.avatarImage);
                viewHolder.authorNameText.setText(User.getDisplayName(comment.getAuthor()));
                // The time text is written only for a positive creation time.
                if (comment.getCreatedAt() > 0) {
                    viewHolder.timeText.setText(TimeFormatter.formatChatTime(CommonUtils.formatDateTime(comment.getCreatedAt())));
                }
                viewHolder.avatarImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The row avatar always opens the friend page, whoever wrote the comment.
                        Intent intent = new IntentBuilder(StoryBelowDetailActivity.this, FriendInfoActivity.class).withFriendInfoId(comment.getAuthor().getUid()).build();
                        StoryBelowDetailActivity.this.startActivity(intent);
                    }
                });
                viewHolder.itemLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        hideKeyboard(v);
                        // Tapping one's own comment offers to delete it; tapping another user's
                        // comment starts a reply to its author.
                        if (app.getLoginUser().getUid() == comment.getAuthor().getUid()) {
                            // Clears any pending reply and the typed text before the delete dialog
                            // appears.
                            hideKeyboardAndReset();
                            AlertDialog dialog = new AlertDialog.Builder(StoryBelowDetailActivity.this)
                                    .setTitle(getString(R.string.meet_dialog_affrim_operation))
                                    .setMessage(getString(R.string.meet_moment_delete_comment))
                                    .setPositiveButton(getString(R.string.meet_dialog_sure), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            long localId = comment.getLocalId();
                                            // Confirming passes the comment's local id to
                                            // markSyncCompleted for the login user; nothing else
                                            // is changed here.
                                            app.getStoryCore().getSyncDao().markSyncCompleted(app.getLoginUser().getUid(), localId);
                                        }
                                    })
                                    .setNegativeButton(getString(R.string.meet_cancel), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            if (!StoryBelowDetailActivity.this.isFinishing()) {
                                                dialog.dismiss();
                                            }
                                        }
                                    })
                                    .create();
                            if (!StoryBelowDetailActivity.this.isFinishing() && !dialog.isShowing()) {
                                dialog.show();
                            }
                        } else {
                            inputEditText.setFocusable(true);
                            inputEditText.requestFocus();
                            showKeyboard(inputEditText);
                            hideMorePanel();
                            // Stores the author's uid string, which the send button copies into
                            // the new comment's reply-to field.
                            replyToUid = comment.getAuthor().getUidStr();
                            // The uid string is parsed back to a long to find the user in the
                            // roster, whose display name goes into the hint.
                            User replyToUser = app.getCoreClient().getRosterDao().findUser(Long.parseLong(replyToUid));
                            String replyToUserName = User.getDisplayName(replyToUser);
                            inputEditText.setHint("回复 " + replyToUserName);
                        }

                    }
                });


                if (comment.getReplyToUser() != null) {
                    final StoryUser replyToUser = comment.getReplyToUser();
                    String replyToUserName = User.getDisplayName(replyToUser);
                    // Builds the prefix "回复 " plus the display name and ": ", then appends the
                    // content with faces replaced by images.
                    SpannableStringBuilder s = new SpannableStringBuilder("回复 " + replyToUserName + ": ");
                    CharSequence emotionCs = faceManager.replaceFaces(mContext, comment.getContent());
                    s.append(emotionCs);
                    s.setSpan(new ClickableSpan() {
                        @Override
                        public void onClick(View v) {
                            // Routes like the viewer grid, except that a non-friend opens the
                            // phone user apply page; a uid of zero or less does nothing.
                            long userId = replyToUser.getUid();
                            if (userId > 0) {
                                int relationship = app.getCoreClient().getRosterStore().getRosterStatus(app.getLoginUser().getUid(), userId);
                                if (app.getLoginUser().getUid() == userId) {
                                    Intent intent = new Intent(StoryBelowDetailActivity.this, PersonalInfoActivity.class);
                                    StoryBelowDetailActivity.this.startActivity(intent);
                                } else if (relationship == RosterPacket.ItemType.both.ordinal()) {
                                    Intent intent = new IntentBuilder(StoryBelowDetailActivity.this, FriendInfoActivity.class).withFriendInfoId(userId).build();
                                    StoryBelowDetailActivity.this.startActivity(intent);
                                } else {
                                    Intent intent = new IntentBuilder(StoryBelowDetailActivity.this, PhoneUserApplyInfoActivity.class).withFriendInfoId(userId).build();
                                    StoryBelowDetailActivity.this.startActivity(intent);
                                }
                            }
                        }

                        @Override
                        public void updateDrawState(TextPaint ds) {
                            super.updateDrawState(ds);
                            ds.setColor(Color.WHITE);
                            ds.setUnderlineText(false);    //去掉下划线
                        }
                    }, 2, 4 + User.getDisplayName(replyToUser).length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                    // The same range is coloured dark green on top of the white set in
                    // updateDrawState.
                    s.setSpan(new ForegroundColorSpan(Color.rgb(50, 87, 34)), 2, 4 + User.getDisplayName(replyToUser).length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    viewHolder.replyInfoText.setText(s);
                    // LinkMovementMethod is what lets the ClickableSpan receive taps in a plain
                    // TextView.
                    viewHolder.replyInfoText.setMovementMethod(LinkMovementMethod.getInstance());
                } else {
                    viewHolder.replyInfoText.setText(faceManager.replaceFaces(mContext, comment.getContent()));
                }
            }
            // The comment is stored under its own tag key, so the ViewHolder kept under the
            // default tag is untouched.
            view.setTag(R.id.juweimi_circle_comment_user_id, comment);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            // Each row caches its child views in a ViewHolder so bindView does no lookups.
            View view = LayoutInflater.from(StoryBelowDetailActivity.this).inflate(R.layout.meet_moment_layout_comment_details_item, null);
            ViewHolder holder = new ViewHolder();
            holder.avatarImage = (ImageView) view.findViewById(R.id.juweimi_circle_feed_details_img);
            holder.authorNameText = (TextView) view.findViewById(R.id.juweimi_circle_feed_details_author_name);
            holder.timeText = (TextView) view.findViewById(R.id.juweimi_circle_feed_details_time);
            holder.itemLayout = (RelativeLayout) view.findViewById(R.id.juweimi_circle_feed_details_list);
            holder.replyInfoText = (TextView) view.findViewById(R.id.juweimi_circle_feed_reply_info);
            view.setTag(holder);
            return view;
        }
    }

    /**
     * One holder type serves three adapters, each filling only what it uses: comment rows the
     * avatar, name, time, layout and reply text, viewer cells the avatar, face cells faceImage.
     */
    private static class ViewHolder {
        public ImageView avatarImage;
        public TextView authorNameText;
        public TextView timeText;
        public ImageView faceImage;
        public RelativeLayout itemLayout;
        private TextView replyInfoText;
    }

    public class PraiseAdapter extends BaseAdapter {
        /**
         * Owned by the adapter; setViews clears it and copies the given elements in, so the list
         * passed in is not kept.
         */
        private List<Views> views = new ArrayList<Views>();
        private Context context;

        public PraiseAdapter(Context context) {
            this.context = context;
        }

        public void setViews(List<Views> views) {
            this.views.clear();
            this.views.addAll(views);
        }

        @Override
        public int getCount() {
            return views != null ? views.size() : 0;
        }

        @Override
        public Object getItem(int i) {
            return views.get(i);
        }

        @Override
        public long getItemId(int i) {
            // Every row reports id 0.
            return 0;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            ViewHolder holder = null;
            if (view == null) {
                holder = new ViewHolder();
                view = LayoutInflater.from(StoryBelowDetailActivity.this).inflate(R.layout.meet_moment_layout_details_praise_item, null);
                holder.avatarImage = (ImageView) view.findViewById(R.id.juweimi_circle_details_praise_avater);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }
            Views element = views.get(i);
            // Each cell loads the viewer's avatar as a sampled round image.
            ImageDisplayHelper.displaySampledUserHeadRound(StoryBelowDetailActivity.this, element.getAuthor().getAvatarUrl(app), holder.avatarImage);
            return view;
        }
    }

    @Override
    protected boolean showKeyboard(View view) {
        if (view != null && view.getWindowToken() != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        }
        return false;
    }

    /**
     * Safe to call before the panel is inflated, since the panel views are checked for null.
     */
    protected void hideMorePanel() {
        morePanelShown = false;
        if (splitLine != null) {
            splitLine.setVisibility(View.GONE);
        }
        if (facePanel != null) {
            facePanel.setVisibility(View.GONE);
        }
    }

    /**
     * Clears the reply target, hint and text only when the decor view has a window token, and then
     * returns whether the keyboard was hidden; otherwise returns false and changes nothing.
     */
    protected boolean hideKeyboardAndReset() {
        View view = getWindow().peekDecorView();
        if (view != null && view.getWindowToken() != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            replyToUid = "";
            inputEditText.setHint(getString(R.string.meet_moment_comment));
            inputEditText.setText("");
            return imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
        return false;
    }


    /**
     * Like hideMorePanel, it only sets the flag when the panel views are not inflated yet.
     */
    protected void showMorePanel() {
        morePanelShown = true;
        if (splitLine != null) {
            splitLine.setVisibility(View.VISIBLE);
        }
        if (facePanel != null) {
            facePanel.setVisibility(View.VISIBLE);
        }
    }


    /**
     * A ViewStub removes itself from the hierarchy when inflated, so later calls find null and
     * skip; the panel and face pager are set up once.
     */
    protected void inflateMorePanel() {
        ViewStub viewStub = (ViewStub) findViewById(R.id.viewstub_more);
        if (viewStub != null) {
            viewStub.inflate();
            splitLine = findViewById(R.id.wowo_split_line);
            moreGridView = (GridView) findViewById(R.id.wowo_chat_more);
            facePanel = (RelativeLayout) findViewById(R.id.wowo_chat_face);
            facePager = (ViewPager) findViewById(R.id.wowo_chat_face_viewpager);
            pageIndicator = (RadioGroup) findViewById(R.id.wowo_chat_face_pageindicator);
            setupFacePager();
        }
    }

    protected void setupFacePager() {
        facePagerAdapter = new FacePagerAdapter();
        int faceCount = faceManager.getFaceCount();
        // Pages are the face count divided by 21, rounded up, e.g. 50 faces give 3 pages.
        int pageCount = (int) Math.ceil(faceCount / (float) facesPerPage);
        for (int i = 0; i < pageCount; i++) {
            GridView pageView = new GridView(this);
            pageView.setNumColumns(7);
            facePagerAdapter.addPage(pageView);
        }
        facePager.setAdapter(facePagerAdapter);
        facePager.setCurrentItem(0);
        // The indicator buttons come from the layout; the first is checked if there is one.
        RadioButton firstPageIndicator = (RadioButton) pageIndicator.getChildAt(0);
        if (firstPageIndicator != null) {
            firstPageIndicator.setChecked(true);
        }
        facePager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                // Checks the indicator button at the selected position, if the group has that many
                // children.
                RadioButton pageIndictor = (RadioButton) pageIndicator.getChildAt(position);
                if (pageIndictor != null) {
                    pageIndictor.setChecked(true);
                }
            }

            @Override
            public void onPageScrolled(int position, float positionOffset,
                                       int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    /**
     * Holds the pre-built grid pages; each page gets its face slice and click handler when the
     * pager instantiates it.
     */
    protected class FacePagerAdapter extends PagerAdapter {

        private List<View> pages = new ArrayList<View>();

        public FacePagerAdapter() {
        }

        public int getCount() {
            return pages.size();
        }

        public void addPage(View page) {
            pages.add(page);
        }

        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        public Object instantiateItem(ViewGroup container, int position) {
            int faceCount = faceManager.getFaceCount();
            GridView pageView = (GridView) pages.get(position);
            // Each page takes a slice of 21 faces, clamped to the total, e.g. with 50 faces page 2
            // covers indices 42 up to 50.
            int fromIndex = position * facesPerPage;
            int toIndex = fromIndex + facesPerPage;
            toIndex = toIndex > faceCount ? faceCount : toIndex;
            pageView.setAdapter(new FaceAdapter(StoryBelowDetailActivity.this, faceManager.getFaces(fromIndex, toIndex)));
            pageView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                                        int position, long id) {
                    // The face comes from the tag FaceAdapter.getView put on the cell.
                    Face face = (Face) view.getTag(R.id.chat_face_id);
                    int selectionStart = inputEditText.getSelectionStart();
                    Editable text = inputEditText.getEditableText();
                    if (!face.getName().equals("emoji_delete")) {
                        // A cursor inside the text inserts the face there; a cursor at the end, or
                        // no selection, appends it.
                        if (selectionStart >= 0 && selectionStart < text.length()) {
                            text.insert(selectionStart, faceManager.replaceFaces(StoryBelowDetailActivity.this, face.getName()));
                        } else {
                            text.append(faceManager.replaceFaces(StoryBelowDetailActivity.this, face.getName()));
                        }
                    } else {
                        // The delete face acts only when the character before the cursor is a
                        // space; it then removes everything from the last "@" to the end, e.g. "hi
                        // @Ann " loses "@Ann ".
                        EditText inputtext = inputEditText;
                        if (selectionStart > 0) {
                            int length = inputtext.getText().toString().length();
                            String charBefore = inputtext.getText().toString().substring(selectionStart - 1, selectionStart);
                            if (charBefore.equals(" ")) {
                                if (length >= 0) {
                                    String lastWord = inputtext.getText().toString();
                                    int index = lastWord.lastIndexOf("@");
                                    if (index != -1)
                                        inputtext.getEditableText().delete(index, length);
                                }
                            }
                        }
                    }
                }
            });
            container.addView(pageView);
            return pageView;
        }

    }

    /**
     * Supplies one page's slice of faces to its grid, each cell showing the face's thumbnail.
     */
    protected class FaceAdapter extends BaseAdapter {

        private Context context;
        private List<Face> faces;

        public Object getItem(int position) {
            return getFace(position);
        }

        public FaceAdapter(Context context, List<Face> faces) {
            this.context = context;
            this.faces = faces;
        }

        @Override
        public int getCount() {
            return faces != null ? faces.size() : 0;
        }

        public Face getFace(int position) {
            return faces.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(context).inflate(R.layout.meet_view_layout_face_item, null);
                holder.faceImage = (ImageView) convertView.findViewById(R.id.wowo_face);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // The face is tagged on the cell under its own key so the pager's click handler can
            // read it back.
            convertView.setTag(R.id.chat_face_id, getFace(position));
            holder.faceImage.setBackgroundResource(getFace(position).getThumbResId());
            return convertView;
        }

    }
}
