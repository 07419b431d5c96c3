/*
 * Lets the user pick one group from a loader-backed list and forward an existing message to it.
 * The message comes from msgId and fromType in the launching intent's "photoMessage" bundle.
 * onCreate wires the row click handler, attaches a CursorAdapter fed by a GroupListCursorLoader,
 * and prepares a service connection that onResume binds and onPause unbinds. Tapping a row opens a
 * confirmation dialog, and Send starts a ForwardToOrgTask whose sendRequest calls forwardToGroups
 * on the client obtained from the bound service. When the task's response arrives, a success toast
 * is shown and this screen and the two earlier forward screens are finished.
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
 * 转发消息到组织
 *
 */
public class MessageForwardToOrg extends AbstractMyFragmentActivity
		implements LoaderManager.LoaderCallbacks {

	/**
	 * Per-row holder kept as the row view's default tag, so bindView reuses the name and avatar
	 * views without looking them up again.
	 */
	private static class ForwardToOrgViewHolder {
		TextView nameView; //群名称
		ImageView avatarView; //群头像
	}

	private int msgId; // 消息Id
	private View confirmView; // 转发对话框view
	private AlertDialog confirmDialog; // 转发确认对话框
	private ListView groupListView;

	/**
	 * Built in hideDialog during onCreate and bound with serviceConnection on every onResume.
	 */
	private Intent serviceIntent;
	/**
	 * Stays null until onServiceConnected runs after a bind; ForwardToOrgTask calls
	 * forwardToGroups on it.
	 */
	private RosterAdapter coreServiceClient;
	private ServiceConnection serviceConnection;

	private GroupListAdapter groupAdapter;
	private String fromType;

	/**
	 * Raw LoaderCallbacks entry point: casts the result to Cursor and passes the loader along, so
	 * onCursorLoaded can filter by loader id.
	 */
	@Override
	public void onLoadFinished(Loader loader, Object data) {
		onCursorLoaded(loader, (Cursor) data);
	}

    public class GroupListAdapter extends CursorAdapter {

		public GroupListAdapter(Context context, Cursor cursor) {
			super(context, cursor);
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			// Inflated with a null parent, so the row is created without a parent ViewGroup to
			// resolve its root layout parameters against.
			View view = LayoutInflater.from(mContext).inflate(R.layout.meet_chat_layout_msg_to_family_item, null);
            ForwardToOrgViewHolder holder = new ForwardToOrgViewHolder();
            holder.avatarView = (ImageView) view.findViewById(R.id.juweimi_circle_friend_avater);
            holder.nameView = (TextView) view.findViewById(R.id.juweimi_circle_friend_name);
            view.setTag(holder);
			return view;

		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			// Builds a Group from the cursor's current row, which CursorAdapter has already moved
			// to this row's position.
			Group group = GroupDao.groupFromCursor(cursor);
			
			ForwardToOrgViewHolder holder = (ForwardToOrgViewHolder) view.getTag();

			// Appends on every bind, including rebinds of recycled rows, so the same group can be
			// added more than once.
			selectedGroups.add(group);
			
			holder.nameView.setText(group.getName());
			AvatarDisplayHelper.displaySampledUserHead(MessageForwardToOrg.this,
					 group.getAvatarUrl(app), holder.avatarView);
			// Stores the group under a key separate from the holder tag; the click listener reads
			// it back to know which group was tapped.
			view.setTag(R.id.phone_contact_id, group);
		}

        @Override
        public long getItemId(int position) {
            final Cursor cursor = getCursor();
            if (cursor == null) {
                return 0;
            }
            cursor.moveToPosition(position);
            return cursor.getInt(mCursor.getColumnIndex("group_id"));
        }

        @Override
        public int getCount() {
            final Cursor cursor = getCursor();
            return cursor != null ? cursor.getCount() : 0;
        }

	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.meet_activity_msg_to_family);
		super.onCreate(savedInstanceState);
		setTitleText(getString(R.string.meet_chat_event_organize_select));
		groupListView = (ListView) findViewById(R.id.meet_publis_togroup_list);
		Bundle bundle = new Bundle();
		// The launching intent must carry a "photoMessage" bundle. When a key is missing, msgId
		// falls back to 0 and fromType to null, and a 0 msgId later stops the forward in
		// sendRequest.
		bundle = getIntent().getBundleExtra("photoMessage");
		msgId = bundle.getInt("msgId");
		fromType = bundle.getString("fromType");
		createEmptyResponse();
		setupAdapterAndLoader();
		// Builds the service intent and connection here, before onResume first calls
		// bindCoreService, which needs both.
		hideDialog();
	}


	/**
	 * Registers the row click handler; the tapped group comes from the tag set in bindView, not
	 * from position or id.
	 */
	private void createEmptyResponse() {
		groupListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Group group = (Group) view.getTag(R.id.phone_contact_id);
				showForwardDialog(group);
			}

		});
	}


	/**
	 * Builds a fresh confirmation dialog on each tap and replaces the confirmDialog reference.
	 * Touching outside does not cancel it, so it closes only through Cancel or Send.
	 */
	private void showForwardDialog(final Group group) {
		confirmView = LayoutInflater.from(this).inflate(
				R.layout.meet_dialog_message_forward_confirm, null);
		confirmDialog = new AlertDialog.Builder(this).setView(confirmView)
				.create();
		confirmDialog.show();
		confirmDialog.setCanceledOnTouchOutside(false);

		final TextView name_View = (TextView) confirmView
				.findViewById(R.id.wemeet_forward_username);
		final TextView cancel_Button = (TextView) confirmView
				.findViewById(R.id.wemeet_msg_cancel);
		final TextView send_Button = (TextView) confirmView
				.findViewById(R.id.wemeet_msg_send);

		name_View.setText(group.getName());
		cancel_Button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				confirmDialog.dismiss();
			}
		});

		send_Button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				confirmDialog.dismiss();
				// When offline, only an error toast is shown and nothing is sent.
				if (NetUtils.isNetworkAvailable(MessageForwardToOrg.this)) {
					// Keeps at most one forward task: a still-running earlier task is cancelled
					// before the new one starts.
					if (forwardTask != null) {
						forwardTask.cancel(true);
					}
					forwardTask = new ForwardToOrgTask(MessageForwardToOrg.this);
					forwardTask.execute(new Request()
							.addParam("groupId", Long.valueOf(group.getGid()))
							.addParam("msgId", msgId)
							.addParam("fromType", fromType));
				} else {
					CachedToast.showToastText(
							MessageForwardToOrg.this,
							getString(R.string.meet_net_error),
							Toast.LENGTH_SHORT).show();
				}

			}
		});

	}


    @Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The third argument is 1 here and 2 in the talk screen; id is the value passed to
        // initLoader.
        return new GroupListCursorLoader(this, id, 1);
	}

	
	/**
	 * Ignores results from any loader but the group list, and a null cursor leaves the current one
	 * in place. swapCursor does not close the old cursor, which stays owned by the loader.
	 */
	public void onCursorLoaded(Loader<Cursor> l, Cursor cursor) {

		// 群列表 loader id
		if (l.getId() != 9437193) {
			return;
		}
		
        if (cursor != null) {
        	groupAdapter.swapCursor(cursor);
        }
	}

	@Override
	public void onLoaderReset(Loader l) {
        // Swapping in null makes the adapter drop the loader's cursor before the loader releases
        // it; getCount then falls back to 0.
        if (groupAdapter != null) {
        	groupAdapter.swapCursor(null);
        }
	}

    private ForwardToOrgTask forwardTask; // 请求任务对象
	ArrayList<Group> selectedGroups = new ArrayList<Group>();

    /**
	 * 转发数据请求任务
	 *
	 */
	public class ForwardToOrgTask extends RequestDialogTask {
		
		public ForwardToOrgTask(Context context) {
			super(context);
			setShowOnStart(true);
		}

		@Override
		protected Response sendRequest(Request request) {
			long groupId = request.getLongParam("groupId"); // 群Id
			int msgId = request.getIntParam("msgId"); // 消息Id
			String fromType = request.getStringParam("fromType"); // 消息来源
			if (groupId != 0 && msgId != 0) {
				coreServiceClient.forwardToGroups(String.valueOf(groupId),
						fromType, msgId);
			}
			return super.sendRequest(request);
		}

		@Override
		protected void onPostExecute(Object object) {
			// Every result is routed to onResponse, which always shows the success toast and
			// closes screens.
			onResponse((Response)object);
		}
		
		@Override
        protected void onResponse(Response response) {
			super.onResponse(response);
			CachedToast.showToastResId(context,
					R.string.meet_chat_repost_photo_success, Toast.LENGTH_SHORT)
					.show();
			finish();
			app.getActivityStack().finishActivities(MessageForwardActivity.class, MessageForwardRecentActivity.class);
		}
	}

    @Override
    public void onPause() {
        super.onPause();
        dismissDialog();
        if (null != forwardTask) forwardTask.cancel(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        bindCoreService();
    }
    

	
	/**
	 * Prepares the explicit service intent with its action, plus a connection that wraps the
	 * binder through the MessageService AIDL stub. A disconnect leaves the old client reference in
	 * place.
	 */
	private void hideDialog() {
        serviceIntent = new Intent(this, WeMeetCoreService.class);
        serviceIntent.setAction("com.lorvofen.wemeet.service.msg");
        serviceConnection = new ServiceConnection() {
            public void onServiceConnected(ComponentName className, IBinder service) {
                coreServiceClient = new RosterAdapter(MessageService.Stub.asInterface(service));
            }
            public void onServiceDisconnected(ComponentName className) {}
        };
	}
	
	private void dismissDialog() {
	    // unbindService throws IllegalArgumentException when the connection is not currently
	    // bound; that case is ignored.
	    try {
            unbindService(serviceConnection);
        } catch (IllegalArgumentException e) {
        }
	}
	
	private void bindCoreService() {
        bindService(serviceIntent, serviceConnection, BIND_AUTO_CREATE);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}


	/**
	 * The adapter starts with no cursor, so the list stays empty until onCursorLoaded swaps one
	 * in. The id given to initLoader must match the id checked in onCursorLoaded.
	 */
	private void setupAdapterAndLoader() {
		groupAdapter = new GroupListAdapter(this, null);
		groupListView.setAdapter(groupAdapter);
        getSupportLoaderManager().initLoader(9437193, null, this);
	}

}
