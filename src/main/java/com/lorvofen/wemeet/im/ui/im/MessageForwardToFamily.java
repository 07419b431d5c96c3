/*
 * Lets the user pick one of their groups to forward the message whose msgId and fromType arrive in
 * the "photoMessage" bundle. GroupListCursorLoader supplies the rows, and bindView turns each one
 * into a Group stored as a view tag. A tap shows a confirmation dialog, and send starts
 * ForwardGroupTask, which calls the bound service. On response the task closes this activity and
 * the two other forward-selection activities. The service is bound in onResume and unbound in
 * onPause, where any running task is also cancelled.
 */
package com.lorvofen.wemeet.im.ui.im;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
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
import android.widget.TextView;
import android.widget.Toast;

import com.lorvofen.wemeet.R;
import com.lorvofen.wemeet.RequestDialogTask;
import com.lorvofen.wemeet.im.RosterAdapter;
import com.lorvofen.wemeet.im.core.entity.meet.Group;
import com.lorvofen.wemeet.im.core.entity.net.Request;
import com.lorvofen.wemeet.im.core.entity.net.Response;
import com.lorvofen.wemeet.im.core.service.MessageService;
import com.lorvofen.wemeet.im.core.service.WeMeetCoreService;
import com.lorvofen.wemeet.im.core.store.GroupDao;
import com.lorvofen.wemeet.im.ui.AbstractMyFragmentActivity;
import com.lorvofen.wemeet.im.ui.meet.GroupListCursorLoader;
import com.lorvofen.wemeet.im.util.AvatarDisplayHelper;
import com.lorvofen.wemeet.utils.NetUtils;
import com.lorvofen.wemeet.widget.CachedToast;

import java.util.ArrayList;

/**
 * 消息转发 - 选择群组/组织
 */
public class MessageForwardToFamily extends AbstractMyFragmentActivity implements LoaderManager.LoaderCallbacks<Cursor> {
    ArrayList<Group> groups = new ArrayList<Group>();
    private GroupListAdapter adapter;
    /**
     * Set on the main thread in onServiceConnected and null until then. ForwardGroupTask calls it
     * directly, so the service must be connected before send is tapped.
     */
    private RosterAdapter imService;
    private Intent serviceIntent;
    private ServiceConnection serviceConnection;
    private ForwardGroupTask forwardTask;
    private ListView groupListView;

    /**
     * Read from the "photoMessage" extra and sent unchanged in every forward request.
     */
    private int msgId; // 消息 msgId
    private String fromType;

    private AlertDialog confirmDialog;

    private View confirmView;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The content view is set before super.onCreate, because the base class's onCreate looks
        // up titleView and the action bar in this layout.
        setContentView(R.layout.meet_activity_msg_to_family);
        super.onCreate(savedInstanceState);
        setTitleText(getString(R.string.meet_chat_event_family_select));
        groupListView = (ListView) findViewById(R.id.meet_publis_togroup_list);

