/*
 * Builds the story home screen: the user's own story, friends' recent updates, viewed friend
 * stories, hot channels and recommended users, each shown in its own list. Nine cursor loaders
 * read local stores through the activity's LoaderManager, and onCursorLoaded turns each cursor
 * into Story, Feed, SystemAccount or PromoteRank lists for the matching adapter. Four request
 * tasks start in onStart or on pull-down and write server data into the same stores, and the
 * loaders' content observers then reload. A broadcast receiver records which author is downloading
 * so rows can show a spinner. Row taps either open a detail activity or queue a sync task for the
 * author, depending on how the loaded, viewed and update feed ids compare.
 */
package com.lorvofen.wemeet.base.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.lorvofen.wemeet.AbstractCursorLoader;
import com.lorvofen.wemeet.IntentHelper;
import com.lorvofen.wemeet.R;
import com.lorvofen.wemeet.RequestDialogTask;
import com.lorvofen.wemeet.base.ui.account.FriendAddActivity;
import com.lorvofen.wemeet.im.core.entity.account.User;
import com.lorvofen.wemeet.im.core.entity.net.Request;
import com.lorvofen.wemeet.im.core.entity.net.Response;
import com.lorvofen.wemeet.im.ui.AbstractFragment;
import com.lorvofen.wemeet.im.util.CommonUtils;
import com.lorvofen.wemeet.im.util.ImageDisplayHelper;
import com.lorvofen.wemeet.im.util.ImageUtils;
import com.lorvofen.wemeet.im.util.TimeFormatter;
import com.lorvofen.wemeet.im.widget.CircularImage;
import com.lorvofen.wemeet.im.widget.CustomHorizontalListView;
import com.lorvofen.wemeet.im.widget.CustomListView;
import com.lorvofen.wemeet.preference.WeMeetApplication;
import com.lorvofen.wemeet.story.core.QiniuConfigHolder;
import com.lorvofen.wemeet.story.core.api.ChannelApi;
import com.lorvofen.wemeet.story.core.api.FeedApi;
import com.lorvofen.wemeet.story.core.api.PromoteApi;
import com.lorvofen.wemeet.story.core.comment.RecentMessageStore;
import com.lorvofen.wemeet.story.core.comment.StoryFeedStore;
import com.lorvofen.wemeet.story.core.entity.item.SyncItem;
import com.lorvofen.wemeet.story.core.entity.message.Notify;
import com.lorvofen.wemeet.story.core.entity.story.Feed;
import com.lorvofen.wemeet.story.core.entity.story.HotChannal;
import com.lorvofen.wemeet.story.core.entity.story.MediaItem;
import com.lorvofen.wemeet.story.core.entity.story.PromoteRank;
import com.lorvofen.wemeet.story.core.entity.story.Story;
import com.lorvofen.wemeet.story.core.entity.story.SystemAccount;
import com.lorvofen.wemeet.story.core.service.StoryQueueService;
import com.lorvofen.wemeet.story.ui.AllStoryDetailsActivity;
import com.lorvofen.wemeet.story.ui.HotSpotActivity;
import com.lorvofen.wemeet.story.ui.LastUpdateStoryDetailsActivity;
import com.lorvofen.wemeet.story.ui.MyStoryDetailsActivity;
import com.lorvofen.wemeet.story.ui.RecentMessageActivity;
import com.lorvofen.wemeet.story.ui.RecommendActivity;
import com.lorvofen.wemeet.story.ui.SingleStoryDetailsActivity;
import com.lorvofen.wemeet.story.ui.SingleVideoStoryDetailsActivity;
import com.lorvofen.wemeet.story.ui.StoryBelowDetailActivity;
import com.lorvofen.wemeet.story.util.TimeRatio;
import com.lorvofen.wemeet.story.widget.SectorProgressView;
import com.lorvofen.wemeet.utils.NetUtils;
import com.lorvofen.wemeet.widget.CachedToast;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Implements the raw LoaderCallbacks type, so the loader methods take and return untyped values
 * and cast them. The fragment keeps the shared fields: the views, the adapters, the current
 * cursors and the download state written by the receiver, all read by the adapters and listeners
 * below.
 */
public class MainStoryFragment extends AbstractFragment implements LoaderManager.LoaderCallbacks {

    private ImageLoader imageLoader = ImageLoader.getInstance();
    /**
     * Static, so every instance shares one options object. initImageOptions rebuilds it on each
     * onCreateView, and all adapters and refreshDownloadingStory pass it to displayImage.
     */
    private static DisplayImageOptions imageOptions;

    private CustomListView mineStoryList;
    private CustomListView recentUpdateList;
    private CustomListView allStoryList;
    private CustomHorizontalListView hotChannelList;
    private CustomHorizontalListView recommendList;
    private RecentUpdateAdapter recentUpdateAdapter;
    private AllStoryAdapter allStoryAdapter;
    private HotChannelAdapter hotChannelAdapter;
    private MineStoryAdapter mineStoryAdapter;
    private RecommendAdapter recommendAdapter;
    private RelativeLayout mineStoryInfo;
    private RelativeLayout recentUpdateInfo;
    private RelativeLayout allStoryInfo;
    private RelativeLayout hotChannelInfo;
    private RelativeLayout recommendChannelLayout;
    private SectorProgressView mineStoryProgress;
    private ImageView loadImage;
    private StoryListSyncTask refreshTask;
    private ChannelSyncTask channelSyncTask;
    private HotChannelRefreshTask hotChannelTask;
    private RecommendRefreshTask recommendTask;
    private ImageView mineStoryMoreButton;
    private ImageView mineStoryMoreTip;
    private MineStoryLoadTask mineStoryTask;
    private PullToRefreshScrollView pullToRefreshScroll;
    private View newMessageLine;
    private TextView mineStoryTitle;
    private TextView newMessageNum;
    List<SyncItem> syncItems;
    private MainStoryFragmentBroadcastReceiver downloadReceiver;
    /**
     * Written only by MainStoryFragmentBroadcastReceiver from a broadcast extra and null until the
     * first broadcast arrives. RecentUpdateAdapter, RecommendAdapter and refreshDownloadingStory
     * compare it as a string with String.valueOf of an author uid, so an author of uid 42 matches
     * only the exact text "42".
     */
    private String downloadingAuthorId;
    private String downloadingFeedId;
    Map<String, String> outSideModeSettings;
    NetUtils.NetworkType networkType;
    private LinearLayout newMessageLayout;

    private StoryActionListener actionListener;

    /**
     * Each cursor field holds the latest result for one loader id. onCursorLoaded swaps in the new
     * cursor and closes the previous one, and the load helpers walk these fields with moveToFirst
     * and moveToNext.
     */
    private Cursor allStoryCursor;
    private Cursor mineFeedCursor;
    private Cursor recentUpdateCursor;
    private Cursor myStoryCursor;
    private Cursor hotChannelCursor;
    private Cursor recommendRankCursor;
    private Cursor recommendStoryCursor;
    private Cursor hotChannelStoryCursor;
    private TextView noStoryButton;
    private ImageView cameraButton;
    private ImageView juweimiButton;
    private LinearLayout storyContainer;
    private LinearLayout noStoryTipLayout;
    /**
     * Tracks whether the user's feed list is expanded. It starts false, so the first tap on the
     * more button requests feeds and shows the list, and the next tap hides it.
     */
    private boolean loadingExpanded = false;


