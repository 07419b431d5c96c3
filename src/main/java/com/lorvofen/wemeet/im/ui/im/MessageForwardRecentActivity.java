/*
 * Lets the user pick a recent chat partner, either one user or one group, to forward the message
 * whose msgId and fromType arrive in the "photoMessage" bundle. A cursor loader queries recent
 * contacts together with groups, and the adapter turns each row into a RecentMessage that it
 * stores as a view tag. Tapping a row reads that tag, shows a confirmation dialog, and the send
 * button starts a background task chosen by the row's type code. The activity binds to the core
 * service in onResume and unbinds in onPause. Task threads block on the activity's monitor until
 * onServiceConnected sets imService and calls notifyAll.
 */
package com.lorvofen.wemeet.im.ui.im;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lorvofen.wemeet.AbstractCursorLoader;
import com.lorvofen.wemeet.R;
import com.lorvofen.wemeet.RequestDialogTask;
import com.lorvofen.wemeet.im.RosterAdapter;
import com.lorvofen.wemeet.im.core.entity.account.User;
import com.lorvofen.wemeet.im.core.entity.chat.RecentMessage;
import com.lorvofen.wemeet.im.core.entity.meet.Group;
import com.lorvofen.wemeet.im.core.entity.net.Request;
import com.lorvofen.wemeet.im.core.entity.net.Response;
import com.lorvofen.wemeet.im.core.service.MessageService;
import com.lorvofen.wemeet.im.core.service.WeMeetCoreService;
import com.lorvofen.wemeet.im.ui.AbstractMyFragmentActivity;
import com.lorvofen.wemeet.im.util.ImageDisplayHelper;
import com.lorvofen.wemeet.im.util.Logger;
import com.lorvofen.wemeet.utils.NetUtils;
import com.lorvofen.wemeet.widget.CachedToast;

/**
 * 消息转发 - 选择发送对象（最近好友）
 */
