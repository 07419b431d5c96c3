package com.lorvofen.wemeet.controller.event;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorvofen.wemeet.R;
import com.lorvofen.wemeet.im.ui.AbstractMyActivity;
import com.lorvofen.wemeet.im.core.entity.event.Event;
import com.lorvofen.wemeet.im.core.entity.net.Request;
import com.lorvofen.wemeet.utils.ImageLoader;
import com.lorvofen.wemeet.widget.CircularImage;
import com.lorvofen.wemeet.widget.xlistview.XListView;
import com.lorvofen.wemeet.widget.xlistview.XListViewListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Paged list of event members, 20 per page, with the creator shown in a header row.
 */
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
	long lastId;
	Event event;
	int eventId;
	private MoreMembersTask loadMoreTask;
	public List members = new ArrayList();
	private boolean reachedEnd = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		// Content is set before super.onCreate, as in the other activities that extend the same
		// base class.
		setContentView(R.layout.activity_event_details_actor);
		super.onCreate(savedInstanceState);
		setTitleText(getString(R.string.meet_event_member));
		eventId = getIntent().getIntExtra("com.lorvofen.wemeet.extra.event_id", 0);
		listView = (XListView) findViewById(R.id.event_list);
		// Inflated with the list as parent but not attached, so the list's layout parameters apply
		// when it is added as a header.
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

	static void access$1000(EventMemberActivity activity, boolean visible) {
		activity.setEmptyVisible(visible);
	}

	private void loadMembers(boolean refresh) {
		// A reload resets the end flag and starts again at offset 0, cancelling any reload still
		// running.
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
		// With no members yet, the footer text is cleared so no load-more prompt is shown on an
		// empty list.
		if (members.size() == 0) {
			listView.getFooterView()
			.setFootText("");
		}
	}

	private void bindCreator() {
		event = application.getCoreClient().getEventManager()
				.getEventById(eventId, application.getLoginUser().getUid());
		// An unknown event closes the screen and the header is left unfilled.
		if (event == null)
			finish();
		else {
			ImageLoader.displayAvatar(this, event.getCreateUser()
							.getAvatarUrl(application), creatorAvatarView);
			creatorNameView.setText(event.getCreateUser().getNickname());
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
	 * Fewer than 20 members means the last page was reached. This tests the size of the whole
	 * list, not of the last page.
	 */
	final void onMembersLoaded() {
		synchronized (this) {
			if (members.size() >= 20)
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
		// Pages on from lastId. Unlike loadMembers, this request sends no event_id.
		loadMoreTask.execute(new Request().addParam("my_uid",
				application.getLoginUser().getUid())
				.addParam("offset", Long.valueOf(lastId))
				.addParam("limit", 20));
	}

}
