/*
 * Lets the user pick a recent chat friend to receive burn photos. The photos are either album
 * photos passed in the "dataList" extra or a single captured photo path, and a burn time comes in
 * the "burn_time" extra. A loader with id 1 queries the recent contacts of the logged-in user and
 * feeds a CursorAdapter. Tapping a row opens a confirm dialog for the RecentMessage kept in that
 * row's tag. On confirm, album photos go straight to the core service client. A captured photo
 * first passes through SendPhotoTask, which makes a thumbnail in the background and forwards it
 * after a short delay. Both send paths end in returnToMain, and the core service is bound in
 * onResume and unbound in onPause.
 */
package com.lorvofen.wemeet.im.ui.im.burn;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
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
import com.lorvofen.wemeet.IntentHelper;
import com.lorvofen.wemeet.R;
import com.lorvofen.wemeet.RequestDialogTask;
import com.lorvofen.wemeet.base.ui.MainActivity;
import com.lorvofen.wemeet.base.ui.MainCameraF;
import com.lorvofen.wemeet.im.RosterAdapter;
import com.lorvofen.wemeet.im.core.entity.account.User;
import com.lorvofen.wemeet.im.core.entity.chat.RecentMessage;
import com.lorvofen.wemeet.im.core.entity.net.Request;
import com.lorvofen.wemeet.im.core.entity.net.Response;
import com.lorvofen.wemeet.im.core.service.MessageService;
import com.lorvofen.wemeet.im.core.service.WeMeetCoreService;
import com.lorvofen.wemeet.im.ui.AbstractMyFragmentActivity;
import com.lorvofen.wemeet.im.ui.im.photo.AlbumPhoto;
import com.lorvofen.wemeet.im.util.ImageDisplayHelper;
import com.lorvofen.wemeet.im.util.ImageUtils;
import com.lorvofen.wemeet.im.util.Logger;
import com.lorvofen.wemeet.utils.NetUtils;
import com.lorvofen.wemeet.widget.CachedToast;

import java.util.ArrayList;