public class MessageForwardRecentActivity extends AbstractMyFragmentActivity implements
        LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Loader id passed to initLoader, returned by RecentFriendCursorLoader.getId and matched in
     * onCursorLoaded, so all three must stay equal.
     */
    private static final int RECENT_CHAT_FRIEND_CURSOR_LOADER_ID = 0x01;    // 我的最近好友
    private static final String TAG = "MessageForwardRecentActivity";
    private RecentChatFriendAdapter adapter;

    private TextView backButton;
    private RelativeLayout createChatButton;

    private ListView friendListView;
    private ForwardRecentTask groupForwardTask;
    private ForwardUserTask userForwardTask;
    /**
     * Written on the main thread in onServiceConnected under the activity's lock and read by task
     * threads through awaitImService; null until the first connection.
     */
    private RosterAdapter imService;
    private Intent serviceIntent;
    private ServiceConnection serviceConnection;

    /**
     * Id of the message being forwarded, read from the "photoMessage" extra and passed on both to
     * the forward tasks and to MessageForwardActivity.
     */
    private int msgId; // 消息 msgId
    private String fromType;

    private Cursor cursor;

    private AlertDialog confirmDialog;

    private View confirmView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.meet_chat_activity_share_recent);

        createChatButton = (RelativeLayout) findViewById(R.id.wemeet_create_new_chat);
        friendListView = (ListView) findViewById(R.id.wemeet_recent_chat_friend);

        backButton = (TextView) findViewById(R.id.wowo_about_back);

        Bundle mBundle = new Bundle();
        // The starting intent must carry a "photoMessage" bundle: getBundleExtra returns null
        // without it, and getInt on null throws NullPointerException.
        mBundle = getIntent().getBundleExtra("photoMessage");
        msgId = mBundle.getInt("msgId");
        fromType = mBundle.getString("fromType");
        bindListeners();
        initAdapter();
        // The connection object must exist before onResume, which runs after onCreate and binds
        // with it.
        initServiceConnection();
    }

    private void initAdapter() {
        adapter = new RecentChatFriendAdapter(this, null);
        friendListView.setAdapter(adapter);
        // initLoader reuses a loader already registered under this id, for example after
        // recreation, and otherwise calls onCreateLoader; results arrive in onLoadFinished.
        getSupportLoaderManager().initLoader(RECENT_CHAT_FRIEND_CURSOR_LOADER_ID, null, this);

    }

    private void bindListeners() {
        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();

            }
        });
        createChatButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Passes the same msgId and fromType under the same "photoMessage" key, so
                // MessageForwardActivity can read them the way onCreate does here.
                Bundle mBundle = new Bundle();
                mBundle.putInt("msgId", msgId);
                mBundle.putString("fromType", fromType);
                Intent intent = new Intent(MessageForwardRecentActivity.this,
                        MessageForwardActivity.class);
                intent.putExtra("photoMessage", mBundle);
                startActivity(intent);
            }
        });
        friendListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // bindView stores the row's RecentMessage under this key; the untagged slot holds
                // the view holder instead.
                RecentMessage forwardMessage = (RecentMessage) view.getTag(R.id.msg_recent_friend);
                showForwardDialog(forwardMessage);

            }
        });

    }

    /**
     * Builds a new dialog on every tap and overwrites confirmDialog and confirmView. The label
     * shows the partner's display name for type codes 0, 1 and 5 and the group name for 2, 3 and
     * 4. Any other code leaves the label as the layout inflated it.
     */
    public void showForwardDialog(final RecentMessage message) {
        confirmView = LayoutInflater.from(MessageForwardRecentActivity.this).inflate(
                R.layout.meet_dialog_message_forward_confirm, null);
        confirmDialog = new AlertDialog.Builder(MessageForwardRecentActivity.this)
                .setView(confirmView).create();
        confirmDialog.show();
        confirmDialog.setCanceledOnTouchOutside(false);

        TextView forwardFriendName = (TextView) confirmView
                .findViewById(R.id.wemeet_forward_username);

        TextView messageCancel = (TextView) confirmView.findViewById(R.id.wemeet_msg_cancel);
        TextView messageSend = (TextView) confirmView.findViewById(R.id.wemeet_msg_send);

        if (message.getType() == 0 || message.getType() == 1
                || message.getType() == 5) {
            forwardFriendName.setText(User.getDisplayName(message.getFromUser()));

        } else if (message.getType() == 2
                || message.getType() == 3
                || message.getType() == 4) {
            forwardFriendName.setText(message.getGroup().getName());
        }
        bindDialogButtons(confirmDialog, messageCancel, messageSend, message);

    }

    /**
     * Cancel only dismisses the dialog. Send dismisses it, checks the network and starts a user or
     * group task depending on the same type codes as showForwardDialog.
     */
    private void bindDialogButtons(final AlertDialog dialog, TextView cancel, TextView send,
                                   final RecentMessage message) {
        cancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        send.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (NetUtils.isNetworkAvailable(MessageForwardRecentActivity.this)) {

                    // Running tasks of both kinds are cancelled first, so only one forward is in
                    // flight. A row with a type code outside 0 to 5 therefore cancels running
                    // tasks and starts none.
                    if (userForwardTask != null) {
                        userForwardTask.cancel(true);
                    }
                    if (groupForwardTask != null) {
                        groupForwardTask.cancel(true);
                    }
                    if (message.getType() == 0
                            || message.getType() == 1
                            || message.getType() == 5) {
                        // For one-to-one rows the target is the partner uid, which
                        // buildRecentMessage reads from the friend_uid column.
                        long fid = message.getFromUser().getUid();
                        if (userForwardTask != null) {
                            userForwardTask.cancel(true);
                        }
                        userForwardTask = new ForwardUserTask(MessageForwardRecentActivity.this);
                        // Keys must match those read in ForwardUserTask.sendRequest: "mChatWith",
                        // "msgId" and "from_type".
                        userForwardTask.execute(new Request().addParam("mChatWith", fid)
                                .addParam("msgId", msgId).addParam("from_type", fromType));
                    } else if (message.getType() == 2
                            || message.getType() == 3
                            || message.getType() == 4) {
                        long groupId = message.getGroup().getGid();
                        if (groupForwardTask != null) {
                            groupForwardTask.cancel(true);
                        }
                        groupForwardTask = new ForwardRecentTask(MessageForwardRecentActivity.this);
                        // The group request also carries "my_uid", which ForwardRecentTask uses
                        // for its membership check.
                        groupForwardTask.execute(new Request().addParam("mChatWith", groupId)
                                .addParam("msgId", msgId)
                                .addParam("my_uid", app.getLoginUser().getUid())
                                .addParam("from_type", fromType));

                    }

                } else {
                    // Without a network no task starts; the previous tasks have not been cancelled
                    // in this branch.
                    CachedToast.showToastText(MessageForwardRecentActivity.this,
                            getString(R.string.meet_net_error), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    private void initServiceConnection() {
        serviceIntent = new Intent(this, WeMeetCoreService.class);
        serviceIntent.setAction("com.lorvofen.wemeet.service.msg");
        serviceConnection = new ServiceConnection() {

            @Override
            public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                Logger.logInfoTag(TAG, "called ContactsActivity onServiceConnected()");
                // Locking on the activity pairs with the synchronized awaitImService. notifyAll
                // wakes every task thread waiting there, and each one then sees a non-null
                // imService.
                synchronized (MessageForwardRecentActivity.this) {
                    imService = new RosterAdapter(MessageService.Stub.asInterface(iBinder));
                    MessageForwardRecentActivity.this.notifyAll();
                }

            }

            @Override
            public void onServiceDisconnected(ComponentName componentName) {
                Logger.logInfoTag(TAG, "called onServiceDisconnected()");

            }
        };
    }

    private void unbindRecentService() {
        try {
            // unbindService throws IllegalArgumentException when this connection is not currently
            // bound, which is caught and logged here.
            unbindService(serviceConnection);
        } catch (IllegalArgumentException e) {
            Logger.logErrorTag(TAG, "Service wasn't bound!");
        }

    }

    private void bindRecentService() {
        bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);

    }

    /**
     * Called on a task's thread: waits until the service has connected. A cancelled task is
     * interrupted and gets null.
     */
    private synchronized RosterAdapter awaitImService() {
        // The loop rechecks after every wakeup, so a wakeup with imService still null simply waits
        // again. Re-setting the interrupt flag lets the task's own code still see the
        // cancellation.
        while (imService == null) {
            try {
                wait();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return null;
            }
        }
        return imService;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Tasks are cancelled with interruption so a thread blocked in awaitImService returns null
        // instead of waiting for a binding that only returns after the next onResume.
        unbindRecentService();
        if (userForwardTask != null) {
            userForwardTask.cancel(true);
        }
        if (groupForwardTask != null) {
            groupForwardTask.cancel(true);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        bindRecentService();
    }

    /**
     * Forwards to a group. The service call is made only when the current user is still a member
     * of the group. The result flag tells onResponse whether to report success or "group not
     * exists".
     */
    public class ForwardRecentTask extends RequestDialogTask {

        public ForwardRecentTask(Context ctx) {
            super(ctx);
            setShowOnStart(true);
        }

        @Override
        protected Response sendRequest(Request request) {
            long mChatWith = request.getLongParam("mChatWith");
            int msgId = request.getIntParam("msgId");
            String fromType = request.getStringParam("from_type");

            // Membership is checked with the user's own uid and the group id before anything is
            // sent; a non-member gets no forward and a false result.
            boolean isMember = app.getCoreClient().getGroupDao().isMember(request.getLongParam("my_uid"), mChatWith);
            if (isMember) {
                // Zero ids skip the service call but do not change the result, so a member with
                // msgId 0 still sees the success toast.
                if (mChatWith != 0 && msgId != 0) {
                    RosterAdapter client = awaitImService();
                    if (client != null) {
                        // Ids go to the service as decimal strings, for example group 42 becomes
                        // "42".
                        client.forwardToGroups(mChatWith + "", fromType, msgId);
                    }
                }
            }
            // The result carries only membership, not whether the service call was made.
            return new Response.Builder().getResponse().addParam("result", isMember);
        }

        @Override
        protected void onResponse(Response response) {
            super.onResponse(response);
            boolean result = response.getBooleanParam("result");

            // Success closes the activity; a failure keeps it open so another target can be
            // picked.
            if (result) {
                CachedToast.showToastResId(context, R.string.meet_chat_repost_photo_success,
                        Toast.LENGTH_SHORT).show();

                finish();

            } else {
                CachedToast.showToastResId(context,
                        R.string.meet_chat_repost_photo_group_not_exists, Toast.LENGTH_SHORT)
                        .show();

            }
        }
    }

    /**
     * Forwards to a single user with no membership check; onResponse always reports success and
     * finishes.
     */
    public class ForwardUserTask extends RequestDialogTask {

        public ForwardUserTask(Context ctx) {
            super(ctx);
            setShowOnStart(true);
        }

        @Override
        protected Response sendRequest(Request request) {
            long mChatWith = request.getLongParam("mChatWith");
            int msgId = request.getIntParam("msgId");
            String fromType = request.getStringParam("from_type");
            if (mChatWith != 0 && msgId != 0) {
                RosterAdapter client = awaitImService();
                if (client != null) {
                    client.forwardToUsers(mChatWith + "", fromType, msgId);
                }
            }

            // The base response is returned unchanged; onResponse does not read it.
            return super.sendRequest(request);
        }

        @Override
        protected void onResponse(Response response) {
            super.onResponse(response);

            CachedToast.showToastResId(context, R.string.meet_chat_repost_photo_success,
                    Toast.LENGTH_SHORT).show();

            finish();
        }
    }

    class RecentFriendViewHolder {
        public ImageView avatarView;
        public TextView nameView;
        private View lineView;

    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Uses the logged-in user's uid, so app.getLoginUser() must be non-null when the loader is
        // created.
        return new RecentFriendCursorLoader(id, app.getLoginUser().getUid(),
                MessageForwardRecentActivity.this);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        onCursorLoaded(loader, data);

    }

    @Override
    public void onLoaderReset(Loader loader) {
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }

    }

    /**
     * Only the recent-friends id is handled. changeCursor closes the previous cursor, and a null
     * result leaves the current one in place.
     */
    public void onCursorLoaded(Loader<Cursor> cursorLoader, Cursor cursor) {
        switch (cursorLoader.getId()) {
            case RECENT_CHAT_FRIEND_CURSOR_LOADER_ID:
                if (cursor != null) {
                    adapter.changeCursor(cursor);
                }
                break;
        }
    }

    public static class RecentFriendCursorLoader extends AbstractCursorLoader {

        private int loaderId;
        private long userUid;
        /**
         * Calls forceLoad on this loader when a registered cursor reports a change, so the list
         * refreshes after the recents store changes.
         */
        private final Loader.ForceLoadContentObserver contentObserver;

        @Override
        protected Cursor onLoadInBackground() {
            return loadCursor();
        }

        public RecentFriendCursorLoader(int loaderId, long uid, Context ctx) {
            super(ctx);
            this.loaderId = loaderId;
            this.userUid = uid;
            contentObserver = new Loader.ForceLoadContentObserver();
        }

        @Override
        public int getId() {
            return loaderId;
        }

        protected Cursor loadCursor() {
            Cursor cursor = null;
            // Without a logged-in user the loader yields null, which onCursorLoaded ignores.
            if (app.getLoginUser() != null) {
                // Each row carries both user columns and group columns; buildRecentMessage reads
                // all of them and the type code decides which are shown.
                cursor = app.getCoreClient().getRosterStore().queryRecentsWithGroups(userUid);
                if (cursor != null) {
                    // fills the cursor window before the observer is attached
                    cursor.getCount();
                    // Each new cursor from a reload registers the same observer again, so
                    // refreshes keep following the latest data.
                    cursor.registerContentObserver(contentObserver);
                }
            }
            return cursor;
        }
    }

    public class RecentChatFriendAdapter extends CursorAdapter {

        public RecentChatFriendAdapter(Context context, Cursor c) {
            super(context, c);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            // A new RecentMessage is built from the current row on every bind, including when a
            // recycled view is rebound.
            RecentMessage message = buildRecentMessage(cursor);
            RecentFriendViewHolder viewHolder = (RecentFriendViewHolder) view.getTag();

            if (message.getType() == 0 || message.getType() == 1
                    || message.getType() == 5) {
                ImageDisplayHelper.displaySampledUserHeadAlt(mContext, message.getFromUser()
                        .getAvatarUrl(app), viewHolder.avatarView);
                viewHolder.nameView.setText(User.getDisplayName(message.getFromUser()));
            } else if (message.getType() == 2
                    || message.getType() == 3
                    || message.getType() == 4) {
                // Group type 0 uses the plain head display; every other group type uses the
                // non-rounded one.
                if (message.getGroup().getType() == 0) {
                    ImageDisplayHelper.displayUserHeadPlain(mContext, message.getGroup()
                            .getAvatarUrl(app), viewHolder.avatarView);
                } else {
                    ImageDisplayHelper.displayUserHeadNoRound(mContext, message.getGroup()
                            .getAvatarUrl(app), viewHolder.avatarView);
                }

                viewHolder.nameView.setText(message.getGroup().getName());
            }
            // Stored on the row so the item click listener can pass the exact bound message to
            // showForwardDialog.
            view.setTag(R.id.msg_recent_friend, message);

        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            LayoutInflater inflater = LayoutInflater.from(mContext);
            View layout = inflater.inflate(R.layout.meet_moment_layout_recent_friends, null);
            RecentFriendViewHolder viewHolder = new RecentFriendViewHolder();
            viewHolder.avatarView = (ImageView) layout.findViewById(R.id.wemeet_recent_chat_avater);
            viewHolder.nameView = (TextView) layout.findViewById(R.id.wemeet_recent_chat_name);
            viewHolder.lineView = MessageForwardRecentActivity.this.findViewById(R.id.wemeet_line);
            // The holder saves repeated findViewById calls when bindView runs on a recycled row.
            layout.setTag(viewHolder);
            return layout;
        }

        /**
         * Fills both a User and a Group from every row regardless of its type; callers pick one by
         * getType.
         */
        private RecentMessage buildRecentMessage(Cursor c) {
            RecentMessage recentMessage = new RecentMessage();
            if (c != null) {
                User user = new User();
                user.setUid(c.getLong(c.getColumnIndex("friend_uid")));
                user.setTelephone(c.getString(c.getColumnIndex("telephone")));
                user.setRemarkName(c.getString(c.getColumnIndex("roster_remark_name")));
                user.setNickname(c.getString(c.getColumnIndex("u_nickname")));
                user.setAvatar(c.getString(c.getColumnIndex("u_avatar")));
                recentMessage.setFromUser(user);
                recentMessage.setType(c.getInt(c.getColumnIndex("type")));
                Group group = new Group();
                group.setGid(c.getLong(c.getColumnIndex("group_id")));
                group.setName(c.getString(c.getColumnIndex("g_name")));
                group.setAvatar(c.getString(c.getColumnIndex("g_avatar")));
                recentMessage.setGroup(group);

            }
            return recentMessage;
        }

    }

}
