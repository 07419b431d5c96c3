/*
 * Lists the members of one event under a header that shows its creator. Members come from the
 * local store in pages of 20 through queryMembers, which the details screen also uses. Every
 * resume reloads the first page, which replaces the list; the load-more path asks for the next
 * page from the count already held, and MemberListTask appends it. After each page,
 * onMembersLoaded marks the end when a page returns fewer than 20 members. Tapping the creator or
 * a member opens a profile chosen by roster status.
 */
package com.lorvofen.wemeet.controller.event;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorvofen.juweimi.packet.RosterPacket;
import com.lorvofen.wemeet.IntentHelper;
import com.lorvofen.wemeet.R;
import com.lorvofen.wemeet.base.ui.account.PersonalInfoActivity;
import com.lorvofen.wemeet.base.ui.account.SearchFriendAddActivity;
import com.lorvofen.wemeet.base.ui.account.UserInfoActivity;
import com.lorvofen.wemeet.im.core.ImDatabaseHelper;
import com.lorvofen.wemeet.im.core.entity.account.User;
import com.lorvofen.wemeet.im.core.store.RosterDao;
import com.lorvofen.wemeet.im.ui.AbstractMyActivity;
import com.lorvofen.wemeet.im.core.entity.event.Event;
import com.lorvofen.wemeet.im.core.entity.net.Request;
import com.lorvofen.wemeet.utils.ImageLoader;
import com.lorvofen.wemeet.widget.CircularImage;
import com.lorvofen.wemeet.widget.xlistview.XListView;
import com.lorvofen.wemeet.widget.xlistview.XListViewListener;

import java.util.ArrayList;
import java.util.List;

public class EventMemberActivity extends AbstractMyActivity implements XListViewListener {


	private RelativeLayout creatorLayout;

	private MemberListTask refreshTask;

	private XListView listView;
private View headerView;
	private TextView emptyView;

	MemberListAdapter memberAdapter;

	private TextView creatorNameView;

	private CircularImage creatorAvatarView;

	private TextView creatorSignView;
	/**
	 * The number of members loaded so far, which is the offset of the next page. After two full
	 * pages it is 40.
	 */
	long lastId;
	Event event;
	int eventId;
	private MoreMembersTask loadMoreTask;
	/**
	 * Read directly by MemberListAdapter, so each change must be followed by notifyDataSetChanged.
	 */
	public List members = new ArrayList();
	/**
	 * Set by onMembersLoaded and reset before each first-page load. While true, load-more only
	 * shows the end footer.
	 */
	private boolean reachedEnd = false;
	private int lastPageSize;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		setContentView(R.layout.activity_event_details_actor);
		super.onCreate(savedInstanceState);
		setTitleText(getString(R.string.meet_event_member));
		// A missing extra reads as 0, and bindCreator then finishes if no event has that id.
		eventId = getIntent().getIntExtra("com.lorvofen.wemeet.extra.event_id", 0);
		listView = (XListView) findViewById(R.id.event_list);
		// Inflated against the list for its layout params but not attached, since addHeaderView
		// adds it.
		headerView = LayoutInflater.from(this).inflate(R.layout.layout_event_details_actor_head, listView, false);
		listView.addHeaderView(headerView);
		creatorAvatarView = (CircularImage) headerView.findViewById(R.id.meet_event_creator_avater);
		creatorNameView = (TextView) headerView.findViewById(R.id.meet_event_creator_name);
		creatorSignView = (TextView) headerView.findViewById(R.id.meet_event_creator_sign);
		creatorLayout=(RelativeLayout) headerView.findViewById(R.id.meet_event_creator);
		
		emptyView = (TextView) findViewById(R.id.meet_empty_data);
		
		listView.setPullLoadEnable(true);
		listView.setLoadMoreThreshold(5);
		listView.setXListViewListener(this);

