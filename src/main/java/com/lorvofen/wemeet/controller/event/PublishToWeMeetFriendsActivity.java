/*
 * Lets the user choose friends and groups to invite to an event. The friends list loads through
 * ContactCursorLoader and is rebuilt by loadFriends into letter headers and users, with a letter
 * bar for fast scrolling. A header view above the list opens the three group pickers with
 * startActivityForResult. onActivityResult takes the returned ids and redraws the grid of chosen
 * groups under the header. While the screen is in front, it binds the message service in onResume
 * and unbinds it in onPause, keeping a RosterAdapter around the binder in between.
 */
package com.lorvofen.wemeet.controller.event;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.LoaderManager.LoaderCallbacks;
import android.support.v4.content.Loader;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.Toast;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorvofen.wemeet.IntentHelper.IntentBuilder;
import com.lorvofen.wemeet.R;
import com.lorvofen.wemeet.im.ui.AbstractMyFragmentActivity;
import com.lorvofen.wemeet.base.ui.account.ModifyRemarkActivity;
import com.lorvofen.wemeet.im.RosterAdapter;
import com.lorvofen.wemeet.im.ui.im.ContactCursorLoader;
import com.lorvofen.wemeet.im.core.service.MessageService;
import com.lorvofen.wemeet.im.ui.im.MessageServiceCallback;
import com.lorvofen.wemeet.im.core.store.RosterDao;
import com.lorvofen.wemeet.im.core.entity.account.User;
import com.lorvofen.wemeet.im.core.entity.event.Event;
import com.lorvofen.wemeet.im.core.entity.meet.Group;
import com.lorvofen.wemeet.im.core.service.WeMeetCoreService;
import com.lorvofen.wemeet.im.util.AvatarDisplayHelper;
import com.lorvofen.wemeet.im.util.Logger;
import com.lorvofen.wemeet.widget.ToastUtils;
import com.lorvofen.wemeet.widget.CustomGridView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PublishToWeMeetFriendsActivity extends AbstractMyFragmentActivity implements LoaderCallbacks {

	FriendsAdapter friendsAdapter;
	/**
	 * Set when the service connects and cleared when it disconnects, so it is null while unbound.
	 */
	RosterAdapter messageManager;
	private Intent serviceIntent;
	private ServiceConnection serviceConnection;
	ListView friendsList;
	private Cursor contactsCursor;
	private Cursor groupCursor;

	LinearLayout letterLayout;
	/**
	 * Each letter maps to itself; insertion order sets the letter bar order.
	 */
	LinkedHashMap letterIndex = new LinkedHashMap();
	Map letterMap = new HashMap();
	private List friends = new ArrayList();
	/**
	 * Maps each letter to one more than its header's index in friends, which is that header's
	 * ListView position because the list has one header view.
	 */
	HashMap letterPositions = new HashMap();
	TextView letterShow;
	private TextView inviteSureButton;
	private RelativeLayout familyLayout, organizeLayout, talkGroupLayout;
	private View headerView;
	private CustomGridView groupGrid;
	private MessageServiceCallback messageCallback;
	List groups = new ArrayList();
	/**
	 * Ids of the chosen groups, shared with every picker opened from the header and replaced by
	 * each picker's result.
	 */
	List groupIds = new ArrayList();

	private GroupGridAdapter groupAdapter;
	/**
	 * Holds Long uids; FriendsAdapter and FriendItemClickListener both box uids as Long, so
	 * contains and remove match.
	 */
	List selectedIds = new ArrayList();
	FriendsLoadTask friendsTask;
	Event event;

	private TextView createLetterView(CharSequence letter) {
		LinearLayout.LayoutParams layoutParams = new LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		TextView view = new TextView(this);
		view.setTag(letter);
		view.setText(letter);
		view.setLayoutParams(layoutParams);
		view.setPadding(10, 0, 10, 0);
		view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
		return view;
	}

	public static void removeDuplicates(List list) {
		// Each element is compared with every later one, keeping the first and removing later
		// equal copies. j runs from the end, so removals never shift an index not yet visited. For
		// example, [5, 3, 5, 3] becomes [5, 3].
		for (int i = 0; i < (list.size() - 1); i++) {
			for (int j = list.size() - 1; j > i; j--) {
				if (list.get(j).equals(list.get(i)))
					list.remove(j);
			}
		}
	}

	private synchronized void loadFriends() {
		// No cursor yet means the current list stays untouched.
		if (contactsCursor != null) {
			this.letterIndex.clear();
			letterPositions.clear();
			friends.clear();
			// An empty cursor skips the loop, leaving an empty list and a bar with no letters.
			if (contactsCursor.moveToFirst()) {
				int position = 0, curpos = 0;
				do {
					// position counts users from 1 and curpos counts headers already added, so the
					// sum is the header's index plus one. For example, friends A1 and B1 give [A,
					// A1, B, B1], with A stored as 1 and B as 3, their list positions under the
					// header view.
					position += 1;

					User user = RosterDao.readFriend(contactsCursor);

					if (!this.letterIndex.containsKey(user.getLetter())) {
						letterPositions.put(user.getLetter(), position + curpos);

						Map letterItem = new HashMap();
						letterItem.put("group", user.getLetter());
						letterIndex.put(user.getLetter(), user.getLetter());
						friends.add(letterItem);
						curpos++;
					}
					friends.add(user);
				} while (contactsCursor.moveToNext());

			}
			refreshLetterBar();
			if (this.friendsAdapter != null) {
				this.friendsAdapter.setData(friends);
				this.friendsAdapter.notifyDataSetChanged();
			}
		}
	}

	private void refreshLetterBar() {
		// Old letter views are removed first so that reloads do not duplicate them.
		letterLayout.removeAllViews();
		if (this.letterIndex.size() > 0) {
			String[] letters = (String[]) this.letterIndex.keySet().toArray(
					new String[0]);
			for (int i = 0; i < letters.length; i++) {
				String letter = letters[i];
				TextView view = createLetterView((CharSequence) letterIndex
						.get(letter));
				letterLayout.addView(view);
			}

			// A new listener is set each time letters exist; it keeps the letterPositions map,
			// which is refilled in place.
			letterLayout.setOnTouchListener(new FriendsLetterTouchListener(this));
		}
	}

	private void setupList() {
		friendsAdapter = new FriendsAdapter(this, this);
		friendsList.setAdapter(friendsAdapter);
		friendsList.setOnItemClickListener(new FriendItemClickListener(this));
		this.familyLayout.setOnClickListener(new FamilyLayoutClickListener(this));
		this.organizeLayout.setOnClickListener(new OrganizeLayoutClickListener(this));
		this.talkGroupLayout.setOnClickListener(new TalkLayoutClickListener(this));
		inviteSureButton.setOnClickListener(new FriendsInviteClickListener(this));
		// Both loaders use ContactCursorLoader; handleLoadResult treats id 1 as friends and any
		// other id as groups.
		getSupportLoaderManager().initLoader(1, null, this);
		getSupportLoaderManager().initLoader(2, null, this);
	}

	private void setupService() {

		// The intent is built once here and reused by each bind in onResume.
		this.serviceIntent = new Intent(this, WeMeetCoreService.class);
		serviceIntent.setAction("com.lorvofen.wemeet.service.msg");
		this.serviceConnection = new MessageServiceConnection(this);

	}

	private void unbindMsgService() {
		try {
			unbindService(this.serviceConnection);
		} catch (IllegalArgumentException e) {
			Logger.warn("WeMeet.PublishToWeMeetContacts", "Service wasn't bound!");
		}
	}

	private void bindMsgService() {
		bindService(this.serviceIntent, this.serviceConnection,
				Context.BIND_AUTO_CREATE);
	}

	public void handleLoadResult(Loader loader, Cursor cursor) {
		if (cursor != null) {
			if (loader.getId() == 1) {
				Cursor cur = contactsCursor;
				if (cur != cursor) {
					contactsCursor = cursor;
					if (cur != null) {
						cur.close();
					}
				}

				// 加载好友
				loadFriends();

			} else {
				Cursor cur = groupCursor;
				if (cur != cursor) {
					groupCursor = cursor;
					if (cur != null) {
						cur.close();
					}
				}
			}

		}
	}

	public void refreshGroups() {
		// Ids are deduplicated first, and the groups list is also checked with contains, so equal
		// Group objects appear once in the grid.
		removeDuplicates(groupIds);
		groups.clear();
		for (int i = 0; i < groupIds.size(); i++) {
			Group g = app.getCoreClient().getGroupDao().getGroup((Integer) groupIds.get(i));
			if (!groups.contains(g))
				groups.add(g);
		}

		// A new adapter is set each time; it shares the groups list itself, so clearing groups
		// later also empties the old adapter's data.
		groupAdapter = new GroupGridAdapter(this, this);
		groupAdapter.setData(groups);
		groupGrid.setAdapter(groupAdapter);
		groupAdapter.notifyDataSetChanged();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (data != null) {
			// The key is chosen by request code, which matches the picker that was opened;
			// resultCode is not read. An unknown code leaves groupIds as it was, but the grid is
			// still rebuilt.
			switch (requestCode) {
			case 1:
				// The picker received the whole current list, so its answer replaces groupIds
				// outright instead of being merged.
				groupIds = data.getExtras().getIntegerArrayList("fam_group");
				break;
			case 2:
				groupIds = data.getExtras().getIntegerArrayList("org_group");
				break;
			case 3:
				groupIds = data.getExtras().getIntegerArrayList("talk_group");
				break;
			}
			// A missing key makes groupIds null, so it is treated as no groups chosen.
			if(groupIds == null){
				groupIds = new ArrayList();
			}
			// Deduplication keeps the first copy of each id, so ids returned twice count once.
			removeDuplicates(groupIds);
			groups.clear();
			for (int i = 0; i < groupIds.size(); i++) {
				Group g = app.getCoreClient().getGroupDao()
						.getGroup((Integer) groupIds.get(i));
				if (!groups.contains(g))
					groups.add(g);
			}

			groupAdapter = new GroupGridAdapter(this, this);
			groupAdapter.setData(groups);
			groupGrid.setAdapter(groupAdapter);
			groupAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.friend_item_remark:
			// The subtraction turns the ListView position into an index in friends by skipping the
			// single header view; for example, position 3 reads friends.get(2).
			int position = Integer.valueOf(
					((AdapterContextMenuInfo) item.getMenuInfo()).position)
					.intValue() - 1;
			User u = (User) friends.get(position);
			if (u != null) {
				startActivity(new IntentBuilder(PublishToWeMeetFriendsActivity.this,
						ModifyRemarkActivity.class).withFriendInfoId(u.getUid())
						.build());
			}
			break;
		}
		// Every item counts as handled, including ids not listed in the switch.
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_publish_wemeet_contacts);
		super.onCreate(savedInstanceState);

		letterLayout = (LinearLayout) this.findViewById(R.id.wowo_letter_layout);
		letterLayout.setBackgroundColor(Color.parseColor("#00ffffff"));

		LayoutInflater layoutInflater = LayoutInflater.from(this);

		friendsList = (ListView) this.findViewById(R.id.wowo_friends);
		inviteSureButton = (TextView) this.findViewById(R.id.wowo_invite_sure);

		letterShow = (TextView) this.findViewById(R.id.wowo_letter_show);
		letterShow.setVisibility(View.INVISIBLE);

		this.headerView = layoutInflater.inflate(
				R.layout.layout_publish_wemeet_contants, null, false);
		// The header must be added before setupList calls setAdapter, since older ListView
		// versions reject headers added after an adapter. With isSelectable false, taps on the
		// header are not sent to the item click listener.
		friendsList.addHeaderView(headerView, null, false);
		// The picker rows and the group grid live inside the header, so they are found through
		// headerView, not the activity.
		familyLayout = (RelativeLayout) headerView
				.findViewById(R.id.meet_publish_to_family);
		organizeLayout = (RelativeLayout) headerView
				.findViewById(R.id.meet_publish_to_organize);
		talkGroupLayout = (RelativeLayout) headerView
				.findViewById(R.id.meet_publish_to_talkgroup);
		groupGrid = (CustomGridView) headerView.findViewById(R.id.meet_select_group);

		event = (Event)getIntent().getSerializableExtra("com.lorvofen.wemeet.extra.event");
		
		// setupList needs the header layouts found above to attach their listeners; setupService
		// only builds the intent and connection, and binding waits for onResume.
		setupList();
		setupService();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();
		// The callback is unregistered before unbinding, while messageManager still wraps a live
		// binder.
		if (this.messageManager != null) {
			this.messageManager.unregisterCallback(this.messageCallback);
		}
		unbindMsgService();
		if (this.friendsTask != null) {
			this.friendsTask.cancel(true);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Binding happens on each resume and is undone in onPause, so the service is held only
		// while the screen is in front.
		bindMsgService();
	}

	@Override
	public Loader onCreateLoader(int id, Bundle args) {
		return new ContactCursorLoader(id, this);
	}

	@Override
	public void onLoadFinished(Loader loader, Object data) {
		handleLoadResult(loader, (Cursor) data);
	}

	@Override
	public void onLoaderReset(Loader loader) {
		// Each cursor is closed only if still open, since handleLoadResult may already have closed
		// it.
		if (contactsCursor != null && !contactsCursor.isClosed())
			contactsCursor.close();
		if (groupCursor != null && !groupCursor.isClosed())
			groupCursor.close();
	}

	/**
	 * Friend rows with a mark on the friends chosen for the invitation.
	 */
	private static class FriendsAdapter extends LetterListAdapter {
		private final PublishToWeMeetFriendsActivity activity;

		FriendsAdapter(Context context, PublishToWeMeetFriendsActivity activity) {
			super(context);
			this.activity = activity;
		}

		@Override
		boolean isChosen(User user) {
			// The uid is boxed as Long to match the values FriendItemClickListener stores.
			return activity.selectedIds.contains(Long.valueOf(user.getUid()));
		}

		@Override
		void showAvatar(User user, ImageView avatarView) {
			AvatarDisplayHelper.displayUserHead(context, user.getAvatarUrl(activity.app), avatarView);
		}
	}

	/**
	 * A tap on a friend chooses them, or drops them when chosen.
	 */
	private static class FriendItemClickListener implements OnItemClickListener {
		private final PublishToWeMeetFriendsActivity activity;

		FriendItemClickListener(PublishToWeMeetFriendsActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// getItemAtPosition already accounts for the header view, so the position needs no
			// adjustment; letter headers are Maps and are skipped.
			Object item = parent.getItemAtPosition(position);
			if (item instanceof User) {
				Long uid = Long.valueOf(((User) item).getUid());
				// If remove returns false, the friend was not chosen, so they are added; otherwise
				// the remove has already dropped them.
				if (!activity.selectedIds.remove(uid)) {
					activity.selectedIds.add(uid);
				}
				activity.friendsAdapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Opens a group picker with the groups chosen so far; its result comes back under the request
	 * code onActivityResult reads for that kind.
	 */
	private static class GroupPickerClickListener implements OnClickListener {
		private final PublishToWeMeetFriendsActivity activity;
		private final Class picker;
		private final int requestCode;

		GroupPickerClickListener(PublishToWeMeetFriendsActivity activity, Class picker, int requestCode) {
			this.activity = activity;
			this.picker = picker;
			this.requestCode = requestCode;
		}

		@Override
		public void onClick(View v) {
			Intent intent = new Intent(activity, picker);
			// The picker receives a copy, so its edits stay out of groupIds until onActivityResult
			// replaces the list.
			intent.putIntegerArrayListExtra("group", new ArrayList(activity.groupIds));
			activity.startActivityForResult(intent, requestCode);
		}
	}

	private static class FamilyLayoutClickListener extends GroupPickerClickListener {
		FamilyLayoutClickListener(PublishToWeMeetFriendsActivity activity) {
			super(activity, PublishToFamilyActivity.class, 1);
		}
	}

	private static class OrganizeLayoutClickListener extends GroupPickerClickListener {
		OrganizeLayoutClickListener(PublishToWeMeetFriendsActivity activity) {
			super(activity, PublishToOrganizeAcitivity.class, 2);
		}
	}

	private static class TalkLayoutClickListener extends GroupPickerClickListener {
		TalkLayoutClickListener(PublishToWeMeetFriendsActivity activity) {
			super(activity, PublishToTalkGroupAcitivity.class, 3);
		}
	}

	/**
	 * Sending the invitation needs an event call, which the app's API (EventApi) does not have (see
	 * the README, "Without an endpoint"), so nothing is sent from here.
	 */
	private static class FriendsInviteClickListener implements OnClickListener {
		private final PublishToWeMeetFriendsActivity activity;

		FriendsInviteClickListener(PublishToWeMeetFriendsActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
		}
	}

	private static class FriendsLetterTouchListener extends LetterIndexTouchListener {
		FriendsLetterTouchListener(PublishToWeMeetFriendsActivity activity) {
			super(activity.friendsList, activity.letterLayout, activity.letterShow, activity.letterPositions);
		}
	}

	/**
	 * The chosen groups under the header: icon and name.
	 */
	private static class GroupGridAdapter extends BaseAdapter {
		private final PublishToWeMeetFriendsActivity activity;
		private List groups = new ArrayList();

		GroupGridAdapter(Context context, PublishToWeMeetFriendsActivity activity) {
			this.activity = activity;
		}

		void setData(List groups) {
			// The list is kept by reference, not copied, so later changes to the caller's list
			// show up here.
			this.groups = groups;
		}

		@Override
		public int getCount() {
			return groups.size();
		}

		@Override
		public Object getItem(int position) {
			return groups.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Items have no stable ids, so the position stands in for one.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled row is reused and only its name and icon are refilled.
			if (convertView == null) {
				convertView = LayoutInflater.from(activity).inflate(R.layout.meet_chat_layout_msg_to_family_item, parent, false);
			}
			Group group = (Group) groups.get(position);
			((TextView) convertView.findViewById(R.id.juweimi_circle_friend_name)).setText(group.getName());
			AvatarDisplayHelper.displayOrgIcon(activity, group.getAvatarUrl(activity.app),
					(ImageView) convertView.findViewById(R.id.juweimi_circle_friend_avater));
			return convertView;
		}
	}

	/**
	 * Keeps the message service's roster side while the screen is shown.
	 */
	private static class MessageServiceConnection implements ServiceConnection {
		private final PublishToWeMeetFriendsActivity activity;

		MessageServiceConnection(PublishToWeMeetFriendsActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The raw binder is wrapped in the AIDL interface, and the RosterAdapter around it
			// becomes messageManager for onPause.
			activity.messageManager = new RosterAdapter(MessageService.Stub.asInterface(service));
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Clearing it means onPause skips unregistering when the service has dropped.
			activity.messageManager = null;
		}
	}

	/**
	 * The invitation task the screen cancels when it leaves the foreground; the app's API (EventApi)
	 * has no call to send it with, so nothing starts it.
	 */
	private static class FriendsLoadTask extends AsyncTask<Object, Void, Object> {
		@Override
		protected Object doInBackground(Object... params) {
			return null;
		}
	}
}
