/*
 * Shows the logged-in user's group system messages in one list: group notifications, group invites
 * and requests from others to join a group. A support loader delivers the newest rows as a cursor,
 * which refreshList copies into a list shared with MessageAdapter. Scrolling to the top runs
 * LoadHistoryTask, which pages older rows into the adapter's separate history list. Row buttons
 * start background tasks that accept or ignore invites and join requests through the group APIs
 * and local DAOs; some of these then reload the list or open the group screen. The chat service is
 * bound on resume, which clears this screen's notification and updates the unread count, and
 * unbound on pause, when every task the screen may have started is cancelled.
 */
package com.lorvofen.wemeet.im.ui.im.chat;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lorvofen.juweimi.packet.RosterPacket;
import com.lorvofen.wemeet.IntentHelper;
import com.lorvofen.wemeet.R;
import com.lorvofen.wemeet.RequestDialogTask;
import com.lorvofen.wemeet.base.ui.MainActivity;
import com.lorvofen.wemeet.base.ui.account.PersonalInfoActivity;
import com.lorvofen.wemeet.base.ui.account.SearchFriendAddActivity;
import com.lorvofen.wemeet.base.ui.account.UserInfoActivity;
import com.lorvofen.wemeet.im.ChatServerAdapter;
import com.lorvofen.wemeet.im.core.api.GroupApi;
import com.lorvofen.wemeet.im.core.api.MemberApi;
import com.lorvofen.wemeet.core.entity.Result;
import com.lorvofen.wemeet.im.core.entity.account.User;
import com.lorvofen.wemeet.im.core.entity.chat.SystemGroupMessage;
import com.lorvofen.wemeet.im.core.entity.meet.Invite;
import com.lorvofen.wemeet.im.core.entity.meet.Join;
import com.lorvofen.wemeet.im.core.entity.net.Request;
import com.lorvofen.wemeet.im.core.entity.net.Response;
import com.lorvofen.wemeet.im.core.service.IChatService;
import com.lorvofen.wemeet.im.core.service.WeMeetCoreService;
import com.lorvofen.wemeet.im.core.store.MessageDao;
import com.lorvofen.wemeet.im.ui.AbstractMyFragmentActivity;
import com.lorvofen.wemeet.im.ui.meet.GroupActivity;
import com.lorvofen.wemeet.im.ui.meet.InviteInfoActivity;
import com.lorvofen.wemeet.im.util.AvatarDisplayHelper;
import com.lorvofen.wemeet.im.util.CommonUtils;
import com.lorvofen.wemeet.im.util.ImageDisplayHelper;
import com.lorvofen.wemeet.im.util.Logger;
import com.lorvofen.wemeet.im.util.TimeFormatter;
import com.lorvofen.wemeet.preference.WeMeetApplication;
import com.lorvofen.wemeet.utils.NetUtils;
import com.lorvofen.wemeet.widget.CachedToast;
import com.liuguangqiang.swipeback.SwipeBackLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

/**
 * Implements the raw LoaderCallbacks interface, so onLoadFinished receives an Object and casts it
 * to Cursor. The only loader created is the one returned by onCreateLoader, under loaderId.
 */
public class SystemGroupMessageActivity extends AbstractMyFragmentActivity implements LoaderManager.LoaderCallbacks {
    private TextView clearButton;
    private MessageAdapter adapter;
    private LoadHistoryTask loadHistoryTask;
    private ClearHistoryTask clearHistoryTask;
    private IgnoreInviteTask ignoreInviteTask;
    private IgnoreApplyTask ignoreApplyTask;
    private AcceptApplyTask acceptApplyTask;
    private JoinByInviteTask joinTask;

    /**
     * Created once the service connects and used here only to clear the notification tied to
     * loaderId.
     */
    private ChatServerAdapter chatSession;
    private ListView listView;
    /**
     * Latest cursor from the loader; setCursor replaces it and closes the previous one, and
     * onLoaderReset closes it.
     */
    private Cursor cursor;
    /**
     * Next history page to fetch, counted from 1. It advances only after a page returned rows, and
     * the scroll listener stops paging once it passes totalPages.
     */
    private int currentPage = 1;
    /**
     * Also serves as the data of the service intent and as the id passed to ChatServerAdapter and
     * clearUserNotification, so changing it changes all three.
     */
    private int loaderId = 10001;
    /**
     * Set when a history load starts and cleared by finishLoading, so the scroll listener cannot
     * start a second load while one is running.
     */
    private boolean loading = false;
    /**
     * True while the list is pinned to its last row; refreshList then jumps to the end, and the
     * idle-scroll handler flips it together with the list's transcript mode.
     */
    private boolean autoScroll = true;
    /**
     * True while the list is moving, so appendHistory leaves the scroll position alone instead of
     * jumping under the user's finger.
     */
    private boolean scrolling = false;
    /**
     * Header row shown at the top of the list while a history page loads.
     */
    private View loadingView;

    /**
     * Reused across reloads and handed to the adapter by reference, so this field and the
     * adapter's messages list are the same object.
     */
    private ArrayList<SystemGroupMessage> messageList;