    @Override
    public void onLoadFinished(Loader loader, Object o) {
        // The callbacks are raw, so this only casts and forwards. Every loader created in
        // onCreateLoader produces a Cursor, which makes the cast hold for all nine ids.
        onCursorLoaded((Loader<Cursor>) loader, (Cursor) o);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflated with no parent, so layout params on the XML root are not resolved against a
        // container. The returned view is what onCreateView hands back to the fragment.
        final View v = inflater.inflate(R.layout.activity_main_story, null);

        // The application must be set before anything below runs, because the loaders, tasks,
        // adapters and listeners all reach the stores and the login user through it.
        application = (WeMeetApplication) getActivity().getApplicationContext();


        pullToRefreshScroll = (PullToRefreshScrollView) v.findViewById(R.id.meet_story_main_scroll);
        newMessageLayout = (LinearLayout) v.findViewById(R.id.meet_new_message);
        newMessageLine = v.findViewById(R.id.meet_new_message_line);
        noStoryButton = (TextView) v.findViewById(R.id.meet_no_story_btn);
        recommendChannelLayout = (RelativeLayout) v.findViewById(R.id.meet_recommend_channel);
        storyContainer = (LinearLayout) v.findViewById(R.id.meet_story_container);
        newMessageNum = (TextView) v.findViewById(R.id.story_new_message_num);
        cameraButton = (ImageView) v.findViewById(R.id.meet_back_to_camera);
        juweimiButton = (ImageView) v.findViewById(R.id.juweimi_go_to_juweimi);
        noStoryTipLayout = (LinearLayout) v.findViewById(R.id.meet_main_no_story_tip);
        mineStoryInfo = (RelativeLayout) v.findViewById(R.id.meet_mine_story_info);
        mineStoryTitle = (TextView) v.findViewById(R.id.meet_mine_story_title_name);
        hotChannelInfo = (RelativeLayout) v.findViewById(R.id.meet_hot_channel_info);
        recentUpdateInfo = (RelativeLayout) v.findViewById(R.id.meet_recent_update_info);
        allStoryInfo = (RelativeLayout) v.findViewById(R.id.meet_all_story_info);

        mineStoryProgress = (SectorProgressView) v.findViewById(R.id.meet_mine_story_img);
        recentUpdateList = (CustomListView) v.findViewById(R.id.meet_recent_update);
        allStoryList = (CustomListView) v.findViewById(R.id.meet_all_story);
        mineStoryList = (CustomListView) v.findViewById(R.id.meet_mine_story);
        hotChannelList = (CustomHorizontalListView) v.findViewById(R.id.meet_hot_channel);
        recommendList = (CustomHorizontalListView) v.findViewById(R.id.meet_recommend_listview);
        loadImage = (ImageView) v.findViewById(R.id.meet_load_img);
        mineStoryMoreButton = (ImageView) v.findViewById(R.id.meet_mine_story_more);
        mineStoryMoreTip = (ImageView) v.findViewById(R.id.meet_mine_story_more_tip);

        // Each id here has a matching branch in onCreateLoader and onCursorLoaded, so adding or
        // renaming a loader means changing all three places. restartLoader drops any existing
        // loader with the same id, so a recreated view gets fresh cursors instead of results from
        // an older view.
        getActivity().getSupportLoaderManager().restartLoader(270610, null, this);
        getActivity().getSupportLoaderManager().restartLoader(353381, null, this);
        getActivity().getSupportLoaderManager().restartLoader(202326, null, this);
        getActivity().getSupportLoaderManager().restartLoader(288886, null, this);
        getActivity().getSupportLoaderManager().restartLoader(91224, null, this);
        getActivity().getSupportLoaderManager().restartLoader(166226, null, this);
        getActivity().getSupportLoaderManager().restartLoader(143702, null, this);
        getActivity().getSupportLoaderManager().restartLoader(147814, null, this);
        getActivity().getSupportLoaderManager().restartLoader(147830, null, this);

        // These three values are read once per view creation from the sync DAO, the notify store
        // and NetUtils. They are not refreshed when the network or settings change later.
        syncItems = application.getStoryCore().getSyncDao().getDeleteSyncItems(application.getLoginUser().getUid());
        outSideModeSettings = application.getCoreClient().getNotifyStore().loadPref(application.getLoginUser().getUid(), "out_side_mode", 0);
        networkType = NetUtils.getNetworkType(application);


        // Order matters. initAdapters needs the list views found above, bindListeners refers to
        // adapters from inside its listeners, and the receiver is registered last because its
        // onReceive notifies adapters that must already exist.
        initAdapters();
        initImageOptions();
        bindListeners();
        registerDownloadReceiver();
        return v;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            markStoriesRead();
            if (mineStoryAdapter != null) {
                mineStoryAdapter.notifyDataSetChanged();
            }
            if (hotChannelAdapter != null) {
                hotChannelAdapter.notifyDataSetChanged();
            }
            if (recommendAdapter != null) {
                recommendAdapter.notifyDataSetChanged();
            }
            if (recentUpdateAdapter != null) {
                recentUpdateAdapter.notifyDataSetChanged();
            }
            if (allStoryAdapter != null) {
                allStoryAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (refreshTask != null) {
            refreshTask.cancel(true);
        }
        if (mineStoryTask != null) {
            mineStoryTask.cancel(true);
        }
        if (channelSyncTask != null) {
            channelSyncTask.cancel(true);
        }
        if (hotChannelTask != null) {
            hotChannelTask.cancel(true);
        }
        if (recommendTask != null) {
            recommendTask.cancel(true);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (downloadReceiver != null) {
            try {
                getActivity().unregisterReceiver(downloadReceiver);
                downloadReceiver = null;
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }

    }

    @Override
    public void onStart() {
        super.onStart();
        if (refreshTask != null) {
            refreshTask.cancel(true);
        }
        refreshTask = new MainStoryFragment.StoryListSyncTask(getActivity());
        refreshTask.execute();

        if (channelSyncTask != null) {
            channelSyncTask.cancel(true);
        }
        channelSyncTask = new MainStoryFragment.ChannelSyncTask(getActivity());
        channelSyncTask.execute();

        if (hotChannelTask != null) {
            hotChannelTask.cancel(true);
        }
        hotChannelTask = new MainStoryFragment.HotChannelRefreshTask(getActivity());
        hotChannelTask.execute();

        if (recommendTask != null) {
            recommendTask.cancel(true);
        }
        recommendTask = new MainStoryFragment.RecommendRefreshTask(getActivity());
        recommendTask.execute();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private void refreshEmptyState() {

        int allStory = application.getStoryCore().getStoryFeedStore().getUnreadCount(application.getLoginUser().getUid());
        int hotStory = application.getStoryCore().getSystemAccountDao().getSystemAccounts(application.getLoginUser().getUid()).size();


        if (allStory == 0 && hotStory == 0) {
            showNoStoryTip();
        } else {
            showStoryContainer();
        }
    }

    private void markStoriesRead() {
        // Marking read happens on a plain background thread so the store write stays off the main
        // thread. Nothing waits for it: the NotifyLoader's content observer is what refreshes the
        // badge afterwards.
        new Thread(new Runnable() {
            @Override
            public void run() {
                application.getStoryCore().getRecentMessageStore().markReadByCategory(application.getLoginUser().getUid(), 1);
            }
        }).start();
    }

    /**
     * Pulls the user's feed list from the server since the last stored feed time and saves it.
     * When it finishes or is cancelled, it stops the pull-to-refresh indicator, and on success it
     * restarts the story queue service.
     */
    private class StoryListSyncTask extends RequestDialogTask {

        public StoryListSyncTask(Context context) {
            super(context);
        }

        @Override
        protected void onCancelled(Object o) {
            onError((Response) o);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            pullToRefreshScroll.onRefreshComplete();
        }

        @Override
        protected void onPostExecute(Object o) {
            onResponse((Response) o);
        }

        @Override
        protected void onResponse(Response response) {
            super.onResponse(response);
            pullToRefreshScroll.onRefreshComplete();
            // Sends StoryQueueService the queue continue action after each successful sync, so
            // newly saved feeds can be picked up by the queue.
            Intent intent = new Intent(application, StoryQueueService.class);
            intent.setAction("com.lorvofen.wemeet.story.action.queue.continue");
            application.startService(intent);
            if (mineStoryAdapter != null) {
                mineStoryAdapter.notifyDataSetChanged();
            }
            if (recentUpdateAdapter != null) {
                recentUpdateAdapter.notifyDataSetChanged();
            }
            if (allStoryAdapter != null) {
                allStoryAdapter.notifyDataSetChanged();
            }
            if (recommendAdapter != null) {
                recommendAdapter.notifyDataSetChanged();
            }
        }

        @Override
        protected void onError(Response response) {
            super.onError(response);
            pullToRefreshScroll.onRefreshComplete();
        }

        @Override
        protected Response createEmptyResponse() {
            FeedApi feedApi = new FeedApi(application);
            // Passing the newest stored feed time makes the fetch incremental. With no stored
            // feeds the store decides the starting value, and the timestamp is sent as a decimal
            // string.
            long storyTimeStamp = application.getStoryCore().getStoryFeedStore().getLastFeedTime(application.getLoginUser().getUid());
            List<Feed> feeds = feedApi.listMyFeeds(String.valueOf(storyTimeStamp));
            if (feeds != null) {
                application.getStoryCore().getStoryFeedStore().saveFeeds(application.getLoginUser().getUid(), feeds);
            }
            QiniuConfigHolder.getInstance().refreshConfig(application);
            return super.createEmptyResponse();
        }
    }

    private void requestMineStories() {
        // Cancels any running load so only one request for the user's own feeds is in flight, then
        // sends the login uid as the uid parameter that sendRequest reads back.
        if (mineStoryTask != null) {
            mineStoryTask.cancel(true);
        }
        mineStoryTask = new MainStoryFragment.MineStoryLoadTask(getActivity());
        mineStoryTask.execute(new Request().addParam("uid", application.getLoginUser().getUid()));
    }

    /**
     * Refreshes the view and comment counts of the user's own feeds. It overrides sendRequest
     * instead of createEmptyResponse, so the uid must come in through the Request built by
     * requestMineStories.
     */
    private class MineStoryLoadTask extends RequestDialogTask {

        public MineStoryLoadTask(Context context) {
            super(context);
        }

        @Override
        protected void onPostExecute(Object o) {
            onResponse((Response) o);
        }

        @Override
        protected void onResponse(Response response) {
            super.onResponse(response);

            if (mineStoryAdapter != null) {
                mineStoryAdapter.notifyDataSetChanged();
            }

            if (recentUpdateAdapter != null) {
                recentUpdateAdapter.notifyDataSetChanged();
            }

            if (allStoryAdapter != null) {
                allStoryAdapter.notifyDataSetChanged();
            }
        }

        @Override
        protected Response sendRequest(Request request) {
            FeedApi feedApi = new FeedApi(application);
            long uid = request.getLongParam("uid");
            List<Feed> feeds = feedApi.listUserFeeds(uid);
            if (feeds != null) {
                application.getStoryCore().getStoryFeedStore().updateFeedCounts(feeds);
            }
            return super.createEmptyResponse();
        }

    }

    /**
     * One holder type serves the friend, recent-update and mine-story rows. Fields that a layout
     * does not contain stay null; for example, friend rows never set scanCountText, and mine rows
     * never set nameText.
     */
    class StoryViewHolder {
        private SectorProgressView progressView;
        private TextView nameText;
        private TextView timeText;
        private TextView scanCountText;
        private TextView commentCountText;
        private ImageView loadingImage;
        private ImageView loadingShade;
        private TextView loadingTipText;
    }


    private void initAdapters() {
        // PULL_FROM_START enables only the pull-down gesture, which is why onPullUpToRefresh below
        // is empty. The two horizontal lists take adapters through attachAdapter instead of
        // setAdapter.
        pullToRefreshScroll.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        mineStoryAdapter = new MineStoryAdapter(getActivity());
        recentUpdateAdapter = new RecentUpdateAdapter(getActivity());
        allStoryAdapter = new AllStoryAdapter(getActivity());
        hotChannelAdapter = new HotChannelAdapter(getActivity());
        recommendAdapter = new RecommendAdapter(getActivity());
        mineStoryList.setAdapter(mineStoryAdapter);
        recentUpdateList.setAdapter(recentUpdateAdapter);
        allStoryList.setAdapter(allStoryAdapter);
        hotChannelList.attachAdapter(hotChannelAdapter);
        recommendList.attachAdapter(recommendAdapter);
    }

    private void initImageOptions() {
        // Every fallback shows the loading drawable, so an empty URL (the adapters pass "" when no
        // local media exists) renders the placeholder. RGB_565 uses 2 bytes per pixel instead of
        // 4, so a 100 by 100 thumbnail decodes to 20000 bytes instead of 40000. Power-of-two
        // sampling shrinks larger sources further, and thumbnails are cached both in memory and on
        // disk.
        imageLoader = ImageLoader.getInstance();
        imageOptions = new DisplayImageOptions.Builder()
                .resetViewBeforeLoading(true)
                .showImageOnLoading(R.drawable.meet_story_info_loading)
                .showImageForEmptyUri(R.drawable.meet_story_info_loading)
                .showImageOnFail(R.drawable.meet_story_info_loading)
                .cacheInMemory(true)
                .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
                .decodingOptions(ImageUtils.createOptions(Bitmap.Config.RGB_565))
                .cacheOnDisk(true)
                .build();
    }

    private void bindListeners() {

        // Both the new-message bar and the mine-story tip open the recent message screen.
        newMessageLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), RecentMessageActivity.class);
                startActivity(intent);
            }
        });