        Bundle mBundle = new Bundle();
        // The starting intent must carry the "photoMessage" bundle; getBundleExtra returns null
        // without it, and getInt on null throws NullPointerException.
        mBundle = getIntent().getBundleExtra("photoMessage");
        msgId = mBundle.getInt("msgId");
        fromType = mBundle.getString("fromType");
        bindListeners();
        initAdapter();
        initServiceConnection();

    }

    private void bindListeners() {

        groupListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // bindView stores the row's Group under this key; the untagged slot holds the view
                // holder.
                Group group = (Group) view.getTag(R.id.phone_contact_id);
                showForwardDialog(group);
            }
        });

    }

    /**
     * Builds a new dialog on every tap and overwrites confirmDialog and confirmView, which the
     * button listeners then read.
     */
    private void showForwardDialog(final Group group) {
        confirmView = LayoutInflater.from(MessageForwardToFamily.this).inflate(
                R.layout.meet_dialog_message_forward_confirm, null);
        confirmDialog = new AlertDialog.Builder(MessageForwardToFamily.this)
                .setView(confirmView).create();
        confirmDialog.show();
        confirmDialog.setCanceledOnTouchOutside(false);

        TextView forwardFriendName = (TextView) confirmView
                .findViewById(R.id.wemeet_forward_username);

        TextView messageCancel = (TextView) confirmView.findViewById(R.id.wemeet_msg_cancel);
        TextView messageSend = (TextView) confirmView.findViewById(R.id.wemeet_msg_send);

        forwardFriendName.setText(group.getName());

        messageCancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Dismisses whatever dialog confirmDialog holds at click time, which is the most
                // recently built one.
                confirmDialog.dismiss();
            }
        });
        messageSend.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                confirmDialog.dismiss();
                if (NetUtils.isNetworkAvailable(MessageForwardToFamily.this)) {

                    // Only one forward runs at a time; a new send cancels the previous task with
                    // interruption.
                    if (forwardTask != null) {
                        forwardTask.cancel(true);
                    }
                    forwardTask = new ForwardGroupTask(MessageForwardToFamily.this);
                    // Keys must match ForwardGroupTask.sendRequest: "groupId", "msgId" and
                    // "fromType", spelled differently from the "from_type" key used by the
                    // recent-partner screen.
                    forwardTask.execute(new Request().addParam("groupId", group.getGid())
                            .addParam("msgId", msgId).addParam("fromType", fromType));
                } else {
                    CachedToast.showToastText(MessageForwardToFamily.this,
                            getString(R.string.meet_net_error), Toast.LENGTH_SHORT).show();
                }
            }
        });

    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {

        // Passes this activity, the requested loader id and 0; the id comes back through getId in
        // onCursorLoaded.
        return new GroupListCursorLoader(this, id, 0);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        onCursorLoaded(loader, cursor);

    }


    public void onCursorLoaded(Loader<Cursor> cursorLoader, Cursor cursor) {
        switch (cursorLoader.getId()) {
            // Must equal the id given to initLoader. swapCursor, unlike changeCursor, does not
            // close the previous cursor, and a null result leaves the current one shown.
            case 9437186:
                if (cursor != null) {
                    adapter.swapCursor(cursor);
                }
                break;
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        if (adapter != null) { // 清空列表
            // Drops the adapter's cursor when the loader's data is released, so the list stops
            // reading a cursor the loader is about to close.
            adapter.swapCursor(null);
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        unbindGroupService();
        if (forwardTask != null) {
            // Cancelling with interruption stops a forward that would otherwise outlive the
            // unbound service.
            forwardTask.cancel(true);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        bindGroupService();
    }

    private void initServiceConnection() {
        serviceIntent = new Intent(this, WeMeetCoreService.class);
        serviceIntent.setAction("com.lorvofen.wemeet.service.msg");
        serviceConnection = new ServiceConnection() {

            @Override
            public void onServiceConnected(ComponentName componentName, IBinder iBinder) {

                // Replaced on every reconnect after onResume binds again; a disconnect leaves the
                // old adapter in place.
                imService = new RosterAdapter(MessageService.Stub.asInterface(iBinder));

            }

            @Override
            public void onServiceDisconnected(ComponentName componentName) {

            }
        };
    }

    private void unbindGroupService() {
        try {
            // unbindService throws IllegalArgumentException when this connection is not bound,
            // which is ignored here.
            unbindService(serviceConnection);
        } catch (IllegalArgumentException ex) {
            // Do nothing

        }

    }

    private void bindGroupService() {
        bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

    }

    private void initAdapter() {
        adapter = new GroupListAdapter(this, null);
        groupListView.setAdapter(adapter);
        // Same id as the case in onCursorLoaded; a loader already registered under it is reused.
        getSupportLoaderManager().initLoader(9437186, null, this);

    }

    public class ForwardGroupTask extends RequestDialogTask {

        public ForwardGroupTask(Context ctx) {
            super(ctx);
            setShowOnStart(true);
        }

        @Override
        protected Response sendRequest(Request request) {
            long groupId = request.getLongParam("groupId");
            int msgId = request.getIntParam("msgId");
            String fromType = request.getStringParam("fromType");

            // A zero group id or zero msgId skips the service call, but success is still reported
            // in onResponse.
            if (groupId != 0 && msgId != 0) {
                // The group id is sent as a decimal string, for example 42 becomes "42".
                imService.forwardToGroups(groupId + "", fromType, msgId);
            }

            return super.sendRequest(request);
        }

        @Override
        protected void onResponse(Response response) {
            super.onResponse(response);
            CachedToast.showToastResId(context, R.string.meet_chat_repost_photo_success,
                    Toast.LENGTH_SHORT).show();
            finish();
            // Closes the other two forward-selection screens too, so the user returns past the
            // whole forward flow.
            app.getActivityStack().finishActivities(MessageForwardActivity.class, MessageForwardRecentActivity.class);
        }
    }

    public class GroupListAdapter extends CursorAdapter {



        public GroupListAdapter(Context context, Cursor c) {
            super(context, c);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            // GroupDao.groupFromCursor reads the group at the cursor's current row.
            Group group = GroupDao.groupFromCursor(cursor);
            GroupViewHolder viewHolder = (GroupViewHolder) view.getTag();
            groups.add(group);
            viewHolder.nameView.setText(group.getName());
            AvatarDisplayHelper.displayOrgIcon(MessageForwardToFamily.this, group.getAvatarUrl(app), viewHolder.avatarView);

            // Stored on the row so the item click listener can hand the exact bound group to
            // showForwardDialog.
            view.setTag(R.id.phone_contact_id, group);

        }

        @Override
        public long getItemId(int position) {
            // Moves the shared cursor to the position and returns its group_id, so item ids are
            // group ids rather than row positions.
            Cursor cursor = getCursor();
            cursor.moveToPosition(position);
            return cursor.getInt(mCursor.getColumnIndex("group_id"));
        }

        @Override
        public int getCount() {
            // Returns 0 before the first load and after onLoaderReset has swapped in a null
            // cursor.
            Cursor cursor = getCursor();
            return cursor != null ? cursor.getCount() : 0;
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            LayoutInflater inflater = LayoutInflater.from(mContext);
            View layout = inflater.inflate(R.layout.meet_chat_layout_msg_to_family_item, null); // 群组或组织布局
            GroupViewHolder viewHolder = new GroupViewHolder();
            viewHolder.avatarView = (ImageView) layout.findViewById(R.id.juweimi_circle_friend_avater);
            viewHolder.nameView = (TextView) layout.findViewById(R.id.juweimi_circle_friend_name);
            layout.setTag(viewHolder);
            return layout;
        }
    }

    private static class GroupViewHolder {
        ImageView avatarView;
        TextView nameView;

    }

}