public class BurnToRecentContactsActivity extends AbstractMyFragmentActivity implements
		LoaderManager.LoaderCallbacks {
	private RecentChatFriendAdapter adapter;

	private Intent serviceIntent;
	private ServiceConnection serviceConnection;
	/**
	 * Null until onServiceConnected wraps the binder; it is not reset on disconnect or unbind, so
	 * callers also check isOnline.
	 */
	private RosterAdapter coreClient;

	private ImageView searchButton;
	private RelativeLayout createBurnButton;
	private ListView recentFriendList;
	private SendPhotoTask sendTask;
	/**
	 * Taken from the "dataList" extra; when null, every navigation and send branch below falls
	 * back to the captured photo in takePhotosPath.
	 */
	private ArrayList<AlbumPhoto> photos;
	private AlertDialog forwardDialog;
	private View dialogView;

	private Cursor cursor;
	/**
	 * Kept as the raw extra string; sendPhotosToChat parses it with Integer.valueOf, so it must
	 * hold digits whenever photos are actually sent.
	 */
	private String burnTime;
	private String takePhotosPath;

	/**
	 * Static and created with the looper of the thread that loads the class; SendPhotoTask posts
	 * its delayed forward on it.
	 */
	public static Handler mainHandler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.meet_chat_activity_burn_to_recent);

		titleView = (TextView) findViewById(R.id.wowo_about_back);
		createBurnButton = (RelativeLayout) findViewById(R.id.wemeet_create_new_burn_chat);
		recentFriendList = (ListView) findViewById(R.id.wemeet_recent_burn_chat_friend);
		searchButton = (ImageView) findViewById(R.id.meet_burn_search_btn);

		burnTime = getIntent().getStringExtra("burn_time");
		takePhotosPath = getIntent().getStringExtra(
				"com.lorvofen.wemeet.extra.take_photos_path");
		// getExtras() is dereferenced, so the launching intent must carry at least one extra; a
		// missing "dataList" just leaves photos null.
		photos = (ArrayList<AlbumPhoto>) getIntent().getExtras().getSerializable("dataList");
		bindListeners();
		initAdapter();
		initServiceConnection();
	}

	private void initAdapter() {
		adapter = new RecentChatFriendAdapter(this, null);
		recentFriendList.setAdapter(adapter);
		// The adapter starts with no cursor until onLoadFinished delivers one, and id 1 must match
		// the check in updateAdapterCursor.
		getSupportLoaderManager().initLoader(1, null, this);
	}

	private void bindListeners() {
		titleView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		searchButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Album photos travel as a serializable bundle; otherwise only the captured path
				// is handed on through IntentHelper, and the burn time is passed either way.
				if(photos != null){
					Intent intent = new Intent(BurnToRecentContactsActivity.this, BurnSearchFriendsActivity.class);
					Bundle bundle = new Bundle();
					bundle.putSerializable("dataList", photos);
					intent.putExtras(bundle);
					intent.putExtra("burn_time", burnTime);
					startActivity(intent);
				} else {
					Intent intent = new IntentHelper.IntentBuilder(
							BurnToRecentContactsActivity.this,
							BurnSearchFriendsActivity.class)
							.withTakePhotosPath(takePhotosPath).build();
					intent.putExtra("burn_time", burnTime);
					startActivity(intent);
				}
			}
		});
		createBurnButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Same routing as the search button, but toward the contact list screen.
				if(photos != null){
					Intent intent = new Intent(BurnToRecentContactsActivity.this, BurnToContactsActivity.class);
					Bundle bundle = new Bundle();
					bundle.putSerializable("dataList", photos);
					intent.putExtras(bundle);
					intent.putExtra("burn_time", burnTime);
					startActivity(intent);
				} else {
					Intent intent = new IntentHelper.IntentBuilder(
							BurnToRecentContactsActivity.this,
							BurnToContactsActivity.class)
							.withTakePhotosPath(takePhotosPath).build();
					intent.putExtra("burn_time", burnTime);
					startActivity(intent);
				}
			}
		});
		recentFriendList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The tag is written in bindView, so only rows that have been bound carry a
				// message.
				RecentMessage message = (RecentMessage) view
						.getTag(R.id.msg_recent_friend);
				showForwardDialog(message);
			}
		});
	}

	public void showForwardDialog(final RecentMessage message) {
		dialogView = LayoutInflater.from(this).inflate(
				R.layout.meet_dialog_message_forward_confirm, null);
		forwardDialog = new AlertDialog.Builder(this).setView(dialogView)
				.create();
		forwardDialog.show();
		forwardDialog.setCanceledOnTouchOutside(true);

		TextView friendUserName = (TextView) dialogView
				.findViewById(R.id.wemeet_forward_username);
		TextView cancel = (TextView) dialogView
				.findViewById(R.id.wemeet_msg_cancel);
		TextView send = (TextView) dialogView
				.findViewById(R.id.wemeet_msg_send);

		friendUserName.setText(User.getDisplayName(message.getFromUser()));

		bindDialogButtons(forwardDialog, cancel, send, message);
	}

	private void bindDialogButtons(final AlertDialog dialog, TextView cancel,
			TextView send, final RecentMessage message) {
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		send.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Dismissing first means the dialog is gone even when an error toast follows.
				dialog.dismiss();
				if (NetUtils.isNetworkAvailable(BurnToRecentContactsActivity.this)) {
					// Device connectivity alone is not enough; this covers a service that is not
					// bound yet or reports offline.
					if (coreClient == null || !coreClient.isOnline()) {
						CachedToast.showToastText(
								BurnToRecentContactsActivity.this,
								getString(R.string.meet_net_error),
								Toast.LENGTH_SHORT).show();
						return;
					}
					// Cancels any earlier task so that at most one thumbnail job runs from this
					// screen.
					if (sendTask != null) {
						sendTask.cancel(true);
					}

					// An empty list is treated like null and falls through to the captured-photo
					// path.
					if (photos != null && photos.size() > 0) {
						forwardPhotos(
								photos.toArray(new AlbumPhoto[photos.size()]),
								message.getFromUser().getUid());
						// sendPhotosToChat runs synchronously before leaving. The user stays here
						// while coreClient is not yet bound or offline.
						returnToMain();
					} else {
						// The parameter names "save_file" and "mChatWith" must match what
						// sendRequest reads back.
						sendTask = new SendPhotoTask(
								BurnToRecentContactsActivity.this);
						sendTask.execute(new Request().addParam("save_file",
								takePhotosPath).addParam("mChatWith", message
								.getFromUser().getUid()));
					}
				} else {
					CachedToast.showToastText(
							BurnToRecentContactsActivity.this,
							getString(R.string.meet_net_error),
							Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	/**
	 * Only builds the intent and callbacks; the actual bind happens in onResume, so this must run
	 * in onCreate before that.
	 */
	protected void initServiceConnection() {
		Logger.logInfoTag("BurnToRecentContactsactivity",
				"called Chat startXMPPService()");
		serviceIntent = new Intent(this, WeMeetCoreService.class);
		serviceIntent.setAction("com.lorvofen.wemeet.service.msg");
		serviceConnection = new ServiceConnection() {

			public void onServiceConnected(ComponentName className,
					IBinder service) {
				Logger.logInfoTag("BurnToRecentContactsactivity",
						"called chat onServiceConnected()");
				// Each reconnect replaces the previous client with a fresh wrapper around the new
				// binder.
				coreClient = new RosterAdapter(MessageService.Stub
						.asInterface(service));
			}

			public void onServiceDisconnected(ComponentName name) {
				Logger.logInfoTag("BurnToRecentContactsactivity",
						"called onServiceDisconnected()");
			}
		};
	}

	protected void unbindCoreService() {
		try {
			// unbindService throws IllegalArgumentException when the connection is not bound,
			// which is caught here so onPause cannot crash.
			unbindService(serviceConnection);
		} catch (IllegalArgumentException e) {
			Logger.logErrorTag("BurnToRecentContactsactivity",
					"Service wasn't bound!");
		}
	}

	protected void bindCoreService() {
		// BIND_AUTO_CREATE starts the service if it is not running yet.
		bindService(serviceIntent, serviceConnection,
				WeMeetCoreService.BIND_AUTO_CREATE);
	}

	@Override
	public void onPause() {
		super.onPause();
		unbindCoreService();
		if (sendTask != null) {
			// Cancelling on pause stops thumbnail creation. The send itself happens later, in
			// onResponse.
			sendTask.cancel(true);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		bindCoreService();
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// app.getLoginUser() is dereferenced, so a logged-in user is required when the loader is
		// created.
		return new RecentFriendCursorLoader(id, app.getLoginUser().getUid(), this);
	}

	public static class RecentFriendCursorLoader extends AbstractCursorLoader {
		private int loaderId;
		/**
		 * Registered on each loaded cursor so that changes to the recent contacts data force a
		 * reload.
		 */
		private final ForceLoadContentObserver forceLoadObserver;
		private long userId;

		@Override
		protected Cursor onLoadInBackground() {
			return queryRecentFriends();
		}

		public RecentFriendCursorLoader(int id, long userId, Context mContext) {
			super(mContext);
			this.loaderId = id;
			this.userId = userId;
			forceLoadObserver = new ForceLoadContentObserver();
		}

		@Override
		public int getId() {
			// Returns the id given at construction, which updateAdapterCursor compares against 1.
			return loaderId;
		}

		protected Cursor queryRecentFriends() {
			Cursor recentChatFriend = null;
			// Without a login user the loader returns null, and updateAdapterCursor then leaves
			// the list unchanged.
			if (app.getLoginUser() != null) {
				recentChatFriend = app.getCoreClient().getRosterStore().queryRecentContacts(userId);
				if (recentChatFriend != null) {
					// fill the cursor window while still in the background
					recentChatFriend.getCount();
					recentChatFriend.registerContentObserver(forceLoadObserver);
				}
			}
			return recentChatFriend;
		}
	}

	@Override
	public void onLoadFinished(Loader loader, Object data) {
		updateAdapterCursor(loader, (Cursor) data);
	}

	public void updateAdapterCursor(Loader<Cursor> loader, Cursor cursor) {
		// A null cursor is ignored so the list keeps its old rows; changeCursor closes the
		// previous cursor.
		if (cursor != null) {
			int id = loader.getId();
			if (id == 1) {
				adapter.changeCursor(cursor);
			}
		}
	}

	@Override
	public void onLoaderReset(Loader loader) {
		if (((this.cursor != null) && !(this.cursor.isClosed()))) {
			this.cursor.close();
		}
	}

	public class RecentChatFriendAdapter extends CursorAdapter {

		public RecentChatFriendAdapter(Context context, Cursor c) {
			super(context, c);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {

			// A new RecentMessage is built on every bind from the current cursor row.
			RecentMessage message = cursorToMessage(cursor);
			// The holder sits in the default tag from newView, while the message goes under its
			// own key so the two tags coexist.
			ViewHolder holder = (ViewHolder) view.getTag();
			ImageDisplayHelper.displaySampledUserHeadAlt(mContext, message
					.getFromUser().getAvatarUrl(app), holder.avatarView);
			holder.nameView.setText(User.getDisplayName(message.getFromUser()));
			view.setTag(R.id.msg_recent_friend,
					message);
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup group) {
			View view = LayoutInflater.from(mContext).inflate(
					R.layout.meet_chat_layout_burn_to_recent_item, null);
			ViewHolder holder = new ViewHolder();
			holder.avatarView = (ImageView) view
					.findViewById(R.id.wemeet_recent_chat_avater);
			holder.nameView = (TextView) view
					.findViewById(R.id.wemeet_recent_chat_name);
			view.setTag(holder);
			return view;
		}

		/**
		 * Columns are read by name, so the recent contacts query must include friend_uid,
		 * telephone, roster_remark_name, u_nickname, u_avatar and type, or getColumnIndex yields
		 * -1.
		 */
		private RecentMessage cursorToMessage(Cursor cursor) {
			RecentMessage message = new RecentMessage();
			User user;
			if (cursor != null) {
				user = new User();
				user.setUid(cursor.getLong(cursor
						.getColumnIndex("friend_uid")));
				user.setTelephone(cursor.getString(cursor
						.getColumnIndex("telephone")));
				user.setRemarkName(cursor.getString(cursor
						.getColumnIndex("roster_remark_name")));
				user.setNickname(cursor.getString(cursor
						.getColumnIndex("u_nickname")));
				user.setAvatar(cursor.getString(cursor
						.getColumnIndex("u_avatar")));
				message.setFromUser(user);
				message.setType(cursor.getInt(cursor
						.getColumnIndex("type")));
			}
			return message;
		}
	}

	class ViewHolder {
		public ImageView avatarView;
		public TextView nameView;
	}

	/**
	 * Shared by both send paths: the album branch in the dialog and the delayed runnable in
	 * SendPhotoTask.
	 */
	public void forwardPhotos(AlbumPhoto[] messages, long userId) {
		sendPhotosToChat(messages, userId);
	}

	private void sendPhotosToChat(AlbumPhoto[] messages, long toUserId) {
		if (messages == null || coreClient == null) {
			return;
		}

		if (!coreClient.isOnline()) {
			CachedToast.showToastResId(this, R.string.meet_net_error,
					Toast.LENGTH_SHORT).show();
			return;
		}
		// Each entry joins thumbnail and original path with a colon, e.g. "/a/t.jpg:/a/o.jpg".
		String[] thumbNames = new String[messages.length];
		int i = 0;
		for (AlbumPhoto msg : messages) {

			thumbNames[i++] = msg.getThumbPath() + ":" + msg.getOriginPath();
		}
		// burnTime "3" becomes 3 here; a null or non-numeric value makes Integer.valueOf throw.
		coreClient.sendBurnPhotoMessage(toUserId, thumbNames,
				Integer.valueOf(burnTime));
	}

	private class SendPhotoTask extends RequestDialogTask {

		public SendPhotoTask(Context mContext) {
			super(mContext);
			setMessage(getString(R.string.meet_send_photo_msg));
			// The progress dialog is shown on start only when the activity window is active at the
			// time the task is built.
			setShowOnStart(getWindow().isActive());
		}

		@Override
		protected Response sendRequest(Request request) {
			// Runs in the background, so the thumbnail work stays off the main thread.
			long userGid = request.getLongParam("mChatWith");
			String filePathString = request.getStringParam("save_file");
			String thumbPathString = ImageUtils.createThumbnail(
					filePathString, 200, 200, 90);
			// When no thumbnail comes back, the original file doubles as the thumbnail.
			if (thumbPathString == null || thumbPathString.equals("")) {
				thumbPathString = filePathString;
			}
			return new Response.Builder().getResponse()
					.addParam("save_file", filePathString)
					.addParam("save_thumb_file", thumbPathString)
					.addParam("user_gid", userGid);
		}

		@Override
		protected void onResponse(final Response response) {
			super.onResponse(response);
			final long userGid = response.getLongParam("user_gid");
			// The forward is posted 100 ms ahead while returnToMain runs at once, so the send
			// happens after this activity has been asked to finish.
			mainHandler.postDelayed(new Runnable() {
				@Override
				public void run() {

					forwardPhotos(new AlbumPhoto[] { new AlbumPhoto(response
							.getStringParam("save_thumb_file"), response
							.getStringParam("save_file")) }, userGid);
				}
			}, 100l);
			returnToMain();
		}

		@Override
		protected void onPostExecute(Object result) {
			// Overridden to route the result to onResponse with no other handling.
			onResponse((Response) result);
		}
	}

	private void returnToMain() {
		// Opens main page 0, closes the camera, photo show and album chooser screens from the
		// stack, and CLEAR_TOP drops anything above an existing MainActivity.
		Intent intent = new IntentHelper.IntentBuilder(
				BurnToRecentContactsActivity.this, MainActivity.class)
				.withSelectedMainPage(0).build();
		app.getActivityStack().finishActivities(MainCameraF.class,
				CameraPhotoShowActivity.class,
				BurnAlbumChooserActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
	}
}
