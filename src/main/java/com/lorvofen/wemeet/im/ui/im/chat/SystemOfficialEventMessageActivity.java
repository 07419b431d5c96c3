/*
 * Shows the logged-in user's official event system messages (type 170) in a list. The first page
 * comes through a cursor loader, and older pages are fetched on demand when the list is scrolled
 * to its top. The loader's cursor fills the adapter's loaded list through onLoadFinished and
 * swapCursor. LoadPageTask results go into a separate list that the adapter shows above the loaded
 * rows. Tapping a row opens the event's redirect URI in a browser activity, long-pressing offers
 * deletion, and the clear button wipes every message of that type. Resuming binds the core service
 * and updates the unread count; pausing unbinds, updates it again and cancels pending tasks.
 */
package com.lorvofen.wemeet.im.ui.im.chat;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.graphics.Bitmap;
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
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.lorvofen.wemeet.IntentHelper;
import com.lorvofen.wemeet.R;
import com.lorvofen.wemeet.RequestDialogTask;
import com.lorvofen.wemeet.base.ui.MainActivity;
import com.lorvofen.wemeet.im.ChatServerAdapter;
import com.lorvofen.wemeet.im.core.entity.EventMsg;
import com.lorvofen.wemeet.im.core.entity.chat.SystemMessage;
import com.lorvofen.wemeet.im.core.entity.net.Request;
import com.lorvofen.wemeet.im.core.entity.net.Response;
import com.lorvofen.wemeet.im.core.service.IChatService;
import com.lorvofen.wemeet.im.core.service.WeMeetCoreService;
import com.lorvofen.wemeet.im.core.store.MessageDao;
import com.lorvofen.wemeet.im.ui.AbstractMyFragmentActivity;
import com.lorvofen.wemeet.im.util.CommonUtils;
import com.lorvofen.wemeet.im.util.ImageUtils;
import com.lorvofen.wemeet.im.util.Logger;
import com.lorvofen.wemeet.im.util.TimeFormatter;
import com.lorvofen.wemeet.preference.WeMeetApplication;
import com.lorvofen.wemeet.support.BrowserActivity;
import com.liuguangqiang.swipeback.SwipeBackLayout;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

/**
 * 微遇官方活动消息管理.
 */