        mineStoryMoreTip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), RecentMessageActivity.class);
                startActivity(intent);
            }
        });

        mineStoryInfo.setOnClickListener(new View.OnClickListener() {
            // Decides, for the user's own story, whether to open it, warn that it expired, or
            // queue a sync of the user's own feeds. Missing ids stay 0, and ids must be numeric
            // strings because parseLong throws on anything else.
            @Override
            public void onClick(View v) {
                Story story = null;
                long loadedId = 0;
                long viewedId = 0;
                long feedId = 0;
                // Walks every row and keeps the last one, so with three rows the story from row 3
                // is used. The same loop is repeated in refreshDownloadingStory.
                if (myStoryCursor != null && myStoryCursor.moveToFirst()) {
                    do {
                        story = StoryFeedStore.readStory(myStoryCursor);
                    } while (myStoryCursor.moveToNext());
                }
                if (story != null) {
                    if (story.getFeedLoadedID() != null) {
                        loadedId = Long.parseLong(story.getFeedLoadedID());
                    }
                    if (story.getFeedViewedID() != null) {
                        viewedId = Long.parseLong(story.getFeedViewedID());
                    }
                    if (story.getUpdateFeed() != null && story.getUpdateFeed().getFeedId() != null) {
                        feedId = Long.parseLong(story.getUpdateFeed().getFeedId());
                    }
                    // stories older than one day are expired
                    long createTime = application.getRunningTime() - 86400000;
                    // Opens the story when a newer feed is already loaded or nothing newer exists.
                    // With loaded 8 and viewed 5 it opens. With loaded 5, viewed 5 and update 7,
                    // neither part holds, so the else branch checks age and may queue a sync.
                    if (loadedId > viewedId || feedId <= viewedId) {
                        Intent intent = new IntentHelper.IntentBuilder(getActivity(), MyStoryDetailsActivity.class)
                                .build();
                        startActivity(intent);
                        getActivity().overridePendingTransition(0, 0);
                    } else {
                        // An update created more than a day before the app's running time only
                        // shows the expiry toast and queues nothing.
                        if (story.getUpdateFeed() != null && story.getUpdateFeed().getCreateAt() < createTime) {
                            CachedToast.showToastText(getActivity(), "Oops,此故事已过期啦~", Toast.LENGTH_SHORT).show();
                        } else {
                            // The login uid is passed as both the owner and the author, so the
                            // sync targets the user's own story.
                            application.getStoryCore().getSyncDao().addSyncTask(application.getLoginUser().getUid(), application.getLoginUser().getUid());
                        }

                    }


                }
            }
        });

        cameraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (actionListener != null) {
                    actionListener.onCameraClick();
                }
            }
        });

        juweimiButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (actionListener != null) {
                    actionListener.onJuweimiClick();
                }
            }
        });


        // Pull-down restarts the same four tasks as onStart, cancelling each previous instance
        // first. Each task completes the indicator on response, error or cancel.
        pullToRefreshScroll.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ScrollView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ScrollView> pullToRefreshBase) {
                if (refreshTask != null) {
                    refreshTask.cancel(true);
                }
                refreshTask = new MainStoryFragment.StoryListSyncTask(getActivity());
                refreshTask.execute();

                if (channelSyncTask != null) {
                    channelSyncTask.cancel(true);
                }
                channelSyncTask = new MainStoryFragment.ChannelSyncTask(getActivity());
                channelSyncTask.execute();

                if (hotChannelTask != null) {
                    hotChannelTask.cancel(true);
                }
                hotChannelTask = new MainStoryFragment.HotChannelRefreshTask(getActivity());
                hotChannelTask.execute();

                if (recommendTask != null) {
                    recommendTask.cancel(true);
                }
                recommendTask = new MainStoryFragment.RecommendRefreshTask(getActivity());
                recommendTask.execute();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ScrollView> pullToRefreshBase) {

            }
        });

        noStoryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), FriendAddActivity.class);
                getActivity().startActivity(intent);
            }
        });

        mineStoryMoreButton.setOnClickListener(new View.OnClickListener() {
            // Toggles the expanded list. Expanding issues a fresh requestMineStories so the counts
            // are current, while collapsing only hides the views and leaves any running request
            // alone.
            @Override
            public void onClick(View v) {
                if (!loadingExpanded) {
                    requestMineStories();
                    mineStoryList.setVisibility(View.VISIBLE);
                    mineStoryMoreTip.setVisibility(View.VISIBLE);
                    mineStoryMoreTip.setVisibility(View.VISIBLE);
                } else {
                    mineStoryList.setVisibility(View.GONE);
                    mineStoryMoreTip.setVisibility(View.GONE);
                    mineStoryMoreTip.setVisibility(View.GONE);
                }
                loadingExpanded = !loadingExpanded;
            }
        });

        mineStoryList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            // Opens the tapped feed only when its media has a local original URI, because only
            // then has it been downloaded. Otherwise it queues a sync for the feed's author and
            // redraws the list. The tag is set in MineStoryAdapter.getView, and a missing tag
            // would throw here.
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                Feed feed = (Feed) view.getTag(R.id.story_feed_id);
                if (feed.getMedia().getOriginalLocalUri() != null && !"".equals(feed.getMedia().getOriginalLocalUri())) {
                    Intent intent;
                    // Media type 1 goes to the video detail screen and every other type to the
                    // single-photo screen. Both carry the feed id.
                    if (feed.getMedia().getType() == 1) {
                        intent = new IntentHelper.IntentBuilder(getActivity(), SingleVideoStoryDetailsActivity.class)
                                .withFeedId(feed.getFeedId())
                                .build();
                    } else {
                        intent = new IntentHelper.IntentBuilder(getActivity(), SingleStoryDetailsActivity.class)
                                .withFeedId(feed.getFeedId())
                                .build();
                    }
                    startActivity(intent);
                    getActivity().overridePendingTransition(0, 0);
                } else {
                    application.getStoryCore().getSyncDao().addSyncTask(application.getLoginUser().getUid(), feed.getAuthor().getUid());
                    mineStoryAdapter.notifyDataSetChanged();
                }
            }

        });

        recentUpdateList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            // For a recent update, loaded > viewed means a newer feed is already on the device, so
            // the last-update screen opens for the author. For example, loaded 9 and viewed 7
            // opens it. Equal values, or no loaded id, queue a sync for the author and redraw so
            // the row can show its loading state.
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                Story story = (Story) view.getTag(R.id.story_story_id);
                long loadedId = 0;
                long viewedId = 0;
                long userId;
                if (story != null) {

                    if (story.getFeedLoadedID() != null) {
                        loadedId = Long.parseLong(story.getFeedLoadedID());
                    }
                    if (story.getFeedViewedID() != null) {
                        viewedId = Long.parseLong(story.getFeedViewedID());
                    }
                    userId = story.getAuthor().getUid();
                    if (loadedId > viewedId) {
                        Intent intent = new IntentHelper.IntentBuilder(getActivity(), LastUpdateStoryDetailsActivity.class)
                                .withFriendInfoId(userId)
                                .build();
                        startActivity(intent);
                        getActivity().overridePendingTransition(0, 0);
                    } else {
                        application.getStoryCore().getSyncDao().addSyncTask(application.getLoginUser().getUid(), story.getAuthor().getUid());
                        recentUpdateAdapter.notifyDataSetChanged();
                    }

                }
            }
        });

        allStoryList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            // Opens the author's full story list once a viewed feed exists. The inner viewed-feed
            // check repeats the outer one, so the else branch runs only when the loaded id is
            // exactly the empty string.
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                long userId;
                Story story = (Story) view.getTag(R.id.story_story_id);
                if (story != null && story.getViewedFeed() != null) {
                    // A null loaded id passes this test, because "".equals(null) is false, so a
                    // story with no loaded id still opens.
                    if (story.getViewedFeed() != null && !"".equals(story.getFeedLoadedID())) {
                        userId = story.getAuthor().getUid();
                        Intent intent = new IntentHelper.IntentBuilder(getActivity(), AllStoryDetailsActivity.class)
                                .withFriendInfoId(userId)
                                .build();
                        startActivity(intent);
                        getActivity().overridePendingTransition(0, 0);
                    } else {
                        application.getStoryCore().getSyncDao().addSyncTask(application.getLoginUser().getUid(), story.getAuthor().getUid());
                        allStoryAdapter.notifyDataSetChanged();
                    }
                }
            }
        });

        hotChannelList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            // Uses the same open-or-sync rule as the user's own story but without the age check. A
            // row with no matching story has a null tag, so the tap does nothing.
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

                Story story = (Story) view.getTag(R.id.story_story_id);
                long loadedId = 0;
                long viewedId = 0;
                long updateId = 0;
                long userId;
                if (story != null) {

                    if (story.getFeedLoadedID() != null) {
                        loadedId = Long.parseLong(story.getFeedLoadedID());
                    }
                    if (story.getFeedViewedID() != null) {
                        viewedId = Long.parseLong(story.getFeedViewedID());
                    }
                    if (story.getUpdateFeed() != null && story.getUpdateFeed().getFeedId() != null) {
                        updateId = Long.parseLong(story.getUpdateFeed().getFeedId());
                    }
                    userId = story.getAuthor().getUid();
                    // With loaded 4, viewed 4 and update 6, neither part holds, so a sync is
                    // queued for the channel author. With update 4 the feed has already been
                    // viewed and HotSpotActivity opens.
                    if (loadedId > viewedId || updateId <= viewedId) {
                        Intent intent = new IntentHelper.IntentBuilder(getActivity(), HotSpotActivity.class)
                                .withFriendInfoId(userId)
                                .build();
                        startActivity(intent);
                        getActivity().overridePendingTransition(0, 0);
                    } else {
                        application.getStoryCore().getSyncDao().addSyncTask(application.getLoginUser().getUid(), story.getAuthor().getUid());
                        hotChannelAdapter.notifyDataSetChanged();
                    }
                }
            }
        });

        recommendList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            // Handles recommended users in order: no story or no update feed shows the expiry
            // toast, an update older than a day shows it too, and a fresh update either opens
            // RecommendActivity or queues a sync.
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                Story story = (Story) view.getTag(R.id.story_story_id);
                long loadedId = 0;
                long viewedId = 0;
                long updateId = 0;
                long userId;
                if (story != null) {

                    if (story.getFeedLoadedID() != null) {
                        loadedId = Long.parseLong(story.getFeedLoadedID());
                    }
                    if (story.getFeedViewedID() != null) {
                        viewedId = Long.parseLong(story.getFeedViewedID());
                    }
                    if (story.getUpdateFeed() != null && story.getUpdateFeed().getFeedId() != null) {
                        updateId = Long.parseLong(story.getUpdateFeed().getFeedId());
                    }
                    userId = story.getAuthor().getUid();
                    // stories older than one day are expired
                    long createTime = application.getRunningTime() - 86400000;
                    if (story.getUpdateFeed() != null) {
                        if (story.getUpdateFeed().getCreateAt() < createTime) {
                            CachedToast.showToastText(getActivity(), "Oops,此故事已过期啦~", Toast.LENGTH_SHORT).show();
                        } else {
                            if (loadedId > viewedId || updateId <= viewedId) {
                                Intent intent = new IntentHelper.IntentBuilder(getActivity(), RecommendActivity.class)
                                        .withFriendInfoId(userId)
                                        .build();
                                startActivity(intent);
                                getActivity().overridePendingTransition(0, 0);
                            } else {
                                // A sync is queued only when the update is newer than what is
                                // loaded and the author has no sync item with status 1. For
                                // example, loaded 3, viewed 4 and update 6 with no sync item
                                // queues one, and tapping again while the status is 1 does
                                // nothing.
                                if (updateId > loadedId && (story.getSyncItem() == null || story.getSyncItem().getStatus() != 1)) {
                                    application.getStoryCore().getSyncDao().addSyncTask(application.getLoginUser().getUid(), userId);
                                    recommendAdapter.notifyDataSetChanged();
                                }
                            }
                        }
                    } else {
                        CachedToast.showToastText(getActivity(), "Oops,此故事已过期啦~", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    CachedToast.showToastText(getActivity(), "Oops,此故事已过期啦~", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Shows friend stories that have a viewed feed, using the friend row layout. Rows are built
     * from the stories list that loadAllStories fills from the viewed-story cursor.
     */
    private class AllStoryAdapter extends BaseAdapter {

        private Context context;
        private LayoutInflater inflater;
        List<Story> stories = new ArrayList<Story>();

        public AllStoryAdapter(Context context) {
            this.context = context;
            inflater = LayoutInflater.from(this.context);

        }

        /**
         * Copies the elements into the adapter's own list, so later changes to the caller's list
         * do not alter what is shown. Callers notify afterwards.
         */
        public void setStories(List<Story> stories) {
            this.stories.clear();
            this.stories.addAll(stories);
        }


        @Override
        public int getCount() {
            return stories.size();
        }

        @Override
        public Object getItem(int i) {
            return stories.get(i);
        }

        @Override
        public long getItemId(int i) { return i; }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            StoryViewHolder holder;
            if (view == null) {
                holder = new StoryViewHolder();
                view = inflater.inflate(R.layout.meet_main_friend_story_item, null);
                holder.progressView = (SectorProgressView) view.findViewById(R.id.meet_mine_story_pic);
                holder.nameText = (TextView) view.findViewById(R.id.meet_story_user_name);
                holder.timeText = (TextView) view.findViewById(R.id.meet_story_time);
                holder.loadingImage = (ImageView) view.findViewById(R.id.meet_load_img);
                holder.loadingTipText = (TextView) view.findViewById(R.id.meet_story_loading_tip);
                holder.loadingShade = (ImageView) view.findViewById(R.id.meet_story_loading_shade);
                view.setTag(holder);
            } else {
                holder = (StoryViewHolder) view.getTag();
            }

            Story story = stories.get(position);
            // The display name prefers the remark name, then the nickname, then the display
            // username, and stays "" when all are missing. Empty strings fall through to the next
            // choice.
            String name = "";
             if (story.getAuthor().getRemarkName() != null && !story.getAuthor().getRemarkName().equals("")) {
                name = story.getAuthor().getRemarkName();
            } else if (story.getAuthor().getNickname() != null && !story.getAuthor().getNickname().equals("")) {
                name = story.getAuthor().getNickname();
            } else if (story.getAuthor().getUsernameDisplay() != null) {
                name = story.getAuthor().getUsernameDisplay();
            }
            // Loading views start hidden and the name starts black on every bind, so only the
            // branches below turn them on.
            if (holder.loadingImage != null) {
                holder.loadingImage.setVisibility(View.GONE);
            }
            if (holder.loadingTipText != null) {
                holder.loadingTipText.setVisibility(View.GONE);
            }
            if (holder.loadingShade != null) {
                holder.loadingShade.setVisibility(View.GONE);
            }
            holder.nameText.setTextColor(getResources().getColor(R.color.meet_black_color));
            if (story != null && story.getViewedFeed() != null) {
                // The viewed feed's id must be a numeric string. A story without a viewed feed
                // keeps the reset state and gets no name, time or image.
                long updateId = Long.parseLong(story.getViewedFeed().getFeedId());
                long loadedId = 0;
                if (story.getFeedLoadedID() != null) {
                    loadedId = Long.parseLong(story.getFeedLoadedID());
                }

                holder.nameText.setText(name);
                holder.timeText.setText(TimeFormatter.formatTodayOrYesterday(CommonUtils.formatDateTime(story.getViewedFeed().getCreateAt())));
                // This holds only when nothing is loaded (loadedId 0) and either the viewed feed
                // id is positive or a sync item has status 1. In that case the name turns gray.
                // With loadedId 5 the first clause fails, so the name stays black.
                if(loadedId == 0 && (loadedId < updateId || (story.getSyncItem() != null && story.getSyncItem().getStatus() == 1))){
                    holder.loadingShade.setVisibility(View.GONE);
                    holder.nameText.setTextColor(getResources().getColor(R.color.meet_gray_color));
                }
                // Loading indicators are shown only while online. A partly loaded story (loaded 5
                // below viewed feed 8) with a status-1 sync item gets the spinner, the tip and a
                // gray name, while loaded 0 or loaded equal to the feed id keeps them hidden.
                if (NetUtils.isNetworkAvailable(context)) {
                    if ((loadedId != 0 && loadedId < updateId) && (story.getSyncItem() != null && story.getSyncItem().getStatus() == 1)) {
                        holder.loadingImage.setVisibility(View.VISIBLE);
                        holder.loadingTipText.setVisibility(View.VISIBLE);
                        holder.nameText.setTextColor(getResources().getColor(R.color.meet_gray_color));
                    } else if (loadedId == 0 || loadedId == updateId) {
                        holder.loadingImage.setVisibility(View.GONE);
                        holder.loadingTipText.setVisibility(View.GONE);
                    }
                }

                // The thumbnail URL is built only when the viewed media has a local original URI.
                // Otherwise it stays "", and the image options show the loading placeholder. Type
                // 1 media use the video thumbnail URL, and both are requested at 100 by 100.
                String imageUrl = "";
                if (story.getViewedFeed().getMedia().getOriginalLocalUri() != null && !story.getViewedFeed().getMedia().getOriginalLocalUri().equals("")) {
                    if (story.getViewedFeed().getMedia().getType() == 1) {
                        imageUrl = MediaItem.getVideoThumbImageUrl(story.getViewedFeed().getMedia().getImageFkey(), 100, 100);
                    } else {
                        imageUrl = MediaItem.getThumbImageUrl(story.getViewedFeed().getMedia().getImageFkey(), 100, 100);
                    }
                }
                imageLoader.displayImage(imageUrl, holder.progressView, imageOptions);
                holder.progressView.setPercent(TimeRatio.toPercent(story.getViewedFeed().getCreateAt(), application.getRunningTime()));
            }
            // Uses a keyed tag, which is stored apart from the holder set with setTag(Object), so
            // the click listener can read the story without disturbing the holder.
            view.setTag(R.id.story_story_id, story);
            return view;
        }
    }

    /**
     * Shows friends' latest updates from the updated-story cursor. Each row is gray and animated
     * while downloading, shaded while not yet downloaded, and plain once a newer feed is loaded.
     */
    private class RecentUpdateAdapter extends BaseAdapter {
        private Context context;
        private LayoutInflater inflater;

        private List<Story> stories = new ArrayList<Story>();

        public RecentUpdateAdapter(Context context) {
            this.context = context;
            inflater = LayoutInflater.from(this.context);

        }

        public void setStories(List<Story> stories) {
            this.stories.clear();
            this.stories.addAll(stories);
        }

        @Override
        public int getCount() {
            return stories.size();
        }

        @Override
        public Object getItem(int i) {
            return stories.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            StoryViewHolder holder;
            if (view == null) {
                holder = new StoryViewHolder();
                view = inflater.inflate(R.layout.meet_main_friend_story_item, null);
                holder.progressView = (SectorProgressView) view.findViewById(R.id.meet_mine_story_pic);
                holder.nameText = (TextView) view.findViewById(R.id.meet_story_user_name);
                holder.timeText = (TextView) view.findViewById(R.id.meet_story_time);
                holder.loadingImage = (ImageView) view.findViewById(R.id.meet_load_img);
                holder.loadingTipText = (TextView) view.findViewById(R.id.meet_story_loading_tip);
                holder.loadingShade = (ImageView) view.findViewById(R.id.meet_story_loading_shade);
                view.setTag(holder);
            } else {
                holder = (StoryViewHolder) view.getTag();
            }
            Story story = stories.get(position);
            String name = "";
            if (story.getAuthor().getRemarkName() != null && !story.getAuthor().getRemarkName().equals("")) {
                name = story.getAuthor().getRemarkName();
            } else if (story.getAuthor().getNickname() != null && !story.getAuthor().getNickname().equals("")) {
                name = story.getAuthor().getNickname();
            } else if (story.getAuthor().getUsernameDisplay() != null) {
                name = story.getAuthor().getUsernameDisplay();
            }

            holder.nameText.setText(name);
            // Assumes every recent-update story has an update feed, because its creation time is
            // read without a null check.
            holder.timeText.setText(TimeFormatter.formatTodayOrYesterday(CommonUtils.formatDateTime(story.getUpdateFeed().getCreateAt())));
            if (holder.loadingImage != null) {
                holder.loadingImage.setVisibility(View.GONE);
            }
            if (holder.loadingTipText != null) {
                holder.loadingTipText.setVisibility(View.GONE);
            }
            if (holder.loadingShade != null) {
                holder.loadingShade.setVisibility(View.GONE);
            }
            // The loading image's background must be an AnimationDrawable in the layout, or this
            // cast throws ClassCastException. The animation is stopped first so a recycled row
            // does not keep spinning.
            AnimationDrawable drawable = (AnimationDrawable) holder.loadingImage.getBackground();

            holder.nameText.setTextColor(getResources().getColor(R.color.meet_black_color));
            drawable.stop();
            if (story != null) {
                long loadedId = 0;
                if (story.getFeedLoadedID() != null) {
                    loadedId = Long.parseLong(story.getFeedLoadedID());
                }
                long viewedId = 0;
                if (story.getFeedViewedID() != null) {
                    viewedId = Long.parseLong(story.getFeedViewedID());
                }
                // A loaded id above the viewed id means new content is on the device and unseen,
                // so the row is shown plain with no shade. For example, loaded 12 and viewed 10
                // hides both indicators.
                if (loadedId != 0 && viewedId < loadedId) {
                    holder.loadingShade.setVisibility(View.GONE);
                    holder.loadingImage.setVisibility(View.GONE);
                    drawable.stop();
                } else {
                    // A row shows as downloading when its sync item has status 1, or when the
                    // receiver's current author id matches this author. The ids are compared as
                    // strings.
                    if ((story.getSyncItem() != null && story.getSyncItem().getStatus() == 1)
                            || (downloadingAuthorId != null && !downloadingAuthorId.equals("") && downloadingAuthorId.equals(String.valueOf(story.getAuthor().getUid())))) {
                        holder.loadingShade.setVisibility(View.VISIBLE);
                        holder.loadingImage.setVisibility(View.VISIBLE);
                        holder.nameText.setTextColor(getResources().getColor(R.color.meet_gray_color));
                        drawable.start();
                    } else {
                        holder.loadingShade.setVisibility(View.VISIBLE);
                        holder.loadingImage.setVisibility(View.GONE);
                        drawable.stop();
                    }
                }
                // The thumbnail always comes from the update feed's image key. Type 1 uses the
                // video thumbnail URL and every other type the photo URL, both at 100 by 100.
                String imageUrl = story.getUpdateFeed().getMedia().getType() == 1 ? MediaItem.getVideoThumbImageUrl(story.getUpdateFeed().getMedia().getImageFkey(), 100, 100)
                        : MediaItem.getThumbImageUrl(story.getUpdateFeed().getMedia().getImageFkey(), 100, 100);
                imageLoader.displayImage(imageUrl, holder.progressView, imageOptions);
                holder.progressView.setPercent(TimeRatio.toPercent(story.getUpdateFeed().getCreateAt(), application.getRunningTime()));
            }
            view.setTag(R.id.story_story_id, story);
            return view;
        }
    }

    /**
     * Lists the user's own feeds with time, view count and comment count. It is filled by
     * loadMineFeeds from the mine-feed cursor and refreshed after MineStoryLoadTask updates the
     * counts.
     */
    private class MineStoryAdapter extends BaseAdapter {
        private Context context;
        private LayoutInflater inflater;
        private List<Feed> feeds = new ArrayList<Feed>();

        public MineStoryAdapter(Context context) {

            this.context = context;
            inflater = LayoutInflater.from(this.context);

        }

        public void setFeeds(List<Feed> feeds) {
            this.feeds.clear();
            this.feeds.addAll(feeds);
        }

        @Override
        public int getCount() {
            return feeds.size();
        }

        @Override
        public Object getItem(int i) {
            return feeds.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            MainStoryFragment.StoryViewHolder holder;
            if (view == null) {
                holder = new MainStoryFragment.StoryViewHolder();
                view = inflater.inflate(R.layout.meet_main_story_item, null);
                holder.progressView = (SectorProgressView) view.findViewById(R.id.meet_mine_story_pic);
                holder.timeText = (TextView) view.findViewById(R.id.meet_story_time);
                holder.scanCountText = (TextView) view.findViewById(R.id.meet_story_mine_scan);
                holder.commentCountText = (TextView) view.findViewById(R.id.meet_story_mine_comment);
                holder.loadingImage = (ImageView) view.findViewById(R.id.meet_load_img);
                view.setTag(holder);
            } else {
                holder = (StoryViewHolder) view.getTag();
            }
            // The spinner is always hidden and stopped in this adapter. It is never started here,
            // so the mine rows only show the static thumbnail and the progress sector.
            AnimationDrawable drawable = (AnimationDrawable) holder.loadingImage.getBackground();
            holder.loadingImage.setVisibility(View.GONE);
            drawable.stop();
            final Feed feed = feeds.get(position);
            holder.timeText.setText(TimeFormatter.formatTodayOrYesterday(CommonUtils.formatDateTime(feed.getCreateAt())));
            // Counts are shown only when positive, so a feed with 0 views and 3 comments shows
            // only the comment count. Each count is turned into text by concatenating it with "",
            // because setText with a bare int would be read as a resource id.
            if (feed.getViewsCount() > 0) {
                holder.scanCountText.setVisibility(View.VISIBLE);
                holder.scanCountText.setText("" + feed.getViewsCount());
            } else {
                holder.scanCountText.setVisibility(View.GONE);
            }
            if (feed.getCommentCount() > 0) {
                holder.commentCountText.setVisibility(View.VISIBLE);
                holder.commentCountText.setText("" + feed.getCommentCount());
            } else {
                holder.commentCountText.setVisibility(View.GONE);
            }
            if (holder.loadingImage != null) {
                holder.loadingImage.setVisibility(View.GONE);
            }
            if (feed != null) {
                String imageUrl = "";
                // A thumbnail URL is built when the media has a local original URI or the id check
                // holds. Otherwise the URL stays "" and the placeholder from imageOptions shows.
                if ((feed.getMedia().getOriginalLocalUri() != null && !feed.getMedia().getOriginalLocalUri().equals(""))
                        || (feed.getFeedId().equals(Long.valueOf(feed.getLocalId())))) {
                    imageUrl = feed.getMedia().getType() == 1 ? MediaItem.getVideoThumbImageUrl(feed.getMedia().getImageFkey(), 100, 100)
                            : MediaItem.getThumbImageUrl(feed.getMedia().getImageFkey(), 100, 100);
                }
                imageLoader.displayImage(imageUrl, holder.progressView, imageOptions);
                holder.progressView.setPercent(TimeRatio.toPercent(feed.getCreateAt(), application.getRunningTime()));
            }
            // The listeners are set again on every bind, so a recycled row opens the detail screen
            // for the feed it now shows. They capture the final feed from this call.
            holder.scanCountText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new IntentHelper.IntentBuilder(getActivity(), StoryBelowDetailActivity.class)
                            .withFeedId(feed.getFeedId())
                            .build();
                    startActivity(intent);
                }
            });
            holder.commentCountText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new IntentHelper.IntentBuilder(getActivity(), StoryBelowDetailActivity.class)
                            .withFeedId(feed.getFeedId())
                            .build();
                    startActivity(intent);
                }
            });
            // The mine-list click handler reads this keyed tag to decide between opening the feed
            // and queuing a sync.
            view.setTag(R.id.story_feed_id, feed);
            return view;
        }
    }

    /**
     * Shared by the hot-channel and recommend rows. nameText is found only in the recommend layout
     * and stays null for hot-channel rows.
     */
    private static class ChannelViewHolder {
        private TextView nameText;
        private CircularImage avatarView;
        private ImageView loadingShade;
        private ImageView loadingImage;
    }

    /**
     * Shows one row per system account, paired with that account's story if one has been loaded.
     * Accounts and stories arrive separately from two loaders, so a row can render before its
     * story arrives.
     */
    private class HotChannelAdapter extends BaseAdapter {
        private int selectedPosition = -1;
        private Context context;
        private LayoutInflater inflater;

        private List<SystemAccount> accounts = new ArrayList<SystemAccount>();
        private List<Story> stories = new ArrayList<Story>();

        public HotChannelAdapter(Context context) {

            this.context = context;
            inflater = LayoutInflater.from(this.context);

        }

        public void setAccounts(List<SystemAccount> accounts) {
            this.accounts.clear();
            this.accounts.addAll(accounts);
        }

        public void setStories(List<Story> stories) {
            this.stories.clear();
            this.stories.addAll(stories);
        }

        @Override
        public int getCount() {
            // The row count follows the accounts alone. Stories only decorate rows, so stories
            // whose author has no account never appear.
            return accounts.size();
        }

        @Override
        public Object getItem(int i) {
            return accounts.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            Story story = null;
            ChannelViewHolder holder;
            if (view == null) {
                holder = new ChannelViewHolder();
                view = inflater.inflate(R.layout.meet_main_hot_channel_item, null);
                holder.avatarView = (CircularImage) view.findViewById(R.id.meet_hot_channel_icon);
                holder.loadingShade = (ImageView) view.findViewById(R.id.meet_hot_loading_shade);
                holder.loadingImage = (ImageView) view.findViewById(R.id.meet_hot_load_img);
                view.setTag(holder);
            } else {
                holder = (ChannelViewHolder) view.getTag();
            }
            // Selection comes only from selectedPosition. Because this field starts at -1, rows
            // render unselected unless it is set to a row index.
            if (position == selectedPosition) {
                view.setSelected(true);
            } else {
                view.setSelected(false);
            }
            SystemAccount account = accounts.get(position);
            // Matches by comparing the string form of the story author's uid with the account uid.
            // When several stories match, the last one wins.
            for (int i = 0; i < stories.size(); i++) {
                if (String.valueOf(stories.get(i).getAuthor().getUid()).equals(accounts.get(position).getUid())) {
                    story = stories.get(i);
                }
            }
            if (holder.loadingImage != null) {
                holder.loadingImage.setVisibility(View.GONE);
            }
            if (holder.loadingShade != null) {
                holder.loadingShade.setVisibility(View.GONE);
            }
            // The background must be an AnimationDrawable, as in the other adapters. Stopping it
            // here clears any animation left on a recycled row.
            AnimationDrawable drawable = (AnimationDrawable) holder.loadingImage.getBackground();

            drawable.stop();
            if (story != null) {
                // A channel with a story shows the thumbnail of its first avatar. One without a
                // story shows its second avatar at 1196 and no indicators.
                String thumbPhotourl = SystemAccount.getThumbPhotoUrl(account.getAvatar1(), application);
                imageLoader.displayImage(thumbPhotourl, holder.avatarView, imageOptions);
                long loadedId = 0;
                if (story.getFeedLoadedID() != null) {
                    loadedId = Long.parseLong(story.getFeedLoadedID());
                }
                long viewedId = 0;
                if (story.getViewedFeed() != null) {
                    // Unlike the other adapters, this uses the viewed feed's local id, not the
                    // parsed viewed-id string, so it compares the loaded id against a local row
                    // id.
                    viewedId = story.getViewedFeed().getLocalId();
                }
                if (loadedId != 0 && viewedId < loadedId) {
                    holder.loadingShade.setVisibility(View.GONE);
                    holder.loadingImage.setVisibility(View.GONE);
                    drawable.stop();
                } else {
                    // The spinner shows only when loaded equals viewed and a sync item has status
                    // 1. For example, loaded 0, viewed 0 and status 1 animates, while loaded 0,
                    // viewed 0 and no sync item gives only the shade.
                    if (loadedId == viewedId && (story.getSyncItem() != null && story.getSyncItem().getStatus() == 1)) {
                        holder.loadingShade.setVisibility(View.VISIBLE);
                        holder.loadingImage.setVisibility(View.VISIBLE);
                        drawable.start();
                    } else {
                        holder.loadingShade.setVisibility(View.VISIBLE);
                        holder.loadingImage.setVisibility(View.GONE);
                        drawable.stop();
                    }
                }
            } else {
                String backgroundurl = SystemAccount.getThumbPhotoUrl(account.getAvatar2(), application);
                imageLoader.displayImage(backgroundurl, holder.avatarView, imageOptions);
                drawable.stop();
            }
            // The tag is null when no story matched, which makes a tap on that channel do nothing.
            view.setTag(R.id.story_story_id, story);
            return view;
        }
    }


    /**
     * Pulls hot channels since the newest stored system feed time, then stores the non-empty
     * channels and all of their feeds. It also finishes the shared pull-to-refresh indicator.
     */
    public class ChannelSyncTask extends RequestDialogTask {
        public ChannelSyncTask(Context context) {
            super(context);
        }

        @Override
        protected void onCancelled(Object o) {
            onError((Response) o);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            pullToRefreshScroll.onRefreshComplete();
        }

        @Override
        protected void onPostExecute(Object o) {
            onResponse((Response) o);
        }

        @Override
        protected void onResponse(Response response) {
            super.onResponse(response);
            pullToRefreshScroll.onRefreshComplete();
            refreshEmptyState();

            if (response.getBooleanParam("result") && hotChannelAdapter != null) {
                hotChannelAdapter.notifyDataSetChanged();
            }
        }

        @Override
        protected void onError(Response response) {
            super.onError(response);
            pullToRefreshScroll.onRefreshComplete();
        }

        @Override
        protected Response createEmptyResponse() {
            boolean result = false;
            ChannelApi channelApi = new ChannelApi(getActivity());
            long storyTimeStamp = application.getStoryCore().getStoryFeedStore().getLastSystemFeedTime(application.getLoginUser().getUid());
            List<HotChannal> channels = channelApi.getHotChannels(String.valueOf(storyTimeStamp));
            List<Feed> feeds = new ArrayList<Feed>();
            if (channels != null) {
                List<HotChannal> nonEmptyChannels = new ArrayList<HotChannal>();
                for (int i = 0; i < channels.size(); i++) {
                    feeds.addAll(channels.get(i).getStory_list());
                    if (channels.get(i).getStory_list().size() > 0) {
                        nonEmptyChannels.add(channels.get(i));
                    }
                }
                if (nonEmptyChannels.size() > 0) {
                    application.getStoryCore().getStoryFeedStore().saveHotChannels(nonEmptyChannels);
                    result = true;
                }

                if (feeds != null && feeds.size() > 0) {
                    application.getStoryCore().getStoryFeedStore().saveFeeds(application.getLoginUser().getUid(), feeds);
                    result = true;
                }
            }
            return super.createEmptyResponse()
                    .addParam("result", result);
        }
    }

    /**
     * Fetches system accounts newer than the latest stored timestamp and writes them both to the
     * story feed store and to the roster store.
     */
    public class HotChannelRefreshTask extends RequestDialogTask {


        public HotChannelRefreshTask(Context context) {
            super(context);
        }

        @Override
        protected void onPostExecute(Object o) {
            onResponse((Response) o);
        }

        @Override
        protected void onResponse(Response response) {
            super.onResponse(response);
            // Redraws only when saveSystemAccounts reported a change. The account list itself is
            // replaced later by loadHotChannels when the channel loader reloads.
            if (response.getBooleanParam("result")) {
                hotChannelAdapter.notifyDataSetChanged();
            }
        }

        @Override
        protected Response createEmptyResponse() {
            boolean result = false;
            ChannelApi channelApi = new ChannelApi(getActivity());
            long ts = application.getStoryCore().getSystemAccountDao().getLatestTimestamp(application.getLoginUser().getUid());
            List<SystemAccount> accounts = channelApi.getSystemAccounts(String.valueOf(ts));
            if (accounts != null && accounts.size() > 0) {
                result = application.getStoryCore().getStoryFeedStore().saveSystemAccounts(application.getLoginUser().getUid(), accounts);
                application.getCoreClient().getRosterStore().syncSystemAccounts(application.getLoginUser().getUid(), accounts);
            }
            // The response is built directly instead of through the base createEmptyResponse, and
            // carries only the result flag.
            return new Response.Builder().getResponse()
                    .addParam("result", result);
        }
    }

    /**
     * Shows recommended users ranked by the promote-rank store, each optionally paired with the
     * user's story. Rows show avatar and name always, and download indicators only when a story
     * exists.
     */
    public class RecommendAdapter extends BaseAdapter {
        private int selectedPosition = -1;
        private Context context;
        private LayoutInflater inflater;

        private List<PromoteRank> ranks = new ArrayList<PromoteRank>();
        private List<Story> stories = new ArrayList<Story>();

        public RecommendAdapter(Context context) {

            this.context = context;
            inflater = LayoutInflater.from(this.context);

        }

        public void setRanks(List<PromoteRank> ranks) {
            this.ranks.clear();
            this.ranks.addAll(ranks);
        }

        public void setStories(List<Story> stories) {
            this.stories.clear();
            this.stories.addAll(stories);
        }

        @Override
        public int getCount() {
            return ranks.size();
        }

        @Override
        public Object getItem(int position) {
            return ranks.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {

            Story story = null;
            ChannelViewHolder holder;

            if (view == null) {
                holder = new ChannelViewHolder();
                view = inflater.inflate(R.layout.meet_main_recommend_channel_item, null);
                holder.nameText = (TextView) view.findViewById(R.id.meet_recommend_channel_name);
                holder.avatarView = (CircularImage) view.findViewById(R.id.meet_recommend_channel_icon);
                holder.loadingShade = (ImageView) view.findViewById(R.id.meet_recommend_loading_shade);
                holder.loadingImage = (ImageView) view.findViewById(R.id.meet_recommend_load_img);
                view.setTag(holder);
            } else {
                holder = (ChannelViewHolder) view.getTag();
            }

            if (position == selectedPosition) {
                view.setSelected(true);
            } else {
                view.setSelected(false);
            }

            // Each row comes from the rank list. The story match below compares the string forms
            // of both uids, and the last match wins.
            PromoteRank ranker = ranks.get(position);

            for (int i = 0; i < stories.size(); i++) {
                if (String.valueOf(stories.get(i).getAuthor().getUid()).equals(String.valueOf(ranks.get(position).getUser().getUid()))) {
                    story = stories.get(i);
                }
            }
            if (holder.loadingImage != null) {
                holder.loadingImage.setVisibility(View.GONE);
            }
            if (holder.loadingShade != null) {
                holder.loadingShade.setVisibility(View.GONE);
            }
            AnimationDrawable drawable = (AnimationDrawable) holder.loadingImage.getBackground();
            drawable.stop();
            // Avatar and display name are shown whether or not a story was matched, unlike hot
            // channels, which switch avatars.
            String avatarurl = SystemAccount.getThumbPhotoUrl(ranker.getUser().getAvatar(), application);
            ImageDisplayHelper.displaySampledUserHead(context, avatarurl, holder.avatarView);
            holder.nameText.setText(User.getDisplayName(ranker.getUser()));
            if (story != null) {
                long loadedId = 0;
                if (story.getFeedLoadedID() != null) {
                    loadedId = Long.parseLong(story.getFeedLoadedID());
                }
                long viewedId = 0;
                if (story.getFeedViewedID() != null) {
                    viewedId = Long.parseLong(story.getFeedViewedID());
                }
                long updateId = 0;
                if (story.getUpdateFeed() != null && story.getUpdateFeed().getFeedId() != null) {
                    updateId = Long.parseLong(story.getUpdateFeed().getFeedId());
                }
                // The cutoff is the running time minus 86400000 ms, one day, so an update created
                // 25 hours earlier counts as expired.
                long createTime = application.getRunningTime() - 86400000;
                // Plain state means a newer feed is already loaded (viewed 3, loaded 5) or nothing
                // is newer than what was viewed (update 4, viewed 4). Either way no indicator
                // shows.
                if (viewedId < loadedId || updateId <= viewedId) {
                    holder.loadingShade.setVisibility(View.GONE);
                    holder.loadingImage.setVisibility(View.GONE);
                    drawable.stop();
                } else {
                    // An in-progress download comes from the broadcast author id or from a sync
                    // item with status 1. Like the other adapters, this compares strings, so the
                    // author id does not need to be numeric.
                    if ((downloadingAuthorId != null && downloadingAuthorId.equals(String.valueOf(story.getAuthor().getUid())))
                            || (story.getSyncItem() != null && story.getSyncItem().getStatus() == 1)) {
                        holder.loadingShade.setVisibility(View.VISIBLE);
                        holder.loadingImage.setVisibility(View.VISIBLE);
                        holder.nameText.setTextColor(getResources().getColor(R.color.meet_gray_color));
                        drawable.start();
                    } else {
                        // A story that has not been downloaded and is over a day old shows no
                        // shade, since tapping it only gives the expiry toast. A fresh one gets
                        // the shade to signal it can be fetched.
                        if (story.getUpdateFeed() != null && story.getUpdateFeed().getCreateAt() < createTime) {
                            holder.loadingShade.setVisibility(View.GONE);
                            holder.loadingImage.setVisibility(View.GONE);
                            drawable.stop();
                        } else {
                            holder.loadingShade.setVisibility(View.VISIBLE);
                            holder.loadingImage.setVisibility(View.GONE);
                            drawable.stop();
                        }
                    }
                }
            } else {
                // With no story for this user, both indicators stay hidden and a tap shows the
                // expiry toast.
                holder.loadingShade.setVisibility(View.GONE);
                holder.loadingImage.setVisibility(View.GONE);
                drawable.stop();
            }
            view.setTag(R.id.story_story_id, story);
            return view;
        }
    }

    /**
     * Refreshes the promote ranking and then asks for the ranked users' stories in batches. When
     * anything was saved, it tells the rank store to notify its listeners.
     */
    public class RecommendRefreshTask extends RequestDialogTask {


        public RecommendRefreshTask(Context context) {
            super(context);
        }

        @Override
        protected void onPostExecute(Object o) {
            onResponse((Response) o);
        }

        @Override
        protected void onResponse(Response response) {
            super.onResponse(response);
            if (response.getBooleanParam("result")) {
                recommendAdapter.notifyDataSetChanged();
            }
        }

        @Override
        protected Response createEmptyResponse() {
            boolean result = false;
            PromoteApi promoteApi = new PromoteApi(getActivity());
            long updateTime = application.getStoryCore().getPromoteRankStore().getPromoteRankUpdatedAt(application.getLoginUser().getUid());
            List<PromoteRank> ranks = promoteApi.getPromoteRank(String.valueOf(updateTime));
            result = application.getStoryCore().getPromoteRankStore().savePromoteRanks(application.getLoginUser().getUid(), ranks);
            long count = 10;
            Cursor rankCursor = application.getStoryCore().getPromoteRankStore().queryPromoteRankCandidates(application.getLoginUser().getUid());
            // request the stories of the ranked users in batches of ten
            for (int i = rankCursor.getCount(); i > 0; i = i - 10) {
                long userID = 0;
                String userids = "";
                String times = "";
                int j = 0;
                while (rankCursor.moveToNext()) {
                    userID = rankCursor.getLong(rankCursor.getColumnIndex("uid"));
                    // Ids and times are joined as comma-terminated lists in the same order. For
                    // uids 7 and 9 with times 100 and 200 this sends "7,9," and "100,200,", so the
                    // server receives both lists row by row.
                    userids = userids + userID + ",";
                    long timestamp = rankCursor.getLong(rankCursor.getColumnIndex("maxTime"));
                    times = times + timestamp + ",";
                    j += 1;
                    if (j >= count) {
                        break;
                    }
                }
                // One request per batch. Null or empty replies are skipped without touching
                // result.
                List<Feed> stories = promoteApi.getPromoteStories(userids, times);
                if (stories != null && stories.size() > 0) {
                    result = application.getStoryCore().getStoryFeedStore().saveFeeds(application.getLoginUser().getUid(), stories);

                }
            }
            // Sends the store's change notification only when a save succeeded, so the rank and
            // story loaders reload only when there is new data.
            if (result) {
                application.getStoryCore().getPromoteRankStore().notifyPromoteRankChanged();
            }
            return new Response.Builder().getResponse()
                    .addParam("result", result);
        }
    }

    private void registerDownloadReceiver() {
        // Reuses an existing receiver object and registers it on the activity for the
        // auto-download change action. A registration error is caught and printed so view creation
        // continues.
        if (downloadReceiver == null) {
            downloadReceiver = new MainStoryFragment.MainStoryFragmentBroadcastReceiver();
        }
        try {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.lorvofen.wemeet.base.ui.MainStory.intent.action.AUTO_DOWNLOAD_CHANGE_ACTION");
            getActivity().registerReceiver(downloadReceiver, intentFilter);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }


    /**
     * Records the author and feed currently being downloaded from the broadcast extras. It redraws
     * the recent-update, recommend and mine lists, because the first two compare
     * downloadingAuthorId with each row's author.
     */
    public class MainStoryFragmentBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String authorId = intent.getStringExtra("EXTRA_CURRENT_DOWNLOADING_STORY_AUTHORID");
            String feedId = intent.getStringExtra("EXTRA_CURRENT_DOWNLOADING_FEEDID");
            downloadingAuthorId = authorId;
            downloadingFeedId = feedId;
            recentUpdateAdapter.notifyDataSetChanged();
            recommendAdapter.notifyDataSetChanged();
            mineStoryAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return id == 270610 ? new NotifyLoader(getActivity())
                : id == 353381 ? new StoryCursorLoader(getActivity())
                : id == 202326 ? new MineFeedLoader(getActivity())
                : id == 288886 ? new RecentUpdateLoader(getActivity())
                : id == 91224 ? new AllStoryLoader(getActivity())
                : id == 166226 ? new HotChannelLoader(getActivity())
                : id == 143702 ? new HotChannelStoryLoader(getActivity())
                : id == 147814 ? new RecommendRankLoader(getActivity())
                : id == 147830 ? new RecommendStoryLoader(getActivity()) :
                null;
    }

    public void onCursorLoaded(Loader<Cursor> loader, Cursor data) {
        // A null cursor is ignored and leaves the previous cursor and list as they were. Each
        // branch swaps in the new cursor, closes the one it replaces, then fills or hides its
        // section.
        if (data != null) {
            if (loader.getId() == 270610) {
                updateNewMessageBadge(data);
            } else if (loader.getId() == 353381) {
                // The identity check prevents closing the cursor just stored when the loader
                // delivers the same object again.
                Cursor oldCursor = myStoryCursor;
                if (oldCursor != data) {
                    myStoryCursor = data;
                    if (oldCursor != null) {
                        oldCursor.close();
                    }
                }
                // An empty story-flow cursor does not hide the mine-story header; only
                // refreshDownloadingStory makes it visible.
                if (myStoryCursor.getCount() > 0) {
                    refreshDownloadingStory();
                }
            } else if (loader.getId() == 202326) {
                Cursor oldCursor = mineFeedCursor;
                if (oldCursor != data) {
                    mineFeedCursor = data;
                    if (oldCursor != null) {
                        oldCursor.close();
                    }
                }
                // An empty mine-feed cursor hides the mine-story header and list. One or more rows
                // rebuild the feed list.
                if (mineFeedCursor.getCount() > 0) {
                    loadMineFeeds();
                } else {
                    hideMineStoryViews();
                }
            } else if (loader.getId() == 288886) {
                Cursor oldCursor = recentUpdateCursor;
                if (oldCursor != data) {
                    recentUpdateCursor = data;
                    if (oldCursor != null) {
                        oldCursor.close();
                    }
                }
                if (recentUpdateCursor.getCount() > 0) {
                    loadRecentUpdates();
                } else {
                    hideRecentUpdateViews();
                }
            } else if (loader.getId() == 91224) {
                Cursor oldCursor = allStoryCursor;
                if (oldCursor != data) {
                    allStoryCursor = data;
                    if (oldCursor != null) {
                        oldCursor.close();
                    }
                }
                if (allStoryCursor.getCount() > 0) {
                    loadAllStories();
                } else {
                    hideAllStoryViews();
                }
            } else if (loader.getId() == 166226) {
                Cursor oldCursor = hotChannelCursor;
                if (oldCursor != data) {
                    hotChannelCursor = data;
                    if (oldCursor != null) {
                        oldCursor.close();
                    }
                }
                if (hotChannelCursor.getCount() > 0) {
                    loadHotChannels();
                } else {
                    hideHotChannelViews();
                }
            } else if (loader.getId() == 143702) {
                Cursor oldCursor = hotChannelStoryCursor;
                if (oldCursor != data) {
                    hotChannelStoryCursor = data;
                    if (oldCursor != null) {
                        oldCursor.close();
                    }
                }
                // No hide branch here, so an empty hot-channel story cursor leaves the adapter's
                // previous stories in place.
                if (hotChannelStoryCursor.getCount() > 0) {
                    loadHotChannelStories();
                }
            } else if (loader.getId() == 147814) {
                Cursor oldCursor = recommendRankCursor;
                if (oldCursor != data) {
                    recommendRankCursor = data;
                    if (oldCursor != null) {
                        oldCursor.close();
                    }
                }
                if (recommendRankCursor.getCount() > 0) {
                    loadRecommendRanks();
                } else {
                    hideRecommendViews();
                }
            } else if (loader.getId() == 147830) {
                Cursor oldCursor = recommendStoryCursor;
                if (oldCursor != data) {
                    recommendStoryCursor = data;
                    if (oldCursor != null) {
                        oldCursor.close();
                    }
                }
                if (recommendStoryCursor.getCount() > 0) {
                    // As with hot channels, an empty result keeps the previous recommended
                    // stories.
                    loadRecommendStories();
                }
            }
        }
    }

    @Override
    public void onLoaderReset(Loader loader) {

    }


    private void hideAllStoryViews() {
        allStoryInfo.setVisibility(View.GONE);
        allStoryList.setVisibility(View.GONE);
    }

    private void hideRecentUpdateViews() {
        recentUpdateInfo.setVisibility(View.GONE);
        recentUpdateList.setVisibility(View.GONE);
    }

    private void hideMineStoryViews() {
        mineStoryInfo.setVisibility(View.GONE);
        mineStoryList.setVisibility(View.GONE);
    }

    private void hideHotChannelViews() {
        // These two helpers check for null views before hiding. The other three assume their views
        // were found in onCreateView.
        if (hotChannelInfo != null && hotChannelList != null) {
            hotChannelInfo.setVisibility(View.GONE);
            hotChannelList.setVisibility(View.GONE);
        }
    }

    private void hideRecommendViews() {
        if (recommendChannelLayout != null && recommendList != null) {
            recommendChannelLayout.setVisibility(View.GONE);
            recommendList.setVisibility(View.GONE);
        }
    }

    private void loadMineFeeds() {
        // Reads every row with its author joined in and replaces the adapter's feeds. An empty or
        // null cursor gives an empty list.
        final List<Feed> feeds = new ArrayList<Feed>();
        if (mineFeedCursor != null && mineFeedCursor.moveToFirst()) {
            do {
                feeds.add(StoryFeedStore.readFeedWithAuthor(mineFeedCursor));
            } while (mineFeedCursor.moveToNext());
        }

        if (mineStoryAdapter != null) {
            mineStoryAdapter.setFeeds(feeds);
            mineStoryAdapter.notifyDataSetChanged();
        }
    }

    public void refreshDownloadingStory() {
        // Takes the last row of the story-flow cursor as the user's own story and updates the
        // header spinner and thumbnail. It runs on each delivery of that cursor with at least one
        // row.
        Story story = null;
        if (myStoryCursor != null && myStoryCursor.moveToFirst()) {
            do {
                story = StoryFeedStore.readStory(myStoryCursor);

            } while (myStoryCursor.moveToNext());
        }
        // The header is shown and the spinner reset before the checks, so a story without ids ends
        // with a visible header and no animation.
        mineStoryInfo.setVisibility(View.VISIBLE);
        mineStoryTitle.setVisibility(View.VISIBLE);
        loadImage.setVisibility(View.GONE);
        AnimationDrawable drawable = (AnimationDrawable) loadImage.getBackground();
        drawable.stop();
        if (story != null) {
            long loadedId = 0;
            if (story.getFeedLoadedID() != null) {
                loadedId = Long.parseLong(story.getFeedLoadedID());
            }
            long viewedId = 0;
            if (story.getFeedViewedID() != null) {
                viewedId = Long.parseLong(story.getFeedViewedID());
            }
            // Uses the same rule as recent updates: loaded above viewed means ready and no
            // spinner. Otherwise a status-1 sync item or a non-empty matching download author
            // starts the animation.
            if (loadedId != 0 && viewedId < loadedId) {
                loadImage.setVisibility(View.GONE);
                drawable.stop();
            } else {
                if ((story.getSyncItem() != null && story.getSyncItem().getStatus() == 1)
                        || (downloadingAuthorId != null && !downloadingAuthorId.equals("") && downloadingAuthorId.equals(String.valueOf(story.getAuthor().getUid())))) {
                    loadImage.setVisibility(View.VISIBLE);
                    drawable.start();
                } else {
                    loadImage.setVisibility(View.GONE);
                    drawable.stop();
                }
            }
            String imageUrl = "";
            // A thumbnail URL is built only when the update feed has a non-empty image key and a
            // local original URI. Type 0 uses the photo thumbnail, and every other type the video
            // thumbnail.
            if (story.getUpdateFeed() != null && story.getUpdateFeed().getMedia().getImageFkey() != null && !story.getUpdateFeed().getMedia().getImageFkey().equals("")) {
                if (story.getUpdateFeed().getMedia().getOriginalLocalUri() != null && !story.getUpdateFeed().getMedia().getOriginalLocalUri().equals("")) {
                    if (story.getUpdateFeed().getMedia().getType() == 0) {
                        imageUrl = MediaItem.getThumbImageUrl(story.getUpdateFeed().getMedia().getImageFkey(), 100, 100);
                    } else {
                        imageUrl = MediaItem.getVideoThumbImageUrl(story.getUpdateFeed().getMedia().getImageFkey(), 100, 100);
                    }
                }
                if (imageUrl != null && !"".equals(imageUrl)) {
                    imageLoader.displayImage(imageUrl, mineStoryProgress, imageOptions);
                } else {
                    // With an image key but no local media, the header shows the loading drawable
                    // instead of requesting an empty URL.
                    mineStoryProgress.setBackground(R.drawable.meet_story_info_loading);
                }
            }
            // This is skipped when the story has no update feed. The sector shows how far the
            // update's age has moved through the period TimeRatio measures.
            if (story.getUpdateFeed() != null) {
                mineStoryProgress.setPercent(TimeRatio.toPercent(story.getUpdateFeed().getCreateAt(), application.getRunningTime()));
            }
        }
    }


    private void loadRecentUpdates() {
        // Rechecks the empty state on each recent-update load before showing the section, since
        // new updates can replace the no-story tip.
        refreshEmptyState();
        recentUpdateInfo.setVisibility(View.VISIBLE);
        recentUpdateList.setVisibility(View.VISIBLE);
        final List<Story> stories = new ArrayList<Story>();
        if (recentUpdateCursor != null && recentUpdateCursor.moveToFirst()) {
            do {
                stories.add(StoryFeedStore.readStory(recentUpdateCursor));
            } while (recentUpdateCursor.moveToNext());
        }
        if (recentUpdateAdapter != null) {
            recentUpdateAdapter.setStories(stories);
            recentUpdateAdapter.notifyDataSetChanged();
        }
    }

    private void loadAllStories() {

        allStoryInfo.setVisibility(View.VISIBLE);
        allStoryList.setVisibility(View.VISIBLE);
        final List<Story> stories = new ArrayList<Story>();
        if (allStoryCursor != null && allStoryCursor.moveToFirst()) {
            do {
                stories.add(StoryFeedStore.readStory(allStoryCursor));
            } while (allStoryCursor.moveToNext());
        }

        if (allStoryAdapter != null) {
            allStoryAdapter.setStories(stories);
            allStoryAdapter.notifyDataSetChanged();
        }

    }

    private void loadHotChannels() {
        // The channel cursor only signals a change. Accounts are read again from the system
        // account DAO, so the rows themselves come from the DAO's list, not from this cursor.
        if (hotChannelInfo != null && hotChannelList != null) {
            hotChannelInfo.setVisibility(View.VISIBLE);
            hotChannelList.setVisibility(View.VISIBLE);
        }
        final List<SystemAccount> accounts = new ArrayList<SystemAccount>();
        accounts.addAll(application.getStoryCore().getSystemAccountDao().getSystemAccounts(application.getLoginUser().getUid()));

        if (hotChannelAdapter != null) {
            hotChannelAdapter.setAccounts(accounts);
            hotChannelAdapter.notifyDataSetChanged();
        }

    }

    private void loadRecommendRanks() {
        // Like loadHotChannels, the cursor triggers the refresh and the ranks are loaded from the
        // promote-rank store.
        if (recommendChannelLayout != null && recommendList != null) {
            recommendChannelLayout.setVisibility(View.VISIBLE);
            recommendList.setVisibility(View.VISIBLE);
        }
        final List<PromoteRank> ranks = new ArrayList<PromoteRank>();
        ranks.addAll(application.getStoryCore().getPromoteRankStore().loadPromoteRanks(application.getLoginUser().getUid()));

        if (recommendAdapter != null) {
            recommendAdapter.setRanks(ranks);
            recommendAdapter.notifyDataSetChanged();
        }

    }

    private void loadHotChannelStories() {
        // Rebuilds the hot-channel stories from every row. The adapter pairs them with accounts by
        // author uid in getView.
        final List<Story> stories = new ArrayList<Story>();
        if (hotChannelStoryCursor != null) {
            int count = hotChannelStoryCursor.getCount();
            if (hotChannelStoryCursor.moveToFirst()) {
                count = hotChannelStoryCursor.getCount();
                do {
                    stories.add(StoryFeedStore.readStory(hotChannelStoryCursor));
                } while (hotChannelStoryCursor.moveToNext());
            }
        }
        if (hotChannelAdapter != null) {
            hotChannelAdapter.setStories(stories);
            hotChannelAdapter.notifyDataSetChanged();
        }

    }

    private void loadRecommendStories() {
        // Rebuilds the recommended users' stories. RecommendAdapter matches them to ranks by uid
        // in getView.
        final List<Story> stories = new ArrayList<Story>();
        if (recommendStoryCursor != null) {
            int count = recommendStoryCursor.getCount();
            if (recommendStoryCursor.moveToFirst()) {
                count = recommendStoryCursor.getCount();
                do {
                    stories.add(StoryFeedStore.readStory(recommendStoryCursor));
                } while (recommendStoryCursor.moveToNext());
            }
        }
        if (recommendAdapter != null) {
            recommendAdapter.setStories(stories);
            recommendAdapter.notifyDataSetChanged();
        }
    }


    /**
     * Every loader below follows one pattern: query a store for the login user, call getCount so
     * the query runs in the background, not on first access on the main thread, then register a
     * ForceLoadContentObserver so a change notification on the cursor makes the loader reload.
     * This one reads system accounts.
     */
    private static class HotChannelLoader extends AbstractCursorLoader {
        private final Loader<Cursor>.ForceLoadContentObserver contentObserver;

        public HotChannelLoader(Context context) {
            super(context);
            contentObserver = new Loader.ForceLoadContentObserver();
        }

        @Override
        public Cursor loadInBackground() {
            Cursor cursor = app.getStoryCore().getSystemAccountDao().querySystemAccounts(app.getLoginUser().getUid());
            if (cursor != null) {
                cursor.getCount();
                cursor.registerContentObserver(contentObserver);
            }
            return cursor;
        }
    }

    /**
     * Reads the friend story cursor that pairs stories with hot channels.
     */
    private static class HotChannelStoryLoader extends AbstractCursorLoader {
        private final Loader<Cursor>.ForceLoadContentObserver contentObserver;

        public HotChannelStoryLoader(Context context) {
            super(context);
            contentObserver = new Loader.ForceLoadContentObserver();
        }

        @Override
        public Cursor loadInBackground() {
            Cursor cursor = app.getStoryCore().getStoryFeedStore().getFriendStoryCursor(app.getLoginUser().getUid());
            if (cursor != null) {
                cursor.getCount();
                cursor.registerContentObserver(contentObserver);
            }
            return cursor;
        }
    }

    /**
     * Reads promote ranks joined with their users. Its reload drives loadRecommendRanks.
     */
    private static class RecommendRankLoader extends AbstractCursorLoader {
        private final Loader<Cursor>.ForceLoadContentObserver contentObserver;

        public RecommendRankLoader(Context context) {
            super(context);
            contentObserver = new Loader.ForceLoadContentObserver();
        }

        @Override
        public Cursor loadInBackground() {
            Cursor cursor = app.getStoryCore().getPromoteRankStore().queryPromoteRanksWithUser(app.getLoginUser().getUid());
            if (cursor != null) {
                cursor.getCount();
                cursor.registerContentObserver(contentObserver);
            }
            return cursor;
        }
    }

    /**
     * Reads the promote-rank story cursor consumed by loadRecommendStories.
     */
    private static class RecommendStoryLoader extends AbstractCursorLoader {
        private final Loader<Cursor>.ForceLoadContentObserver contentObserver;

        public RecommendStoryLoader(Context context) {
            super(context);
            contentObserver = new Loader.ForceLoadContentObserver();
        }

        @Override
        public Cursor loadInBackground() {
            Cursor cursor = app.getStoryCore().getStoryFeedStore().getPromoteRankCursor(app.getLoginUser().getUid());
            if (cursor != null) {
                cursor.getCount();
                cursor.registerContentObserver(contentObserver);
            }
            return cursor;
        }
    }

    /**
     * Reads the user's own feeds for the expandable mine list.
     */
    private static class MineFeedLoader extends AbstractCursorLoader {
        private final Loader<Cursor>.ForceLoadContentObserver contentObserver;

        public MineFeedLoader(Context context) {
            super(context);
            contentObserver = new Loader.ForceLoadContentObserver();
        }

        @Override
        public Cursor loadInBackground() {
            Cursor cursor = app.getStoryCore().getStoryFeedStore().getMyStoryCursor(app.getLoginUser().getUid());
            if (cursor != null) {
                cursor.getCount();
                cursor.registerContentObserver(contentObserver);
            }
            return cursor;
        }
    }

    /**
     * Reads the updated-story cursor behind the recent-update section.
     */
    private static class RecentUpdateLoader extends AbstractCursorLoader {
        private final Loader<Cursor>.ForceLoadContentObserver contentObserver;

        public RecentUpdateLoader(Context context) {
            super(context);
            contentObserver = new Loader.ForceLoadContentObserver();
        }

        @Override
        public Cursor loadInBackground() {
            Cursor cursor = app.getStoryCore().getStoryFeedStore().getUpdatedStoryCursor(app.getLoginUser().getUid());
            if (cursor != null) {
                cursor.getCount();
                cursor.registerContentObserver(contentObserver);
            }
            return cursor;
        }
    }

    /**
     * Reads the viewed-story cursor behind the all-stories section.
     */
    private static class AllStoryLoader extends AbstractCursorLoader {
        private final Loader<Cursor>.ForceLoadContentObserver contentObserver;

        public AllStoryLoader(Context context) {
            super(context);
            contentObserver = new Loader.ForceLoadContentObserver();
        }

        @Override
        public Cursor loadInBackground() {
            Cursor cursor = app.getStoryCore().getStoryFeedStore().getViewedStoryCursor(app.getLoginUser().getUid());
            if (cursor != null) {
                cursor.getCount();
                cursor.registerContentObserver(contentObserver);
            }
            return cursor;
        }
    }

    /**
     * Reads unread counts per category. Its reload after markStoriesRead updates the badge.
     */
    private static class NotifyLoader extends AbstractCursorLoader {
        private final Loader<Cursor>.ForceLoadContentObserver contentObserver;

        public NotifyLoader(Context context) {
            super(context);
            contentObserver = new Loader.ForceLoadContentObserver();
        }

        @Override
        public Cursor loadInBackground() {
            Cursor cursor = app.getStoryCore().getRecentMessageStore().queryUnreadCategoryCounts(app.getLoginUser().getUid());
            if (cursor != null) {
                cursor.getCount();
                cursor.registerContentObserver(contentObserver);
            }
            return cursor;
        }
    }

    /**
     * Reads the story-flow cursor whose last row refreshDownloadingStory treats as the user's own
     * story.
     */
    private static class StoryCursorLoader extends AbstractCursorLoader {
        private final Loader<Cursor>.ForceLoadContentObserver contentObserver;

        public StoryCursorLoader(Context context) {
            super(context);
            contentObserver = new Loader.ForceLoadContentObserver();
        }

        @Override
        public Cursor loadInBackground() {
            Cursor cursor = app.getStoryCore().getStoryFeedStore().getStoryFlowCursor(app.getLoginUser().getUid());
            if (cursor != null) {
                cursor.getCount();
                cursor.registerContentObserver(contentObserver);
            }
            return cursor;
        }
    }

    private void updateNewMessageBadge(Cursor c) {
        // Only the first row is turned into a Notify. A positive count shows the bar with the
        // number followed by the localized suffix, and a closed cursor, an empty cursor or a count
        // of 0 hides it.
        if (c != null && !c.isClosed()) {
            if (c.moveToFirst()) {
                Notify notify = RecentMessageStore.buildNotify(application.getLoginUser().getUid(), c);
                if (notify.getNum() > 0) {
                    newMessageLayout.setVisibility(View.VISIBLE);
                    newMessageLine.setVisibility(View.VISIBLE);
                    newMessageNum.setText(notify.getNum() + getString(R.string.meet_moment_new_message));
                } else {
                    newMessageLayout.setVisibility(View.GONE);
                    newMessageLine.setVisibility(View.GONE);
                }
            } else {
                newMessageLayout.setVisibility(View.GONE);
                newMessageLine.setVisibility(View.GONE);
            }
        } else {
            newMessageLayout.setVisibility(View.GONE);
            newMessageLine.setVisibility(View.GONE);
        }
    }


    private void showNoStoryTip() {
        // The tip and the story container are always toggled together, so exactly one of them is
        // visible after either call.
        storyContainer.setVisibility(View.GONE);
        noStoryTipLayout.setVisibility(View.VISIBLE);
    }

    private void showStoryContainer() {
        storyContainer.setVisibility(View.VISIBLE);
        noStoryTipLayout.setVisibility(View.GONE);
    }

    /**
     * The host supplies these callbacks for the camera and juweimi buttons. Both handlers do
     * nothing while no listener is set.
     */
    public interface StoryActionListener {
        void onCameraClick();

        void onJuweimiClick();
    }

    /**
     * May be set or replaced at any time. The button handlers read the field on each click, so a
     * listener set after view creation still takes effect.
     */
    public void setActionListener(StoryActionListener actionListener) {
        this.actionListener = actionListener;
    }
}