    private Intent serviceIntent;
    private ServiceConnection serviceConnection;
    private WeMeetApplication application;
    /**
     * Read from the "notify" extra; decides whether leaving this screen opens MainActivity first.
     */
    private boolean fromNotification = false;
    private long currentOffsetId = 0;//偏移id，当懒加载需要从偏移的id获取数据
    private int totalPages = 0;//与历史消息来直接相关

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        // The loader framework delivers this on the main thread, so setCursor and refreshList may
        // touch the views directly.
        setCursor(loader, (Cursor) data);
    }

    /**
     * Rebuilds the shared list from the loader cursor. It reads from the cursor's current position
     * onward, so it relies on a fresh cursor that still sits before its first row; setCursor only
     * calls it for a cursor it has not seen before.
     */
    private void refreshList() {
        if (messageList == null) {
            // Clearing in place on later calls keeps the one list object that the adapter also
            // holds.
            messageList = new ArrayList<SystemGroupMessage>();
        } else {
            messageList.clear();
        }
        for (; cursor.moveToNext(); ) {
            messageList.add(MessageDao.toSystemGroupMessage(cursor));
        }
        adapter.setMessages(messageList);
        adapter.notifyDataSetChanged();
        // With autoScroll on, the list jumps to its last row, including any history rows counted
        // by getCount.
        if (autoScroll) {
            listView.setSelectionFromTop(adapter.getCount() - 1, 0);
        }
    }

    /**
     * Copies every row of a history cursor into an array sized by getCount and appends it to the
     * adapter's history list. History rows appear at the top of the list, so the row that was
     * first before now sits at position i, the number of rows added.
     */
    private void appendHistory(Cursor cursor) {
        SystemGroupMessage[] messages = new SystemGroupMessage[cursor.getCount()];
        int i = 0;
        while (cursor.moveToNext()) {
            messages[i] = MessageDao.toSystemGroupMessage(cursor);
            i++;
        }
        adapter.addHistory(messages);
        adapter.notifyDataSetChanged();
        // Unless the user is scrolling, the old first row is put back at its previous pixel
        // offset, so the visible content does not move. For example, after 20 rows are added the
        // former first row is selected at position 20 with the top it had before.
        if (!scrolling) {
            int top = 0;
            if (listView.getChildAt(0) != null) {
                top = listView.getChildAt(0).getTop();
            }
            listView.setSelectionFromTop(i, top);
        }
    }


    /**
     * Called when the loader resets; after closing the cursor the adapter is told its data is no
     * longer valid.
     */
    private void closeCursor() {
        if (!cursor.isClosed()) {
            cursor.close();
        }
        adapter.notifyDataSetInvalidated();
    }


    /**
     * Synchronized on the activity, the same lock LoadHistoryTask holds when it advances
     * currentPage.
     */
    private synchronized void finishLoading() {
        loading = false;
    }

    @Override
    public void onCreate(Bundle paramBundle) {
        // A window feature must be requested before any content is added, so this call has to
        // precede setContentView.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The layout is set before super.onCreate, so the base class's onCreate runs with these
        // views already in place.
        super.setContentView(R.layout.meet_chat_activity_group_systemmessages);
        super.onCreate(paramBundle);
        setDragEdge(SwipeBackLayout.DragEdge.LEFT);
        listView = (ListView) findViewById(R.id.group_system_message_list);
        clearButton = (TextView) findViewById(R.id.wemeet_group_system_clear);
        // Inflated without a parent and kept hidden until the scroll listener adds it as a list
        // header during a history load.
        loadingView = LayoutInflater.from(this).inflate(
                R.layout.meet_chat_layout_chat_loading, null);
        loadingView.setVisibility(View.GONE);
        initState();

    }


    /**
     * Order matters here: the listeners need the views found in onCreate, initService must build
     * the intent and connection before onResume's markRead binds, and setupList creates the
     * adapter before initLoader starts the loader whose results refreshList writes into it.
     */
    private void initState() {
        WindowManager windowManager = (WindowManager) getBaseContext().getSystemService(Context.WINDOW_SERVICE);
        application = (WeMeetApplication) this.getApplication();
        this.fromNotification = getIntent().getBooleanExtra("notify", false);
        setupListeners();
        initService();
        setupList();
        initLoader();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Handles a new intent delivered to the running instance: the notify flag is read again, a
        // new service connection and adapter are built, the loader restarts from the current
        // offset, and markRead binds and updates the unread count.
        this.fromNotification = intent.getBooleanExtra("notify", false);
        initService();
        setupList();
        initLoader();
        markRead();
    }

    /***
     * 获取偏移id
     */
    private void initLoader() {
        // Resets paging to page 1 and drops all loaded history before the loader reloads, so the
        // list shows only the first batch again after any call, including the one after a join
        // request is accepted.
        loading = false;
        currentPage = 1;
        if (adapter != null) {
            adapter.clearHistory();
            adapter.notifyDataSetInvalidated();
        }
        // Offset info is computed for a page size of 20, the same size used by the loader bundle
        // and by LoadHistoryTask.
        Map<String, String> map = application.getCoreClient().getMessageDao().getSystemGroupOffsetInfo(application.getLoginUser().getUid(), 20);
        if (map != null) {
            if (map.get("totalHistoryNum") != null && !map.get("totalHistoryNum").equals("")) {
                // totalPages is the history count divided by 20 and rounded up: 45 rows give
                // ceil(2.25) = 3, so the scroll listener may fetch pages 1 to 3. A missing or
                // empty count leaves totalPages at its previous value.
                totalPages = (int) Math.ceil(Float.valueOf(map.get("totalHistoryNum")) / 20.0f);
            }
            // The map must hold a parseable currentOffsetId, because Long.valueOf throws on a null
            // or malformed value. When the whole map is null, nothing is reloaded and the current
            // list stays.
            currentOffsetId = Long.valueOf(map.get("currentOffsetId"));
            //重新加载cursor
            Bundle bundle = new Bundle();
            bundle.putInt("limit", 20);
            bundle.putLong("offsetId", currentOffsetId);
            // restartLoader creates the loader again with this bundle, so every call rereads the
            // rows from the current offset id.
            getSupportLoaderManager().restartLoader(this.loaderId, bundle, this);
        }
    }

    private void setupListeners() {
        // The clear button deletes stored messages of type 140 for the login user; the same type
        // is used when the unread count is updated in markRead and releaseResources.
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A clear already running is cancelled first, so at most one ClearHistoryTask is
                // tracked at a time.
                if (clearHistoryTask != null) clearHistoryTask.cancel(true);
                clearHistoryTask = new ClearHistoryTask(SystemGroupMessageActivity.this);
                clearHistoryTask.execute(new Request().addParam("my_uid", application.getLoginUser().getUid()).addParam("type", 140));
            }
        });
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {


            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Touch scrolling and flinging both count as scrolling; only the idle state lets
                // appendHistory restore the position.
                scrolling = scrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE;
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
                        || scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
                    // A history load starts only when the first row is visible, no load is
                    // running, the DAO reported some history and pages remain. With totalPages 3,
                    // reaching currentPage 4 ends paging for good until initLoader resets it.
                    if (listView.getFirstVisiblePosition() == 0 && !loading && totalPages > 0 && currentPage <= totalPages) {
                        loading = true;
                        // A history task is started only when the offset id is positive.
                        if (currentOffsetId > 0) {
                            // The loading header is added once, and only after an adapter is set
                            // on the list.
                            if (loadingView != null && listView.getHeaderViewsCount() <= 0
                                    && listView.getAdapter() != null) { //显示加载视图
                                listView.addHeaderView(loadingView);
                                loadingView.setVisibility(View.VISIBLE);
                            }
                            // Any earlier history task is cancelled so that only one result can be
                            // appended.
                            if (loadHistoryTask != null) loadHistoryTask.cancel(true);
                            loadHistoryTask = new LoadHistoryTask(SystemGroupMessageActivity.this);
                            loadHistoryTask.execute(new Request().addParam("current_page", currentPage));
                        }
                    }

                }
                switch (scrollState) {
                    case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                        // On idle, reaching the last row turns on always-scroll transcript mode,
                        // so rows added later keep the list at the bottom; stopping anywhere else
                        // turns it off, so new rows do not pull the user away. autoScroll mirrors
                        // the mode, so each switch happens only once per change.
                        if (listView.getLastVisiblePosition() == listView.getCount() - 1) {
                            if (!autoScroll) {
                                listView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
                                autoScroll = true;
                            }
                        } else if (autoScroll) {
                            listView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_DISABLED);
                            autoScroll = false;
                        }
                        break;
                }
            }
        });
        // Tapping the title leaves the screen the same way the back key does.
        this.titleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exitActivity();
            }
        });
        setTitleText(getString(R.string.meet_message_group_systemmessage));
    }


    private void setupList() {
        // The clicked message is read from the row tag, which getView sets only for rows of view
        // type 1; rows without a tag give null and are skipped.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                SystemGroupMessage msg = (SystemGroupMessage) view.getTag(R.id.group_system_id);
                if (msg != null) {
                    // Invite rows open the group screen once accepted or the invite details while
                    // still pending; other statuses do nothing.
                    if (msg.getCategory() == 1) {
                        if (msg.getInvite().getStatus() == 2) {
                            Intent intent = new IntentHelper.IntentBuilder(SystemGroupMessageActivity.this, GroupActivity.class).withGroupId(msg.getGroup().getGid()).build();
                            startActivity(intent);
                        } else if (msg.getInvite().getStatus() == 0) {
                            Logger.logInfo("--->" + msg.getInvite().getId());
                            Intent intent = new IntentHelper.IntentBuilder(SystemGroupMessageActivity.this, InviteInfoActivity.class).withInviteId(msg.getInvite().getId()).build();
                            startActivity(intent);
                        }
                    } else if (msg.getCategory() == 3 || msg.getCategory() == 4) {//3收到管理员邀请   4取消管理员邀请
                        Intent intent = new IntentHelper.IntentBuilder(SystemGroupMessageActivity.this, GroupActivity.class).withGroupId(msg.getGroup().getGid()).build();
                        startActivity(intent);
                    } else if (msg.getCategory() == 6) {//好友申请加入群
                        // For category 6 rows neither branch starts any screen.
                        if (msg.getApplyUser().getApplyStatus() != 2) {
                            if (msg.getApplyUser().getApplyStatus() == 4) {
                                return;
                            }
                        }
                    }
                }
            }
        });
        // A new adapter is made on every call, so onNewIntent also replaces the list's adapter and
        // its two lists.
        adapter = new MessageAdapter(this);
        listView.setAdapter(adapter);
    }


    /**
     * Binding starts the connection whose onServiceConnected clears this screen's notification.
     * The unread-count update runs on a plain background thread, keeping the database write off
     * the main thread.
     */
    private void markRead() {
        bindChatService();
        new Thread(new Runnable() {
            @Override
            public void run() {
                application.getCoreClient().getMessageDao()
                        .updateRecentUnreadCountByType(140, application.getLoginUser().getUid(), true);
            }
        }).start();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, pairing with the unbind that onPause performs through
        // releaseResources.
        markRead();
    }

    /**
     * Counterpart of markRead: it unbinds, repeats the same unread-count update for type 140 on a
     * background thread, and cancels the running tasks.
     */
    public void releaseResources() {//清理更新数据
        unbindChatService();
        new Thread(new Runnable() {
            @Override
            public void run() {
                application.getCoreClient().getMessageDao()
                        .updateRecentUnreadCountByType(140, application.getLoginUser().getUid(), true);
            }
        }).start();
        if (joinTask != null)
            joinTask.cancel(true);
        if (ignoreInviteTask != null)
            ignoreInviteTask.cancel(true);
        if (acceptApplyTask != null)
            acceptApplyTask.cancel(true);
        if (ignoreApplyTask != null)
            ignoreApplyTask.cancel(true);
        if (loadHistoryTask != null)
            loadHistoryTask.cancel(true);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pausing unbinds the service and cancels all six tasks; onResume binds again, keeping one
        // bind and one unbind per visible period.
        releaseResources();
        if (clearHistoryTask != null) {
            clearHistoryTask.cancel(true);
        }
        if (loadHistoryTask != null) {
            loadHistoryTask.cancel(true);
        }
        if (ignoreInviteTask != null) {
            ignoreInviteTask.cancel(true);
        }
        if (acceptApplyTask != null) {
            acceptApplyTask.cancel(true);
        }
        if (ignoreApplyTask != null) {
            ignoreApplyTask.cancel(true);
        }
        if (joinTask != null) {
            joinTask.cancel(true);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Only builds the intent and the connection; binding happens later in markRead. The loader id
     * set as the intent data gives this binding its own identity, since Android compares intent
     * data when matching bindings.
     */
    private void initService() {
        Logger.logInfoTag("wemeet.SystemMessageActivity", "called Chat startXMPPService()");
        serviceIntent = new Intent(this, WeMeetCoreService.class);
        serviceIntent.setAction("com.lorvofen.wemeet.service.msg");
        serviceIntent.setData(Uri.parse("" + loaderId));
        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName className, IBinder binder) {
                Logger.logInfoTag("wemeet.SystemMessageActivity", "called chat onServiceConnected()");
                // The binder is wrapped as IChatService through its AIDL stub before
                // ChatServerAdapter uses it.
                chatSession = new ChatServerAdapter(IChatService.Stub.asInterface(binder), loaderId);
                chatSession.clearUserNotification(loaderId);
            }

            @Override
            public void onServiceDisconnected(ComponentName className) {
                // A disconnect is only logged; chatSession keeps its last value.
                Logger.logInfoTag("wemeet.SystemMessageActivity", "called onServiceDisconnected()");
            }

        };
    }

    private void unbindChatService() {
        try {
            unbindService(serviceConnection);
        } catch (IllegalArgumentException e) {//thrown when the service is not bound
            Logger.logErrorTag("wemeet.SystemMessageActivity", "Service wasn't bound!");
        }
    }

    private void bindChatService() {
        // BIND_AUTO_CREATE starts WeMeetCoreService if it is not already running.
        bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
    }


    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Returns true for any item, so every context menu selection counts as handled.
        return true;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Only restartLoader in initLoader creates this loader, always with a bundle holding limit
        // and offsetId, so args is never null on that path.
        return new SystemGroupMessageCursorLoader(this, args.getInt("limit"), args.getLong("offsetId"));
    }


    public void setCursor(Loader<Cursor> loader, Cursor cursor) {
        // Ignores null and the cursor that is already current. The new cursor is installed and
        // read before the old one closes, so the list never reads a closed cursor during the swap.
        if (cursor != null && this.cursor != cursor) {
            Cursor prevCursor = this.cursor;
            this.cursor = cursor;
            this.refreshList();
            if (prevCursor != null) {
                prevCursor.close();
            }
        }
    }

    @Override
    public void onLoaderReset(Loader loader) {
        // The loader is releasing its data, so the cursor it gave is closed here.
        closeCursor();

    }


    private void exitActivity() {//回到上一个页面
        // When the screen was opened from a notification, MainActivity is started on page 0 with
        // CLEAR_TOP, which drops activities above an existing MainActivity; in every case this
        // activity then finishes.
        if (fromNotification) {
            Intent intent = new IntentHelper.IntentBuilder(this, MainActivity.class).withSelectedMainPage(0)
                    .build();
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) { //点击返回键判断
        // The back key goes through exitActivity so the notification case is handled; other keys
        // fall through to the base class.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            exitActivity();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }


    /**
     * Kept in a field, though each call to startReloadMembers builds a new intent.
     */
    private Intent reloadIntent;

    /**
     * Sends WeMeetCoreService a reload action with the group id as the intent data and the group
     * type as an extra; JoinByInviteTask calls it after a join was stored locally.
     */
    private void startReloadMembers(long groupId, int groupType) { //给后台服务      同步群成员
        reloadIntent = new Intent(this, WeMeetCoreService.class);
        reloadIntent.setAction("com.lorvofen.wemeet.service.msg.reload.member");
        reloadIntent.setData(Uri.parse(String.valueOf(groupId)));
        reloadIntent.putExtra("group_type", groupType);
        this.startService(reloadIntent);
    }

    //----------------------------------------------------------------
    // Inner Class
    //----------------------------------------------------------------
    private class LoadHistoryTask extends RequestDialogTask {
        /**
         * Both cancel callbacks end the load: this one passes the result to onError, which calls
         * finishLoading, and the no-argument one calls it directly.
         */
        @Override
        protected void onCancelled(Object o) {
            onError((Response) o);
        }

        @Override
        protected void onPostExecute(Object o) {
            // The base task's result is passed straight to onResponse, which appends the rows.
            onResponse((Response) o);
        }

        public LoadHistoryTask(Context context) {
            super(context);
        }

        @Override
        protected Response sendRequest(Request request) {
            // Pages hold 20 rows counted from currentOffsetId: page 1 reads offset 0, page 3 reads
            // offset (3 - 1) * 20 = 40.
            int pageIndex = request.getIntParam("current_page");
            int offset = (pageIndex - 1) * 20;
            Cursor cursor = application.getCoreClient().getMessageDao().querySystemGroupMessagesPage(application.getLoginUser().getUid(),
                    offset, 20, currentOffsetId); //根据偏移的id和分页的起始页码取数
            // The cursor goes back open inside the response and is closed in onResponse.
            return (new Response.Builder()).getResponse().addParam("cursor", cursor);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            finishLoading();
        }

        @Override
        protected void onError(Response response) {
            super.onError(response);
            finishLoading();
        }

        @Override
        protected void onResponse(Response response) {
            super.onResponse(response);
            // appendHistory reads the cursor completely, and it is closed here in both cases. An
            // empty page leaves currentPage as it is, so the next scroll to the top asks for the
            // same page again.
            Cursor historyCursor = (Cursor) response.getObjectParam("cursor");
            if (historyCursor != null) {
                if (historyCursor.getCount() > 0) {
                    appendHistory(historyCursor);
                    // Held on the activity so the page count changes under the same lock
                    // finishLoading uses.
                    synchronized (SystemGroupMessageActivity.this) {
                        currentPage++;
                    }
                }
                historyCursor.close();
            }
            finishLoading();
            // Only hidden; the header row itself stays in the list, so the next load skips adding
            // it.
            loadingView.setVisibility(View.GONE); //隐藏加载视图
        }
    }

    private class ClearHistoryTask extends RequestDialogTask {
        @Override
        protected void onPostExecute(Object o) {
            // The base task's result is passed straight to onResponse.
            onResponse((Response) o);
        }

        public ClearHistoryTask(Context context) {
            super(context);
            setShowOnStart(true);
        }

        @Override
        protected Response sendRequest(Request request) {
            // Deletes only messages of this user with the given type (140 from the clear button)
            // before the base request runs. onResponse then empties both adapter lists without
            // requerying.
            long my_uid = request.getLongParam("my_uid");
            int type = request.getIntParam("type");
            application.getCoreClient().getMessageDao()
                    .clearSystemMessages(my_uid, type);
            return super.sendRequest(request);
        }

        @Override
        protected void onResponse(Response response) {
            super.onResponse(response);
            // clearAll empties the history list and the messages list in place, and that messages
            // list is the activity's messageList, so the screen goes empty without a reload.
            adapter.clearAll();
            adapter.notifyDataSetChanged();
        }
    }


    /**
     * Holds two lists: messages, set from the loader cursor, and historyMessages, grown by
     * LoadHistoryTask. Rows show all history first and then the loaded messages, each list in
     * reverse order.
     */
    private class MessageAdapter extends BaseAdapter { //显示的数据适配器
        private Context context;
        /**
         * Replaced by setMessages with the activity's messageList, so it is shared rather than
         * owned.
         */
        private ArrayList<SystemGroupMessage> messages = new ArrayList<SystemGroupMessage>();
        private ArrayList<SystemGroupMessage> historyMessages = new ArrayList<SystemGroupMessage>();

        public MessageAdapter(Context context) {
            this.context = context;
        }

        public void setMessages(ArrayList<SystemGroupMessage> messages) {
            this.messages = messages;// 刷新list
        }

        public void clearHistory() {
            // Called by initLoader before each reload, so paged history never survives a reload.
            this.historyMessages.clear();    // 清除本地的    历史消息
        }

        public void clearAll() {
            this.historyMessages.clear();
            this.messages.clear();
        }

        public void addHistory(SystemGroupMessage[] messages) {
            this.historyMessages.addAll(Arrays.asList(messages));//添加历史消息入集合
        }

        @Override
        public int getCount() {
            // A null list counts as zero rows.
            int length = 0;
            if (this.messages != null) {
                length += this.messages.size();
            }
            if (this.historyMessages != null) {
                length += this.historyMessages.size();
            }
            return length;
        }

        @Override
        public Object getItem(int position) {
            // Maps a row to a list index in reverse. With 2 history and 3 loaded messages:
            // position 0 gives history[1], 1 gives history[0], 2 gives messages[2], 3 gives
            // messages[1] and 4 gives messages[0]. With no history the same formula runs over
            // messages alone.
            return historyMessages.size() > 0 ?
                    (position < historyMessages.size() ? historyMessages.get(historyMessages.size() - position - 1)
                            : messages.get(messages.size() - position + historyMessages.size() - 1))
                    : messages.get(messages.size() - position - 1);
        }

        @Override
        public long getItemId(int position) {
            // The row position doubles as its id, so ids are not stable across reloads.
            return position;
        }


        @Override
        public int getItemViewType(int position) {
            // Category 6 rows use the join-request layout; every other category uses the group
            // message layout.
            SystemGroupMessage msg = (SystemGroupMessage) getItem(position);
            if (msg.getCategory() == 6) {//好友加入群
                return 2;
            } else {//群组消息
                return 1;
            }
        }

        @Override
        public int getViewTypeCount() {
            // A view type must lie between 0 and getViewTypeCount() - 1, so the count must be at
            // least 3 for getItemViewType to return 2.
            return 3;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Builds one row. Recycled rows keep the visibility, text, margins and click state of
            // the last message shown, so every part that can change is reset or set again for each
            // bind.
            final SystemGroupMessage msg = (SystemGroupMessage) getItem(position);
            int type = getItemViewType(position);
            ViewHolder holder = null;
            // Recycling is done per view type, so a convertView passed in always came from a row
            // of the same type and carries a holder for that layout. The other layout's holder
            // fields stay null, which is why every access below checks for null.
            if (convertView == null) {
                holder = new ViewHolder();
                if (type == 1) {//群组消息
                    convertView = LayoutInflater.from(SystemGroupMessageActivity.this).inflate(R.layout.meet_chat_layout_group_systemmessages_item, null);
                    holder.inviteLayout = (RelativeLayout) convertView.findViewById(R.id.meet_group_recive_invite_code);
                    holder.avatar = (ImageView) convertView.findViewById(R.id.meet_invite_group_avater);
                    holder.type = (ImageView) convertView.findViewById(R.id.meet_invite_group_type);
                    holder.inviteTips = (TextView) convertView.findViewById(R.id.meet_invite_group_tips);
                    holder.inviteCode = (TextView) convertView.findViewById(R.id.meet_invite_code);
                    holder.groupName = (TextView) convertView.findViewById(R.id.meet_invite_group_name);
                    holder.creatorName = (TextView) convertView.findViewById(R.id.meet_invite_group_creator_name);
                    holder.inviteDivider = convertView.findViewById(R.id.wemeet_invite_group_view_one);
                    holder.codeNumber = (TextView) convertView.findViewById(R.id.meet_invite_codenumber);
                    holder.inviteTime = (TextView) convertView.findViewById(R.id.meet_invite_group_time);
                    holder.acceptButton = (TextView) convertView.findViewById(R.id.meet_invite_accept);
                    holder.ignoreButton = (TextView) convertView.findViewById(R.id.meet_invite_ignore);
                    holder.notificationLayout = (RelativeLayout) convertView.findViewById(R.id.meet_group_system_nitification);
                    holder.notificationDivider = convertView.findViewById(R.id.wemeet_group_view_two);
                    holder.notificationAvatar = (ImageView) convertView.findViewById(R.id.meet_group_notification_avater);
                    holder.notificationType = (ImageView) convertView.findViewById(R.id.meet_group_notification_type);
                    holder.notificationName = (TextView) convertView.findViewById(R.id.meet_group_notification_system_name);
                    holder.notificationTime = (TextView) convertView.findViewById(R.id.meet_group_notification_time);
                    holder.notificationText = (TextView) convertView.findViewById(R.id.meet_group_system_notification);
                } else if (type == 2) {//好友加入群
                    convertView = LayoutInflater.from(SystemGroupMessageActivity.this).inflate(R.layout.meet_chat_layout_friendgroup_systemmessage_item, null);
                    holder.applyAvatar = (ImageView) convertView.findViewById(R.id.meet_apply_user_avator);
                    holder.applyName = (TextView) convertView.findViewById(R.id.meet_apply_user_name);
                    holder.applyMessage = (TextView) convertView.findViewById(R.id.meet_apply_verify_message);
                    holder.applyTips = (TextView) convertView.findViewById(R.id.meet_apply_tips);
                    holder.applyMessageTip = (TextView) convertView.findViewById(R.id.meet_apply_messagetip);
                    holder.applyAcceptButton = (TextView) convertView.findViewById(R.id.meet_apply_accept);
                    holder.applyIgnoreButton = (TextView) convertView.findViewById(R.id.meet_apply_ignore);
                    holder.applyTime = (TextView) convertView.findViewById(R.id.meet_apply_time);
                    holder.applyGroupName = (TextView) convertView.findViewById(R.id.meet_apply_group_name);
                }
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            Logger.logInfo("信息————------type-----》》》" + type + "--msg.getCategory()=====>>>" + msg.getCategory());
            // Everything in the group layout is hidden first, so a row reused from an invite does
            // not show leftover invite parts as a notification, or the other way round.
            if (type == 1) {
                if (holder.inviteLayout != null)
                    holder.inviteLayout.setVisibility(View.GONE);
                if (holder.avatar != null)
                    holder.avatar.setVisibility(View.GONE);
                if (holder.inviteTips != null)
                    holder.inviteTips.setVisibility(View.GONE);
                if (holder.inviteCode != null)
                    holder.inviteCode.setVisibility(View.GONE);
                if (holder.groupName != null)
                    holder.groupName.setVisibility(View.GONE);
                if (holder.creatorName != null)
                    holder.creatorName.setVisibility(View.GONE);
                if (holder.inviteDivider != null)
                    holder.inviteDivider.setVisibility(View.GONE);
                if (holder.codeNumber != null)
                    holder.codeNumber.setVisibility(View.GONE);
                if (holder.inviteTime != null)
                    holder.inviteTime.setVisibility(View.GONE);
                if (holder.acceptButton != null)
                    holder.acceptButton.setVisibility(View.GONE);
                if (holder.ignoreButton != null)
                    holder.ignoreButton.setVisibility(View.GONE);
                if (holder.notificationLayout != null)
                    holder.notificationLayout.setVisibility(View.GONE);
                if (holder.notificationDivider != null)
                    holder.notificationDivider.setVisibility(View.GONE);
                if (holder.notificationAvatar != null)
                    holder.notificationAvatar.setVisibility(View.GONE);
                if (holder.notificationType != null)
                    holder.notificationType.setVisibility(View.GONE);
                if (holder.notificationName != null)
                    holder.notificationName.setVisibility(View.GONE);
                if (holder.notificationTime != null)
                    holder.notificationTime.setVisibility(View.GONE);
                if (holder.notificationText != null)
                    holder.notificationText.setVisibility(View.GONE);
                // Any category but 1 is drawn as a notification: group avatar, family or group
                // icon by group type, group name, relative time and a text chosen by category.
                if (msg.getCategory() != 1) {
                    if (holder.notificationLayout != null)
                        holder.notificationLayout.setVisibility(View.VISIBLE);
                    if (holder.notificationDivider != null)
                        holder.notificationDivider.setVisibility(View.VISIBLE);
                    if (holder.notificationAvatar != null) {
                        holder.notificationAvatar.setVisibility(View.VISIBLE);
                        ImageDisplayHelper.displaySampledUserHead(context, msg.getGroup().getAvatarUrl(application),
                                holder.notificationAvatar);
                    }
                    if (holder.notificationType != null) {
                        holder.notificationType.setVisibility(View.VISIBLE);
                        if (msg.getGroup().getType() == 0) {
                            holder.notificationType.setBackgroundResource(R.drawable.meet_family_icon);
                        }
                        else {
                            holder.notificationType.setBackgroundResource(R.drawable.meet_group_icon);
                        }
                    }
                    if (holder.notificationName != null) {
                        holder.notificationName.setVisibility(View.VISIBLE);
                        holder.notificationName.setText(msg.getGroup().getName());
                    }
                    if (holder.notificationTime != null) {
                        holder.notificationTime.setVisibility(View.VISIBLE);
                        holder.notificationTime.setText(TimeFormatter.formatRelativeTime(CommonUtils.formatDateTimeFromString(msg.getTimestamp())));
                    }
                    if (holder.notificationText != null) {
                        holder.notificationText.setVisibility(View.VISIBLE);
                        // Only categories 2 to 5 set the text; any other category keeps whatever
                        // text the view already had.
                        if (msg.getCategory() == 2) {
                            holder.notificationText.setText(R.string.meet_chat_group_system_has_been_disbanded);
                        }
                        else if (msg.getCategory() == 4) {
                            holder.notificationText.setText(R.string.meet_chat_group_system_cancle_adminer);
                        }
                        else if (msg.getCategory() == 3) {
                            holder.notificationText.setText(R.string.meet_chat_group_system_auth_adminer);
                        }
                        else if (msg.getCategory() == 5) {
                            holder.notificationText.setText(R.string.meet_chat_group_system_remove_group);
                        }
                    }
                    // The message is stored as the row tag for onItemClick before this early
                    // return.
                    convertView.setTag(R.id.group_system_id, msg);
                    return convertView;
                }
                // From here on the row is an invite of category 1.
                if (holder.inviteLayout != null)
                    holder.inviteLayout.setVisibility(View.VISIBLE);
                if (holder.avatar != null) {
                    holder.avatar.setVisibility(View.VISIBLE);
                    // Invite type 0 gets a plain avatar and the family icon; any other type gets a
                    // rounded avatar and the group icon.
                    if (msg.getInvite().getType() == 0) {
                        AvatarDisplayHelper.displayUserHead(SystemGroupMessageActivity.this, msg.getGroup().getAvatarUrl(application),
                                holder.avatar);
                    }
                    else {
                        AvatarDisplayHelper.displayRoundedUserHead(SystemGroupMessageActivity.this, msg.getGroup().getAvatarUrl(application),
                                holder.avatar);
                    }
                }
                if (holder.type != null) {
                    holder.type.setVisibility(View.VISIBLE);
                    if (msg.getInvite().getType() == 0)
                        holder.type.setBackgroundResource(R.drawable.meet_family_icon);
                    else
                        holder.type.setBackgroundResource(R.drawable.meet_group_icon);
                }
                if (holder.inviteTips != null)
                    holder.inviteTips.setVisibility(View.VISIBLE);
                if (holder.inviteCode != null)
                    holder.inviteCode.setVisibility(View.VISIBLE);
                if (holder.groupName != null) {
                    holder.groupName.setVisibility(View.VISIBLE);
                    holder.groupName.setText(msg.getGroup().getName());
                }
                if (holder.creatorName != null) {
                    holder.creatorName.setVisibility(View.VISIBLE);
                    holder.creatorName.setText(msg.getFromUser().getNickname());
                }
                if (holder.inviteDivider != null)
                    holder.inviteDivider.setVisibility(View.VISIBLE);
                if (holder.codeNumber != null) {
                    holder.codeNumber.setVisibility(View.VISIBLE);
                    // Concatenating with an empty string turns the invite code into text for any
                    // value type.
                    holder.codeNumber.setText("" + msg.getInvite().getInviteCode().getInviteCode());
                }
                if (holder.inviteTime != null) {
                    holder.inviteTime.setVisibility(View.VISIBLE);
                    holder.inviteTime.setText(TimeFormatter.formatRelativeTime(CommonUtils.formatDateTimeFromString(msg.getTimestamp())));
                }
                // A pending invite shows both buttons. Every status branch sets the margins again,
                // because a recycled row still has the margins its last status gave it.
                if (msg.getInvite().getStatus() == 0) {//未处理
                    if (holder.acceptButton != null) {
                        holder.acceptButton.setVisibility(View.VISIBLE);
                        // A new listener is set on each bind, replacing the previous one, so the
                        // button acts on the message of the row currently shown.
                        holder.acceptButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The join is attempted only with a network; otherwise a toast is
                                // shown and no task starts.
                                if (NetUtils.isNetworkAvailable(SystemGroupMessageActivity.this)) {
                                    if (joinTask != null)
                                        joinTask.cancel(true);
                                    joinTask = new JoinByInviteTask(SystemGroupMessageActivity.this);
                                    joinTask.execute(new Request()
                                            .addParam("invite", msg.getInvite())
                                            .addParam("my", application.getLoginUser())
                                    );
                                } else {
                                    CachedToast.showToastResId(SystemGroupMessageActivity.this, R.string.meet_network_error, Toast.LENGTH_SHORT).show();
                                }

                            }
                        });
                    }
                    if (holder.ignoreButton != null) {
                        holder.ignoreButton.setVisibility(View.VISIBLE);
                        // Text and background are set again, because status 3 clears the text and
                        // swaps the background on this same button.
                        holder.ignoreButton.setText(R.string.meet_chat_from_group_ignore);
                        holder.ignoreButton.setBackgroundResource(R.drawable.meet_black_button_small);
                        // Setting a listener also makes the view clickable again, which undoes
                        // setClickable(false) left by a status 3 bind on a recycled row.
                        holder.ignoreButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (ignoreInviteTask != null)
                                    ignoreInviteTask.cancel(true);
                                ignoreInviteTask = new IgnoreInviteTask(SystemGroupMessageActivity.this);
                                ignoreInviteTask.execute(new Request()
                                        .addParam("invite", msg.getInvite())
                                        .addParam("uid", application.getLoginUser().getUid())
                                );
                            }
                        });
                    }
                    if (holder.inviteCode != null) {
                        holder.inviteCode.setVisibility(View.VISIBLE);
                        holder.inviteCode.setText(getString(R.string.meet_chat_group_system_invite_code));
                        ((ViewGroup.MarginLayoutParams) holder.inviteCode.getLayoutParams()).topMargin = 6;
                    }
                    if (holder.codeNumber != null) {
                        ((ViewGroup.MarginLayoutParams) holder.codeNumber.getLayoutParams()).topMargin = 6;
                    }
                    if (holder.creatorName != null) {
                        ((ViewGroup.MarginLayoutParams) holder.creatorName.getLayoutParams()).topMargin = 6;
                    }
                    if (holder.inviteTips != null) {
                        ((ViewGroup.MarginLayoutParams) holder.inviteTips.getLayoutParams()).topMargin = 6;
                    }
                } else if (msg.getInvite().getStatus() == 2) {//已同意
                    // An accepted invite hides the buttons and the code details and shows the
                    // already-joined text with wider gaps, 30 px above the text and 50 px above
                    // the divider.
                    if (holder.ignoreButton != null)
                        holder.ignoreButton.setVisibility(View.GONE);
                    if (holder.acceptButton != null) {
                        holder.acceptButton.setVisibility(View.GONE);
                    }
                    if (holder.creatorName != null)
                        holder.creatorName.setVisibility(View.GONE);
                    if (holder.codeNumber != null)
                        holder.codeNumber.setVisibility(View.GONE);
                    if (holder.inviteTips != null)
                        holder.inviteTips.setVisibility(View.GONE);
                    if (holder.inviteCode != null) {
                        holder.inviteCode.setVisibility(View.VISIBLE);
                        holder.inviteCode.setText(getString(R.string.meet_chat_group_system_already_general));
                        ((ViewGroup.MarginLayoutParams) holder.inviteCode.getLayoutParams()).topMargin = 30;
                    }
                    if (holder.groupName != null)
                        holder.groupName.setVisibility(View.VISIBLE);
                    if (holder.creatorName != null)
                        holder.creatorName.setVisibility(View.GONE);
                    if (holder.inviteDivider != null) {
                        holder.inviteDivider.setVisibility(View.VISIBLE);
                        ((ViewGroup.MarginLayoutParams) holder.inviteDivider.getLayoutParams()).topMargin = 50;
                    }
                } else if (msg.getInvite().getStatus() == 3) {//其他
                    // An invite at status 3 shows an ignored badge on the ignore button, with no
                    // text and no click, and hides the accept button.
                    if (holder.ignoreButton != null) {
                        holder.ignoreButton.setVisibility(View.VISIBLE);
                        holder.ignoreButton.setText("");
                        holder.ignoreButton.setClickable(false);
                        holder.ignoreButton.setBackgroundResource(R.drawable.meet_group_invite_ignored);// 已忽略
                    }
                    if (holder.acceptButton != null)
                        holder.acceptButton.setVisibility(View.GONE);
                    if (holder.inviteCode != null) {
                        ((ViewGroup.MarginLayoutParams) holder.inviteCode.getLayoutParams()).topMargin = 6;
                    }
                    if (holder.codeNumber != null) {
                        ((ViewGroup.MarginLayoutParams) holder.codeNumber.getLayoutParams()).topMargin = 6;
                    }
                    if (holder.creatorName != null) {
                        ((ViewGroup.MarginLayoutParams) holder.creatorName.getLayoutParams()).topMargin = 6;
                    }
                    if (holder.inviteTips != null) {
                        ((ViewGroup.MarginLayoutParams) holder.inviteTips.getLayoutParams()).topMargin = 6;
                    }
                }
            } else if (type == 2) {
                // The join-request layout is hidden as a whole first, and then shown again part by
                // part, mirroring the group layout handling.
                if (holder.applyAcceptButton != null)
                    holder.applyAcceptButton.setVisibility(View.GONE);
                if (holder.applyGroupName != null)
                    holder.applyGroupName.setVisibility(View.GONE);
                if (holder.applyIgnoreButton != null)
                    holder.applyIgnoreButton.setVisibility(View.GONE);
                if (holder.applyTime != null)
                    holder.applyTime.setVisibility(View.GONE);
                if (holder.applyAvatar != null)
                    holder.applyAvatar.setVisibility(View.GONE);
                if (holder.applyName != null)
                    holder.applyName.setVisibility(View.GONE);
                if (holder.applyMessage != null)
                    holder.applyMessage.setVisibility(View.GONE);
                if (holder.applyTips != null)
                    holder.applyTips.setVisibility(View.GONE);
                if (holder.applyMessageTip != null)
                    holder.applyMessageTip.setVisibility(View.GONE);
                Logger.logInfo("******apply******>>>" + msg.getCategory() + String.valueOf(holder.applyTips) + "-->" + msg.getApplyUser());
                if (holder.applyTips != null)
                    holder.applyTips.setVisibility(View.VISIBLE);
                if (holder.applyMessageTip != null)
                    holder.applyMessageTip.setVisibility(View.VISIBLE);
                if (holder.applyAcceptButton != null)
                    holder.applyAcceptButton.setVisibility(View.VISIBLE);
                if (holder.applyIgnoreButton != null)
                    holder.applyIgnoreButton.setVisibility(View.VISIBLE);
                if (holder.applyAvatar != null) {
                    holder.applyAvatar.setVisibility(View.VISIBLE);
                    ImageDisplayHelper.displaySampledUserHead(SystemGroupMessageActivity.this, msg.getApplyUser().getAvatarUrl(application),
                            holder.applyAvatar);
                    // Tapping the requester's avatar opens a profile screen chosen by
                    // relationship.
                    holder.applyAvatar.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The own account opens the personal info screen; a user whose roster
                            // status is not both opens the add-friend screen; a mutual contact
                            // opens the user info screen with the chat extra set to 2.
                            int type = application.getCoreClient().getRosterStore().getRosterStatus(application.getLoginUser().getUid(), msg.getApplyUser().getUid());
                            if (application.getLoginUser().getUid() == msg.getApplyUser().getUid()) {
                                Intent intent = new Intent(SystemGroupMessageActivity.this, PersonalInfoActivity.class);
                                startActivity(intent);
                            } else if (type != RosterPacket.ItemType.both.ordinal()) {
                                Intent intent = new IntentHelper.IntentBuilder(SystemGroupMessageActivity.this, SearchFriendAddActivity.class)
                                        .withFriendInfoId(msg.getApplyUser().getUid()).build();
                                startActivity(intent);
                            } else {
                                Intent intent = new IntentHelper.IntentBuilder(SystemGroupMessageActivity.this, UserInfoActivity.class)
                                        .withFriendInfoId(msg.getApplyUser().getUid()).build();
                                intent.putExtra("com.lorvofen.wemeet.extra.chat", 2);
                                startActivity(intent);
                            }
                        }
                    });
                }
                if (holder.applyName != null) {
                    holder.applyName.setVisibility(View.VISIBLE);
                    holder.applyName.setText(msg.getApplyUser().getNickname());
                }
                if (holder.applyGroupName != null) {
                    holder.applyGroupName.setVisibility(View.VISIBLE);
                    holder.applyGroupName.setText(msg.getGroup().getName());
                }
                if (holder.applyTime != null) {
                    holder.applyTime.setVisibility(View.VISIBLE);
                    holder.applyTime.setText(TimeFormatter.formatRelativeTime(CommonUtils.formatDateTimeFromString(msg.getTimestamp())));
                }
                if (holder.applyMessage != null) {
                    holder.applyMessage.setVisibility(View.VISIBLE);
                    // A null or empty request message is replaced by a formatted default that
                    // includes the requester's nickname.
                    if (msg.getApplyUser().getApplyMessage() != null && !msg.getApplyUser().getApplyMessage().equals("")) {
                        holder.applyMessage.setText(msg.getApplyUser().getApplyMessage());
                    } else {
                        holder.applyMessage.setText(getString(R.string.meet_apply_friend_msg, msg.getApplyUser().getNickname()));
                    }

                }
                if (holder.applyAcceptButton != null) {
                    holder.applyAcceptButton.setVisibility(View.VISIBLE);
                    holder.applyAcceptButton.setText(R.string.meet_chat_from_group_accept);
                    // Accepting sends the group id, the requester's uid and the request id; it
                    // needs a network, and a toast is shown otherwise.
                    holder.applyAcceptButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (NetUtils.isNetworkAvailable(SystemGroupMessageActivity.this)) {
                                if (acceptApplyTask != null)
                                    acceptApplyTask.cancel(true);
                                acceptApplyTask = new AcceptApplyTask(SystemGroupMessageActivity.this);
                                acceptApplyTask.execute(new Request()
                                        .addParam("group_id", msg.getGroup().getGid())
                                        .addParam("uid", msg.getApplyUser().getUid())
                                        .addParam("apply_id", msg.getApplyUser().getApplyId())
                                );
                            } else {
                                CachedToast.showToastResId(SystemGroupMessageActivity.this, R.string.meet_network_error, Toast.LENGTH_SHORT).show();
                            }

                        }
                    });
                }
                if (holder.applyIgnoreButton != null) {
                    holder.applyIgnoreButton.setVisibility(View.VISIBLE);
                    holder.applyIgnoreButton.setText(R.string.meet_chat_from_group_ignore);
                    holder.applyIgnoreButton.setBackgroundResource(R.drawable.meet_black_button_small);
                    // Ignoring needs no network check, because IgnoreApplyTask only updates the
                    // local store.
                    holder.applyIgnoreButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (ignoreApplyTask != null)
                                ignoreApplyTask.cancel(true);
                            ignoreApplyTask = new IgnoreApplyTask(SystemGroupMessageActivity.this);
                            ignoreApplyTask.execute(new Request()
                                    .addParam("apply_id", msg.getApplyUser().getApplyId())
                            );
                        }
                    });
                }
                // The status check runs after the listeners are set, so its setClickable(false) is
                // the last word for handled requests; on a later bind of a pending request,
                // setting the listener makes the button clickable again.
                if (msg.getApplyUser().getApplyStatus() == 2) {//已同意
                    if (holder.applyIgnoreButton != null) {
                        holder.applyIgnoreButton.setVisibility(View.VISIBLE);
                        holder.applyIgnoreButton.setText("");
                        holder.applyIgnoreButton.setClickable(false);
                        holder.applyIgnoreButton.setBackgroundResource(R.drawable.accept);
                    }
                    if (holder.applyAcceptButton != null)
                        holder.applyAcceptButton.setVisibility(View.GONE);
                } else if (msg.getApplyUser().getApplyStatus() == 4) {//已经忽略
                    if (holder.applyIgnoreButton != null) {
                        holder.applyIgnoreButton.setVisibility(View.VISIBLE);
                        holder.applyIgnoreButton.setText("");
                        holder.applyIgnoreButton.setClickable(false);
                        holder.applyIgnoreButton.setBackgroundResource(R.drawable.meet_group_invite_ignored);
                    }
                    if (holder.applyAcceptButton != null)
                        holder.applyAcceptButton.setVisibility(View.GONE);
                }
                // Join-request rows return without setting the group_system_id tag, so onItemClick
                // gets null for them.
                return convertView;
            }
            // Invite rows of category 1 get their tag here, after all the status handling above.
            convertView.setTag(R.id.group_system_id, msg);
            return convertView;
        }

    }

    /**
     * One holder class serves both layouts; only the fields of the layout that was inflated are
     * filled, and the rest stay null.
     */
    private static class ViewHolder {
        private RelativeLayout inviteLayout;//收到群邀请    信息群组
        private ImageView avatar;
        private TextView inviteTips;
        private TextView inviteCode;
        private TextView groupName;
        private TextView creatorName;
        private View inviteDivider;
        private TextView codeNumber;
        private TextView inviteTime;
        private TextView acceptButton;
        private TextView ignoreButton;
        private RelativeLayout notificationLayout;//群组通知
        private View notificationDivider;
        private ImageView notificationAvatar;
        private TextView notificationName;
        private TextView notificationTime;
        private TextView notificationText;
        private ImageView type;
        private ImageView notificationType;
        private ImageView applyAvatar;
        private TextView applyName;//申请者昵称
        private TextView applyGroupName;//申请群组
        private TextView applyMessage;//申请的信息
        private TextView applyTips;
        private TextView applyMessageTip;
        private TextView applyAcceptButton;
        private TextView applyIgnoreButton;
        private TextView applyTime;
    }


    /**
     * Accepts a join request on the server and, on success, records it as accepted locally and
     * reloads the list.
     */
    private class AcceptApplyTask extends RequestDialogTask {
        @Override
        protected void onPostExecute(Object o) {
            onResponse((Response) o);
        }

        public AcceptApplyTask(Context context) {
            super(context);
            setShowOnStart(true);
        }

        @Override
        protected Response sendRequest(Request request) {
            // The request id is needed here only for the local status update that follows a
            // successful server call.
            long gid = request.getLongParam("group_id");
            long uid = request.getLongParam("uid");
            long apply_id = request.getLongParam("apply_id");
            GroupApi api = new GroupApi(SystemGroupMessageActivity.this);
            Result result = api.agreeJoinGroup(
                    String.valueOf(gid),
                    String.valueOf(uid));
            // The local record changes only when the server returns code 0; any other result or a
            // null result leaves it untouched.
            if (result != null && result.getCode() == 0) {
                application.getCoreClient().getApplyDao()
                        .updateApplyStatusById((int) apply_id, 2);//设置此条记录为已经    同意
            }
            return (new Response.Builder()).getResponse()
                    .addParam("result", result);
        }

        @Override
        protected void onResponse(Response response) {
            super.onResponse(response);
            Result result = (Result) response.getObjectParam("result");
            if (result != null) {
                if (result.getCode() == 0) {
                    // A successful accept restarts the loader so the row is drawn again with its
                    // new status.
                    initLoader();
                } else if (result.getCode() == -3010) {//-3010 成员已经存在
                    CachedToast.showToastResId(SystemGroupMessageActivity.this, R.string.meet_chat_has_already_group_member, Toast.LENGTH_SHORT).show();
                } else {
                    CachedToast.showToastResId(SystemGroupMessageActivity.this, R.string.meet_chat_generate_invitecode_error_unknow, Toast.LENGTH_SHORT).show();
                }
            } else {
                CachedToast.showToastResId(SystemGroupMessageActivity.this, R.string.meet_chat_generate_invitecode_error_unknow, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Marks a join request as ignored in the local store only; no server call is made.
     */
    private class IgnoreApplyTask extends RequestDialogTask {
        @Override
        protected void onPostExecute(Object o) {
            onResponse((Response) o);
        }

        public IgnoreApplyTask(Context context) {
            super(context);
            setShowOnStart(true);
        }

        @Override
        protected Response sendRequest(Request request) {
            // The request id is narrowed to int, the same way AcceptApplyTask does it.
            long apply_id = request.getLongParam("apply_id");
            application.getCoreClient().getApplyDao()
                    .updateApplyStatusById((int) apply_id, 4);
            return (new Response.Builder()).getResponse();
        }

        @Override
        protected void onResponse(Response response) {
            // Nothing else happens after the update, so the list keeps its current rows until it
            // is loaded again.
            super.onResponse(response);
        }
    }

    /**
     * Joins a group by invite code, stores the join locally, asks the service to reload the group
     * members and then opens the group screen.
     */
    private class JoinByInviteTask extends RequestDialogTask {
        @Override
        protected void onPostExecute(Object o) {
            onResponse((Response) o);
        }

        public JoinByInviteTask(Context context) {
            super(context);
            setShowOnStart(true);
        }

        @Override
        protected Response sendRequest(Request request) {
            // Both params come from the accept button: the invite of the row and the login user.
            User my = (User) request.getObjectParam("my");
            Invite invite = (Invite) request.getObjectParam("invite");
            MemberApi api = new MemberApi(SystemGroupMessageActivity.this);
            Join join = null;
            // Invite type 0 joins a family; any other type joins an organization by code. Both
            // calls use the invite's code and group id.
            if (invite.getType() == 0) {
                join = api.joinFamily(invite.getInviteCode().getInviteCode(), invite.getGroup().getGid());
            } else {//判断群邀请码
                join = api.joinOrgByCode(invite.getInviteCode().getInviteCode(), invite.getGroup().getGid());
            }
            // Code 0 means the server accepted the join. If the local invite store then fails, the
            // code is overwritten with -9999, which matches no specific branch in onResponse and
            // so shows the generic error toast.
            if (join != null && join.getCode() == 0) {
                boolean accepted = application.getCoreClient().getInviteDao()
                        .saveJoin(my, join, invite); //接受群邀请
                if (!accepted) {
                    join.setCode(-9999);
                } else { //启动服务同步成员
                    // The member reload starts only after the local store accepted the join.
                    startReloadMembers(invite.getGroup().getGid(), invite.getGroup().getType());
                }
            }
            return (new Response.Builder()).getResponse()
                    .addParam("join", join);
        }

        @Override
        protected void onResponse(Response response) {
            super.onResponse(response);
            Join join = (Join) response.getObjectParam("join");
            if (join != null) { //返回结果   0 加入成功
                // On success the group screen opens and this activity finishes, so the list is not
                // refreshed here.
                if (join.getCode() == 0) {
                    Intent intent = new IntentHelper.IntentBuilder(SystemGroupMessageActivity.this, GroupActivity.class).withGroupId(join.getGroupId()).build();
                    startActivity(intent);
                    finish();
                }
                else if (join.getCode() == -3010) {//-3010 用户已经在部门
                    CachedToast.showToastResId(SystemGroupMessageActivity.this, R.string.meet_chat_join_in_org, Toast.LENGTH_SHORT).show();
                }
                else if (join.getCode() == -4010) {//-4010 用户已经在家庭
                    CachedToast.showToastResId(SystemGroupMessageActivity.this, R.string.meet_chat_join_in_family, Toast.LENGTH_SHORT).show();
                }
                else if (join.getCode() == -4009 || join.getCode() == -3009) {//-4009 邀请码验证未通过
                    CachedToast.showToastResId(SystemGroupMessageActivity.this, R.string.meet_chat_invite_code_error, Toast.LENGTH_SHORT).show();
                }
                else {
                    CachedToast.showToastResId(SystemGroupMessageActivity.this, R.string.meet_chat_invite_code_error, Toast.LENGTH_SHORT).show();
                }
            } else {
                // A null join, when the API returned nothing, gets the generic unknown-error
                // toast.
                CachedToast.showToastResId(SystemGroupMessageActivity.this, R.string.meet_chat_generate_invitecode_error_unknow, Toast.LENGTH_SHORT).show();
            }
        }
    }


    /**
     * Marks an invite as ignored in the local invite store for the given user.
     */
    private class IgnoreInviteTask extends RequestDialogTask {
        @Override
        protected void onPostExecute(Object o) {
            onResponse((Response) o);
        }

        public IgnoreInviteTask(Context context) {
            super(context);
            setShowOnStart(true);
        }

        @Override
        protected Response sendRequest(Request request) {
            Invite invite = (Invite) request.getObjectParam("invite");
            // The DAO result is passed on as a boolean so onResponse can report a failure.
            boolean updated = application.getCoreClient().getInviteDao()
                    .ignoreInvite(request.getLongParam("uid"), invite);
            return (new Response.Builder()).getResponse()
                    .addParam("result", updated);
        }

        @Override
        protected void onResponse(Response response) {
            super.onResponse(response);
            // Only a failure is reported, with a fixed message; on success the list is not
            // reloaded, so the row keeps its current look until the next load.
            boolean result = response.getBooleanParam("result");
            if (!result) {
                CachedToast.showToastText(SystemGroupMessageActivity.this, "操作失败，请重试！", Toast.LENGTH_SHORT).show();
            }
        }
    }
}
