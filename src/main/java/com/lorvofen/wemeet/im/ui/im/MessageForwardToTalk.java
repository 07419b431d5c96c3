/*
 * Shows a loader-backed list of groups and forwards one existing message, identified by msgId and
 * fromType from the intent's "photoMessage" bundle, to the group the user confirms. Rows are
 * filled by a CursorAdapter from a GroupListCursorLoader. A click opens a confirmation dialog
 * whose Send button runs a ForwardToTalkTask. The task uses a client for the core service, which
 * is bound in onResume and unbound in onPause, so forwarding depends on that binding having
 * connected. Once the task delivers its response, a success toast appears and the earlier forward
 * screens and this one are finished.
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
 * 转发消息到说说
 *
 */
public class MessageForwardToTalk extends AbstractMyFragmentActivity
		implements LoaderManager.LoaderCallbacks {
	

	/**
	 * Row holder kept as the row view's default tag, so bindView can reach the name and avatar
	 * views directly.
	 */
	private static class ForwardToTalkViewHolder {
		TextView nameView; //群名称
		ImageView avatarView; //群头像
	}

	private int msgId; // 消息Id
	private View confirmView; // 转发对话框view
	private AlertDialog confirmDialog; // 转发确认对话框
	private ListView groupListView;

	/**
	 * Created in hideDialog and bound, together with serviceConnection, on each onResume.
	 */
	private Intent serviceIntent;
	/**
	 * Null until onServiceConnected has run; sendRequest in ForwardToTalkTask calls through it.
	 */
	private RosterAdapter coreServiceClient;
	private ServiceConnection serviceConnection;

	private GroupListAdapter groupAdapter;
	private String fromType;

	/**
	 * Casts the untyped loader result to Cursor and forwards it together with the loader, whose id
	 * onCursorLoaded checks.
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
			// Inflated without a parent, so the row is created without a parent ViewGroup to
			// resolve its root layout parameters against.
			View view = LayoutInflater.from(mContext).inflate(R.layout.meet_chat_layout_msg_to_family_item, null);
            ForwardToTalkViewHolder holder = new ForwardToTalkViewHolder();
            holder.avatarView = (ImageView) view.findViewById(R.id.juweimi_circle_friend_avater);
            holder.nameView = (TextView) view.findViewById(R.id.juweimi_circle_friend_name);
            view.setTag(holder);
			return view;

		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			// Reads a Group from the row the adapter has already positioned the cursor on.
			Group group = GroupDao.groupFromCursor(cursor);
			
			ForwardToTalkViewHolder holder = (ForwardToTalkViewHolder) view.getTag();

			// Every bind appends, rebinds included, so a group shown repeatedly while scrolling is
			// added repeatedly.
			selectedGroups.add(group);
			
			holder.nameView.setText(group.getName());
			AvatarDisplayHelper.displaySampledUserHead(MessageForwardToTalk.this,
					 group.getAvatarUrl(app), holder.avatarView);
			// Keeps the bound group under its own tag key, apart from the holder; the click
			// listener retrieves it from there.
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
		setTitleText(getString(R.string.meet_chat_event_talk_select));
		groupListView = (ListView) findViewById(R.id.meet_publis_togroup_list);
		Bundle bundle = new Bundle();
		// Requires a "photoMessage" bundle on the intent. Missing keys leave msgId at 0 and
		// fromType null, and a 0 msgId keeps sendRequest from forwarding.
		bundle = getIntent().getBundleExtra("photoMessage");
		msgId = bundle.getInt("msgId");
		fromType = bundle.getString("fromType");
		createEmptyResponse();
		setupAdapterAndLoader();
		// Runs before onResume, so the intent and connection exist when bindCoreService first uses
		// them.
		hideDialog();
	}


	/**
	 * Handles row taps by reading the Group stored on the row view in bindView.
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
	 * Each tap inflates and shows a new confirmation dialog, overwriting confirmDialog. Outside
	 * touches are ignored, leaving Cancel and Send as the ways to close it.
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
				// Without a network only an error toast appears; no request is made.
				if (NetUtils.isNetworkAvailable(MessageForwardToTalk.this)) {
					// Cancels any earlier forward still running, so only the newest request
					// proceeds.
					if (forwardTask != null) {
						forwardTask.cancel(true);
					}
					forwardTask = new ForwardToTalkTask(MessageForwardToTalk.this);
					forwardTask.execute(new Request()
							.addParam("groupId", Long.valueOf(group.getGid()))
							.addParam("msgId", msgId)
							.addParam("fromType", fromType));
				} else {
					CachedToast.showToastText(
							MessageForwardToTalk.this,
							getString(R.string.meet_net_error),
							Toast.LENGTH_SHORT).show();
				}

			}
		});

	}


    @Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Passes the loader id through and 2 as the third argument, where the org screen passes 1.
        return new GroupListCursorLoader(this, id, 2);
	}

	
	/**
	 * Only the group-list loader id is handled; a null cursor keeps the current one. The replaced
	 * cursor is not closed here, since the loader owns it.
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
        // Detaches the loader's cursor from the adapter so it is no longer read after the loader
        // resets it.
        if (groupAdapter != null) {
        	groupAdapter.swapCursor(null);
        }
	}

    private ForwardToTalkTask forwardTask; // 请求任务对象
	ArrayList<Group> selectedGroups = new ArrayList<Group>();

    /**
	 * 转发数据请求任务
	 *
	 */
	public class ForwardToTalkTask extends RequestDialogTask {
		
		public ForwardToTalkTask(Context context) {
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
			onResponse((Response)object);
		}
		
		@Override
        protected void onResponse(Response response) {
			super.onResponse(response);
			CachedToast.showToastResId(context,
					R.string.meet_chat_repost_photo_success, Toast.LENGTH_SHORT)
					.show();
			app.getActivityStack().finishActivities(MessageForwardActivity.class, MessageForwardRecentActivity.class);
			finish();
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
	 * Creates the explicit intent for the core service with its action, and a connection that
	 * turns the binder into a RosterAdapter via the AIDL stub. On disconnect the previous client
	 * is kept.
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
	    // Unbinding a connection that is not bound throws IllegalArgumentException, which is
	    // caught and ignored here.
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
	 * Attaches an adapter with no cursor, so the list is empty until the loader delivers. The id
	 * used here is the one onCursorLoaded accepts.
	 */
	private void setupAdapterAndLoader() {
		groupAdapter = new GroupListAdapter(this, null);
		groupListView.setAdapter(groupAdapter);
        getSupportLoaderManager().initLoader(9437193, null, this);
	}

}