		setupAdapter();
		bindCreator();
	}

	static void setEmptyVisible(EventMemberActivity activity, boolean visible) {
		activity.setEmptyVisible(visible);
	}

	private void loadMembers(boolean refresh) {
		// Offset 0 makes MemberListTask replace the list. The "my_uid" and "refresh" params are
		// not read by it.
		reachedEnd = false;
		if (refreshTask != null)
			refreshTask.cancel(true);
		refreshTask = new MemberListTask(this, this);
		refreshTask.execute(new Request()
				.addParam("my_uid", application.getLoginUser().getUid())
				.addParam("refresh", Boolean.valueOf(refresh))
				.addParam("limit", 20).addParam("offset", Long.valueOf(0L))
				.addParam("event_id", eventId));
	}

	private void setEmptyVisible(boolean visible) {
		emptyView.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	private void setupAdapter() {
		memberAdapter = new MemberListAdapter(this, this);
		listView.setAdapter(memberAdapter);
		if (members.size() == 0) {
			// The list is still empty at this point, so the footer starts with no text.
			listView.getFooterView()
			.setFootText("");
		}
	}

	private void bindCreator() {
		event = application.getCoreClient().getEventDao()
				.findEvent(eventId, application.getLoginUser().getUid());
		// When the event is missing the screen finishes, and member taps are never wired up.
		if (event == null)
			finish();
		else {
			ImageLoader.displayAvatar(this, event.getCreateUser()
							.getAvatarUrl(application), creatorAvatarView);
			creatorNameView.setText(event.getCreateUser().getNickname());
			// The line under the creator's name shows the username.
			creatorSignView.setText(event.getCreateUser().getUsername());
			creatorLayout.setOnClickListener(new CreatorClickListener(this));
			listView.setOnItemClickListener(new MemberItemClickListener(this));
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (refreshTask != null)
			refreshTask.cancel(true);
		if (loadMoreTask != null)
			loadMoreTask.cancel(true);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reloads the first page on every resume, so leaving and coming back resets paging.
		refreshMembers();
	}

	@Override
	public void onRefresh() {
		loadMembers(true);
	}

	private void refreshMembers() {
		loadMembers(false);
	}

	/**
	 * A last page of fewer than 20 members means the end was reached.
	 */
	final void onMembersLoaded() {
		synchronized (this) {
			// For example, a page of 20 allows more, while a page of 7 ends the list. An event
			// with exactly 40 members needs a third, empty page before the end is marked.
			if (lastPageSize >= 20)
				reachedEnd = false;
			else
				reachedEnd = true;
			
		}
		listView.stopRefresh();
		if (reachedEnd) {
			listView.showFooterEnd();
		}else {
			listView.stopLoadMore();
		}
	}

	@Override
	public void onLoadMore() {
		// Once the end is marked, no task starts; only the end footer is shown.
		if (!reachedEnd)
			loadMoreMembers();
		else {
			listView.showFooterEnd();
		}

	}

	/**
	 * 加载更多活动成员
	 */
	private void loadMoreMembers() {
		if (loadMoreTask != null)
			loadMoreTask.cancel(true);
		loadMoreTask = new MoreMembersTask(this, this);
		// The request needs no event id because MemberListTask reads the screen's eventId itself.
		loadMoreTask.execute(new Request().addParam("my_uid",
				application.getLoginUser().getUid())
				.addParam("offset", Long.valueOf(lastId))
				.addParam("limit", 20));
	}

	/**
	 * Reads one page of the event's members (the users the store links to it), earliest joiner
	 * first.
	 */
	static List<User> queryMembers(Context context, int eventId, long offset, int limit) {
		List<User> page = new ArrayList<User>();
		// Ordering by join time and then uid keeps the pages in a stable order when join times
		// tie. Offset 20 with limit 20 returns rows 21–40.
		Cursor cursor = ImDatabaseHelper.getInstance(context).getReadableDb().getDatabase().rawQuery(
				"SELECT c.* FROM wowo_event_rel AS b INNER JOIN wowo_users AS c ON b.uid = c.uid"
						+ " WHERE b.event_id = ? ORDER BY b.dateline, b.uid LIMIT ? OFFSET ?",
				new String[] { String.valueOf(eventId), String.valueOf(limit), String.valueOf(offset) });
		while (cursor.moveToNext()) {
			page.add(RosterDao.readFriend(cursor));
		}
		cursor.close();
		return page;
	}

	/**
	 * Opens a member's profile as the group member screens do: my own page, a friend's profile,
	 * or the add-friend page for anyone else.
	 */
	final void openProfile(long uid) {
		long me = application.getLoginUser().getUid();
		Intent intent;
		// Your own uid opens your page. A roster status other than "both" opens the add-friend
		// page, and "both" opens the friend's profile.
		if (uid == me) {
			intent = new Intent(this, PersonalInfoActivity.class);
		} else if (application.getCoreClient().getRosterStore().getRosterStatus(me, uid) != RosterPacket.ItemType.both.ordinal()) {
			intent = new IntentHelper.IntentBuilder(this, SearchFriendAddActivity.class).withFriendInfoId(uid).build();
		} else {
			intent = new IntentHelper.IntentBuilder(this, UserInfoActivity.class).withFriendInfoId(uid).build();
		}
		startActivity(intent);
	}

	/**
	 * Reads a page of the screen's event members at the request's offset: the first page (offset 0)
	 * replaces the list, a later page is added below it.
	 */
	private static class MemberListTask extends AsyncTask<Request, Void, List<User>> {
		private final Context context;
		private final EventMemberActivity activity;
		/**
		 * Set in doInBackground and read in onPostExecute, which runs after the background step.
		 */
		private boolean firstPage;

		MemberListTask(Context context, EventMemberActivity activity) {
			this.context = context.getApplicationContext();
			this.activity = activity;
		}

		@Override
		protected List<User> doInBackground(Request... params) {
			Request request = params[0];
			long offset = request.getLongParam("offset");
			firstPage = offset == 0;
			return queryMembers(context, activity.eventId, offset, request.getIntParam("limit"));
		}

		@Override
		protected void onPostExecute(List<User> result) {
			if (firstPage) {
				// A first page clears the old members so a reload does not duplicate them.
				activity.members.clear();
			}
			activity.members.addAll(result);
			activity.lastPageSize = result.size();
			// The offset for the next page grows by the number of rows this page returned.
			activity.lastId = activity.members.size();
			activity.memberAdapter.notifyDataSetChanged();
			if (firstPage) {
				// The empty view is decided only on a first page; later pages cannot empty the
				// list.
				setEmptyVisible(activity, activity.members.isEmpty());
			}
			activity.onMembersLoaded();
		}
	}

	/**
	 * Reads the next page of the screen's event members (its request carries no event id).
	 */
	private static class MoreMembersTask extends MemberListTask {
		MoreMembersTask(Context context, EventMemberActivity activity) {
			super(context, activity);
		}
	}

	/**
	 * One row per member: avatar and nickname.
	 */
	private static class MemberListAdapter extends BaseAdapter {
		private final LayoutInflater inflater;
		private final EventMemberActivity activity;

		MemberListAdapter(Context context, EventMemberActivity activity) {
			this.inflater = LayoutInflater.from(context);
			this.activity = activity;
		}

		@Override
		public int getCount() {
			return activity.members.size();
		}

		@Override
		public Object getItem(int position) {
			return activity.members.get(position);
		}

		@Override
		public long getItemId(int position) {
			// A row's id is the member's uid.
			return ((User) activity.members.get(position)).getUid();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.meet_chat_layout_group_member_item, parent, false);
			}
			User member = (User) getItem(position);
			ImageLoader.displayAvatar(activity, member.getAvatarUrl(activity.application),
					(android.widget.ImageView) convertView.findViewById(R.id.ab_friend_background));
			((TextView) convertView.findViewById(R.id.wowo_nickname)).setText(member.getNickname());
			return convertView;
		}
	}

	private static class CreatorClickListener implements OnClickListener {
		private final EventMemberActivity activity;

		CreatorClickListener(EventMemberActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			activity.openProfile(activity.event.getCreateUser().getUid());
		}
	}

	private static class MemberItemClickListener implements OnItemClickListener {
		private final EventMemberActivity activity;

		MemberItemClickListener(EventMemberActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			Object item = parent.getItemAtPosition(position);
			// Header and footer rows do not return a User, so only member rows open a profile.
			if (item instanceof User) {
				activity.openProfile(((User) item).getUid());
			}
		}
	}
}