public class SystemOfficialEventMessageActivity extends AbstractMyFragmentActivity implements LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * Next page to fetch with LoadPageTask. It is reset to 1 by initCursorLoader and increased
     * only after a non-empty page arrives, so an empty or failed load asks for the same page
     * again.
     */
    private int currentPage = 1;
    /**
     * Offset id read from the DAO's link offset info. It is passed to both the loader and every
     * page query, and paging starts only while it is above zero.
     */
    private long currentOffsetId = 0;
    /**
     * Serves as the loader id, as the data of the service intent, and as the id whose notification
     * is cleared when the service connects.
     */
    private int loaderId = 10004;
    private boolean isLoading = false;
    /**
     * True while the list rests on its last row. It drives transcript mode and decides whether
     * refreshMessageList jumps to the bottom.
     */
    private boolean followBottom = true;
    /**
     * True whenever the scroll state is not idle; appendMessages restores the scroll position only
     * when this is false.
     */
    private boolean isScrolling = false;
    /**
     * Taken from the "notify" extra; decides whether leaving the screen also relaunches the main
     * activity.
     */
    private boolean fromNotification = false;
    /**
     * Number of 20-row pages in the history, rounded up. It stays 0 when no total is known, which
     * keeps the scroll listener from paging.
     */
    private int pageCount = 0;
    private TextView clearButton;
    private View loadingView;
    private Cursor cursor;
    private MessageAdapter adapter;
    private ListView listView;
    /**
     * Rows read from the loader's cursor. The list is handed to the adapter by reference, so
     * clearing it also empties the adapter's loaded list.
     */
    private ArrayList<SystemMessage> messages;
    private DeleteMessageTask deleteTask;
    private ClearAllTask clearTask;
    private LoadPageTask loadPageTask;
    private ServiceConnection serviceConnection;
    private ChatServerAdapter messageService;
    private WeMeetApplication application;
    private Intent serviceIntent;
    private DisplayImageOptions displayOptions;

    /**
     * 删除消息.
     */
    public void showActionDialog(final SystemMessage message) {
        // Reuses a shared copy-dialog layout and relabels its title and action as a delete option.
        // Views are looked up only after show(), once the dialog's content is in place.
        dialogView = LayoutInflater.from(this).inflate(
                R.layout.meet_copy_dialog, null);
        actionDialog = new AlertDialog.Builder(this).setView(dialogView)
                .create();
        actionDialog.show();
        actionDialog.setCanceledOnTouchOutside(true);
        TextView nick = (TextView) actionDialog
                .findViewById(R.id.meet_user_name);
        TextView delete = (TextView) actionDialog
                .findViewById(R.id.meet_delete);
        LinearLayout cutLayout = (LinearLayout) actionDialog
                .findViewById(R.id.meet_copy);
        nick.setText("操作选项");
        delete.setText("删除");

        // Tapping the action row replaces any running delete task, deletes this message and closes
        // the dialog.
        cutLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (deleteTask != null) {
                    deleteTask.cancel(true);
                }
                deleteTask = new DeleteMessageTask(SystemOfficialEventMessageActivity.this);
                deleteTask.execute(new Request().addParam("msg", message));
                actionDialog.dismiss();
            }
        });
    }

    private Dialog actionDialog;
    // edit/paste dialog
    private View dialogView;

    @Override
    public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor data) {
        swapCursor(cursorLoader, data);
    }

    /**
     * Rebuilds the loaded list by reading the current cursor forward from its present position. If
     * the list was following the bottom, it then jumps to the last row.
     */
    private void refreshMessageList() {
        if (messages == null) {
            messages = new ArrayList<SystemMessage>();
        } else {
            messages.clear();
        }

        while (cursor.moveToNext()) {
            messages.add(MessageDao.toSimpleSystemMessage(cursor));
        }
        adapter.setMessages(messages);
        adapter.notifyDataSetChanged();
        if (followBottom) listView.setSelectionFromTop(adapter.getCount() - 1, 0);
    }

    /**
     * Copies one page cursor into an array and adds it to the adapter's new list. Because getItem
     * shows that list reversed at the top, these rows land above the existing ones.
     */
    private void appendMessages(Cursor pageData) {
        int size = pageData.getCount();
        SystemMessage[] pageList = new SystemMessage[size];
        int count = 0;
        while (pageData.moveToNext()) {
            SystemMessage cm = MessageDao.toSimpleSystemMessage(pageData);
            pageList[count] = cm;
            count++;
        }
        adapter.addMessages(pageList);
        adapter.notifyDataSetChanged();
        if (!isScrolling) {
            int curTop = 0;
            if (listView.getChildAt(0) != null) {
                curTop = listView.getChildAt(0).getTop();
            }

            // Exactly count rows were inserted above the old first row. Selecting position count at
            // that row's old top offset keeps the visible content still instead of jumping up by a
            // page.
            listView.setSelectionFromTop(count, curTop);
        }
    }

    /**
     * Runs on loader reset: closes the held cursor if it is still open and tells the list its data
     * is no longer valid.
     */
    private void releaseCursor() {
        if (!cursor.isClosed())
            cursor.close();
        adapter.notifyDataSetInvalidated();
    }

    /**
     * Clears the flag under the activity's monitor, which is the same lock LoadPageTask takes when
     * it increases currentPage.
     */
    private void clearLoadingFlag() {
        synchronized (this) {
            isLoading = false;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The title feature has to be requested before any content view is set, which is why this
        // call comes first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.setContentView(R.layout.meet_chat_activity_official_event_systemmessages);
        super.onCreate(savedInstanceState);
        setDragEdge(SwipeBackLayout.DragEdge.LEFT);
        listView = (ListView) findViewById(R.id.meet_chat_official_event_system_message_list);
        clearButton = (TextView) findViewById(R.id.meet_chat_official_event_system_clear);

        loadingView = LayoutInflater.from(this).inflate(
                R.layout.meet_chat_layout_chat_loading, null);
        loadingView.setVisibility(View.GONE);

        // Event icons show the event notification drawable while loading, for an empty URI and on
        // failure. They are cached in memory and on disk and drawn with rounded corners of radius
        // 10.
        DisplayImageOptions.Builder displayOptionsBuilder = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.system_event_notification)
                .showImageForEmptyUri(R.drawable.system_event_notification)
                .showImageOnFail(R.drawable.system_event_notification)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .displayer(new com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer(10));

        displayOptionsBuilder.bitmapConfig(ImageUtils.toSafeConfig(Bitmap.Config.ARGB_8888));

        this.displayOptions = displayOptionsBuilder.build();

        initData();
    }

    /**
     * The adapter is created before the loader starts, because the loader's result reaches
     * swapCursor and refreshMessageList, which fill that adapter.
     */
    private void initData() {
        application = (WeMeetApplication) getApplication();
        fromNotification = getIntent().getBooleanExtra("notify", false);
        initListeners();
        initServiceConnection();
        initAdapter();
        initCursorLoader();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        fromNotification = intent.getBooleanExtra("notify", false);
        // The existing loader is dropped, so the new adapter receives a freshly loaded cursor built
        // with the fresh offset arguments.
        getSupportLoaderManager().destroyLoader(loaderId);
        initServiceConnection();
        initAdapter();
        initCursorLoader();
        markAsRead();
    }

    /**
     * Reads the total history count and offset id for the user with a page size of 20, derives
     * pageCount, and starts the loader with those arguments. For example, a total of 45 gives
     * ceil(45 / 20) = 3 pages. When the DAO returns no info, no loader is started and the list
     * stays empty.
     */
    private void initCursorLoader() {
        isLoading = false;
        currentPage = 1;

        Map<String, String> statics = application.getCoreClient().getMessageDao().getSystemLinkOffsetInfo(application.getLoginUser().getUid(), 20);
        if (statics != null) {
            if (statics.get("totalHistoryNum") != null && !statics.get("totalHistoryNum").equals("")) {
                pageCount = (int) Math.ceil(Float.valueOf(statics.get("totalHistoryNum")) / 20.0F);
            }
            currentOffsetId = Long.valueOf(statics.get("currentOffsetId"));
            Bundle bundle = new Bundle();
            bundle.putInt("limit", 20);
            bundle.putLong("offsetId", currentOffsetId);
            getSupportLoaderManager().initLoader(loaderId, bundle, this);
        }
    }

    private void initListeners() {
        clearButton.setOnClickListener(new View.OnClickListener() {
                                           @Override
                                           public void onClick(View v) {
                                               if (clearTask != null) {
                                                   clearTask.cancel(true);
                                               }
                                               clearTask = new ClearAllTask(SystemOfficialEventMessageActivity.this);
                                               // Clears every type 170 message for the logged-in
                                               // user, replacing any clear already running.
                                               clearTask.execute(new Request().addParam("my_uid", application.getLoginUser().getUid()).addParam("type", 170));
                                           }
                                       }
        );

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // 如果开始滚动或者拖拽.
                isScrolling = scrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE;

                // Fetches the next page when the list rests on its first row or is dragged there,
                // no load is in flight, and pages remain. For example, with pageCount 3, loads run
                // for currentPage 1, 2 and 3 and stop once it reaches 4.
                if ((scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE ||
                        scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) &&
                        listView.getFirstVisiblePosition() == 0 && !isLoading &&
                        pageCount > 0 && currentPage <= pageCount) {
                    isLoading = true;
                    if (currentOffsetId > 0) { // 需要加载更多.
                        // The loading view is made visible only when the list has no header views
                        // and already has an adapter.
                        if (loadingView != null && listView.getHeaderViewsCount() <= 0 &&
                                listView.getAdapter() != null) {
                            loadingView.setVisibility(View.VISIBLE);
                        }
                        if (loadPageTask != null) {
                            loadPageTask.cancel(true);
                        }
                        loadPageTask = new LoadPageTask(SystemOfficialEventMessageActivity.this);
                        loadPageTask.execute(new Request().addParam("current_page", currentPage));
                    }
                }
                // When scrolling stops, the list follows new rows only if its last row is visible.
                // Transcript mode is switched on or off to match, and followBottom records the
                // choice for refreshMessageList.
                switch (scrollState) {
                    case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                        if (listView.getLastVisiblePosition() == listView.getCount() - 1) {
                            if (!followBottom) {
                                listView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
                                followBottom = true;
                            }
                        } else {
                            if (followBottom) {
                                listView.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
                                followBottom = false;
                            }
                        }
                        break;
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });

        titleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exitToMain();
            }
        });

        setTitleText(getString(R.string.meet_message_system_official_event_message));
    }

    /**
     * A new adapter starts with empty lists, so calling this again drops any appended pages until
     * the loader fills it once more.
     */
    private void initAdapter() {
        adapter = new MessageAdapter(this);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int pos, long l) {
                // 跳转到微遇官方活动.
                SystemMessage message = (SystemMessage) view.getTag(R.id.tag_selector);
                // The message text is EventMsg JSON. A browser is opened only when it parses and
                // has a non-empty redirect URI.
                EventMsg systemEventMessage = JSON.parseObject(message.getMessage(), EventMsg.class);
                if (systemEventMessage != null && systemEventMessage.getRedirectUri() != null &&
                        !systemEventMessage.getRedirectUri().equals("")) {
                    Intent intent = new Intent(SystemOfficialEventMessageActivity.this, BrowserActivity.class);
                    intent.setData(Uri.parse(systemEventMessage.getRedirectUri()));
                    startActivity(intent);
                }
            }
        });

        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int pos, long l) {
                final SystemMessage bindCellphoneMessage = (SystemMessage) view
                        .getTag(R.id.tag_selector);
                showActionDialog(bindCellphoneMessage);
                return true;
            }
        });
    }


    /**
     * 标记为已经读取.
     */
    private void markAsRead() {
        // Binds the core service, whose connection callback clears this screen's notification. It
        // then updates the recent unread count for type 170 on a background thread, keeping the
        // DAO write off the UI thread.
        bindCoreService();
        new Thread(new Runnable() {
            @Override
            public void run() {
                application.getCoreClient().getMessageDao().updateRecentUnreadCountByType(170, application.getLoginUser().getUid(), true);
            }
        }).start();

    }

    @Override
    public void onResume() {
        super.onResume();
        markAsRead();
    }

    /**
     * Counterpart of markAsRead: unbinds the service, repeats the unread-count update in the
     * background and cancels any page load.
     */
    public void stopSyncAndUnbind() {
        unbindCoreService();
        new Thread(new Runnable() {
            @Override
            public void run() {
                application.getCoreClient().getMessageDao().updateRecentUnreadCountByType(170, application.getLoginUser().getUid(), true);
            }
        }).start();

        if (loadPageTask != null) {
            loadPageTask.cancel(true);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        stopSyncAndUnbind();
        if (clearTask != null) {
            clearTask.cancel(true);
        }

        if (deleteTask != null) {
            deleteTask.cancel(true);
        }

        if (loadPageTask != null) {
            loadPageTask.cancel(true);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Prepares the service intent and connection but does not bind them; binding happens in
     * markAsRead. On connect, the binder is wrapped in a ChatServerAdapter and the notification
     * for loaderId is cleared.
     */
    private void initServiceConnection() {
        Logger.logInfoTag("wemeet.SystemOfficialEventMessageActivity",
                "called Chat startXMPPService()");
        serviceIntent = new Intent(SystemOfficialEventMessageActivity.this,
                WeMeetCoreService.class);
        serviceIntent.setAction("com.lorvofen.wemeet.service.msg");
        // The loader id is set as the intent data, and the same id is passed to ChatServerAdapter
        // and clearUserNotification below.
        serviceIntent.setData(Uri.parse("" + loaderId));
        serviceConnection = new ServiceConnection() {
            public void onServiceConnected(ComponentName name, IBinder service) {
                Logger.logInfoTag("wemeet.SystemOfficialEventMessageActivity",
                        "called chat onServiceConnected()");
                messageService = new ChatServerAdapter(
                        IChatService.Stub.asInterface(service), loaderId);
                messageService.clearUserNotification(loaderId);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                Logger.logInfoTag("wemeet.SystemOfficialEventMessageActivity",
                        "called onServiceDisconnected()");
            }
        };
    }

    /**
     * Unbinding a connection that was never bound throws IllegalArgumentException. It is logged
     * and ignored, so onPause can run even when no bind took place.
     */
    private void unbindCoreService() {
        try {
            unbindService(serviceConnection);
        } catch (IllegalArgumentException e) {
            Logger.logErrorTag("wemeet.SystemOfficialEventMessageActivity",
                    "Service wasn't bound!");
        }
    }

    private void bindCoreService() {
        bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Reports every context item as handled without acting on it.
        return true;
    }

    /**
     * Caches a row's child views in the view's default tag, so recycled rows skip findViewById.
     */
    private static class ViewHolder {
        private ImageView icon;
        private TextView nickname;
        private TextView time;
        private TextView lastMessage;
    }

    /**
     * Keeps two lists: loadedMessages from the loader cursor and newMessages from appended pages.
     * getCount adds their sizes, and getItem shows both lists reversed, with the new pages first.
     */
    private class MessageAdapter extends BaseAdapter {
        private Context context;
        private ArrayList<SystemMessage> newMessages;
        private ArrayList<SystemMessage> loadedMessages;

        public MessageAdapter(Context context) {
            newMessages = new ArrayList<SystemMessage>();
            loadedMessages = new ArrayList<SystemMessage>();
            this.context = context;
        }

        /**
         * Stores the list by reference, not as a copy, so it is the same list as the activity's
         * messages field.
         */
        public void setMessages(ArrayList<SystemMessage> messages) {
            loadedMessages = messages;
        }

        /**
         * Removes the message from whichever list holds it; contains and remove match by
         * SystemMessage equality.
         */
        public void removeMessage(SystemMessage message) {
            if (newMessages.contains(message)) {
                newMessages.remove(message);
            }
            if (loadedMessages.contains(message)) {
                loadedMessages.remove(message);
            }
        }

        public void addMessages(SystemMessage[] pageList) {
            newMessages.addAll(Arrays.asList(pageList));
        }

        @Override
        public int getCount() {
            int count = 0;
            if (loadedMessages != null) {
                count = count + loadedMessages.size();
            }
            if (newMessages != null) {
                count = count + newMessages.size();
            }
            return count;
        }

        @Override
        public Object getItem(int position) {
            // Example with 3 new rows and 5 loaded rows. Position 0 gives newMessages[2] and
            // position 2 gives newMessages[0]. Position 3 gives loadedMessages[5 - 3 + 3 - 1],
            // which is loadedMessages[4], and position 7 gives loadedMessages[0].
            if (newMessages.size() > 0) {
                if (position < newMessages.size()) {
                    return newMessages.get(newMessages.size() - position - 1);
                } else {
                    return loadedMessages.get(loadedMessages.size() - position
                            + newMessages.size() - 1);
                }
            } else {
                return loadedMessages.get(loadedMessages.size() - position - 1);
            }
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            SystemMessage message = (SystemMessage) getItem(position);
            ViewHolder holder;
            if (view == null) {
                view = LayoutInflater.from(SystemOfficialEventMessageActivity.this).inflate(
                        R.layout.meet_chat_layout_official_event_systemmessages_item, null);
                holder = new ViewHolder();
                holder.icon = (ImageView) view.findViewById(R.id.wemeet_official_event_item_icon);
                holder.nickname = (TextView) view.findViewById(R.id.meet_chat_official_event_nickname);
                holder.time = (TextView) view.findViewById(R.id.meet_chat_official_event_lastime);
                holder.lastMessage = (TextView) view.findViewById(R.id.meet_chat_official_event_lastmsg);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }
            // The row's title, text and icon URL all come from the EventMsg JSON in the message
            // body; the time is the message timestamp shown relative to now.
            EventMsg systemEventMessage = JSON.parseObject(message.getMessage(), EventMsg.class);
            if (message != null) {
                ImageLoader.getInstance()
                        .displayImage(systemEventMessage.getIconUrl(), holder.icon, displayOptions);
                holder.nickname.setText(systemEventMessage.getTitle());
                holder.lastMessage.setText(systemEventMessage.getAlertMsg());
                holder.time.setText(TimeFormatter.formatRelativeTime(CommonUtils.formatDateTimeFromString(message.getTimestamp())));
            }
            // The message is stored under tag_selector, apart from the holder in the default tag,
            // for the click and long-click listeners.
            view.setTag(R.id.tag_selector, message);
            return view;
        }

        public void clearMessages() {
            newMessages.clear();
            loadedMessages.clear();
        }

    }

    /**
     * Deletes the stored message by id through the DAO in sendRequest. It then removes the same
     * message object from the adapter in onResponse.
     */
    private class DeleteMessageTask extends RequestDialogTask {
        public DeleteMessageTask(Context context) {
            super(context);
            setShowOnStart(true);
        }

        @Override
        protected Response sendRequest(Request request) {
            SystemMessage msg = (SystemMessage) request.getObjectParam("msg");
            application.getCoreClient().getMessageDao().deleteSystemMessageById(msg.getId());
            return new Response.Builder().getResponse().addParam("msg", msg);
        }

        @Override
        protected void onResponse(Response response) {
            super.onResponse(response);
            adapter.removeMessage((SystemMessage) response.getObjectParam("msg"));
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Deletes every stored message of the requested user and type, then empties both adapter
     * lists.
     */
    private class ClearAllTask extends RequestDialogTask {

        public ClearAllTask(Context context) {
            super(context);
            setShowOnStart(true);
        }

        @Override
        protected Response sendRequest(Request request) {
            long my_uid = request.getLongParam("my_uid");
            int type = request.getIntParam("type");
            application.getCoreClient().getMessageDao().clearSystemMessages(my_uid, type);
            return super.sendRequest(request);
        }

        @Override
        protected void onResponse(Response response) {
            super.onResponse(response);
            adapter.clearMessages();
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Queries one older page off the UI thread and appends it in onResponse. Cancellation, error
     * and success all clear isLoading, so the scroll listener can request again.
     */
    private class LoadPageTask extends RequestDialogTask {

        public LoadPageTask(Context ctx) {
            super(ctx);
        }

        @Override
        protected Response sendRequest(Request request) {
            int page = request.getIntParam("current_page");
            // Page 1 maps to offset 0, page 2 to 20 and page 3 to 40.
            int offset = (page - 1) * 20;
            Cursor cursor = application.getCoreClient().getMessageDao().querySystemLinkMessagesPage(application.getLoginUser().getUid(), offset, 20,
                    currentOffsetId);
            return new Response.Builder().getResponse().addParam("cursor", cursor);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            clearLoadingFlag();
        }

        @Override
        protected void onError(Response response) {
            super.onError(response);
            clearLoadingFlag();
        }

        @Override
        protected void onResponse(Response response) {
            super.onResponse(response);
            Cursor cursor = (Cursor) response.getObjectParam("cursor");

            // Only a non-empty page advances currentPage. The cursor is closed here because
            // appendMessages has already copied its rows.
            if (cursor != null) { // 获取到分页
                if (cursor.getCount() > 0) {
                    appendMessages(cursor);
                    synchronized (SystemOfficialEventMessageActivity.this) {
                        currentPage++;
                    }

                }
                cursor.close();
            }
            clearLoadingFlag();
            loadingView.setVisibility(View.GONE);
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int loaderId, Bundle params) {
        // Reads the limit and offsetId that initCursorLoader put into the bundle.
        return new SystemOfficialEventMessageCursorLoader(this, params
                .getInt("limit"), params.getLong("offsetId"));
    }

    public void swapCursor(Loader<Cursor> loader, Cursor newCursor) {
        // Ignores a null or unchanged cursor. The old cursor is closed only after the list has
        // been rebuilt from the new one.
        if (newCursor != null && cursor != newCursor) {
            Cursor oldCursor = cursor;
            cursor = newCursor;
            refreshMessageList();
            if (oldCursor != null)
                oldCursor.close();
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        releaseCursor();
    }

    private void exitToMain() {
        // When the screen was opened from a notification, MainActivity is also started on its
        // first page with CLEAR_TOP before this activity finishes.
        if (fromNotification) {
            Intent intent = new IntentHelper.IntentBuilder(this, MainActivity.class).withSelectedMainPage(0).build();
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;
        // Back is routed through exitToMain and reported as handled, so the default back handling
        // does not run.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            exitToMain();
            handled = true;
        } else {
            handled = super.onKeyDown(keyCode, event);
        }
        return handled;
    }
}
