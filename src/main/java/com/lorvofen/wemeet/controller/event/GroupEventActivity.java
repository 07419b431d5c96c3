package com.lorvofen.wemeet.controller.event;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.lorvofen.wemeet.R;
import com.lorvofen.wemeet.im.ui.AbstractMyActivity;
import com.lorvofen.wemeet.im.core.entity.net.Request;
import com.lorvofen.wemeet.im.util.Logger;
import com.lorvofen.wemeet.widget.xlistview.XListView;
import com.lorvofen.wemeet.widget.xlistview.XListViewListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Paged list of a group's events, 20 at a time. A short page means there are no more events to
 * load.
 */
public class GroupEventActivity extends AbstractMyActivity implements
		XListViewListener {

	private int groupId;

	private XListView listView;
	private TextView emptyView;

	EventListAdapter adapter;
	public List events = new ArrayList();
	/**
	 * Static, so the last value from an intent is shared across instances until another onCreate
	 * sets it. It picks between the group and talk titles and empty texts.
	 */
	public static int navType = 0;
	private boolean reachedEnd = false;
	long offset;

	private RefreshTask refreshTask;
	private LoadMoreTask loadMoreTask;

	/**
	 * Every refresh asks for offset 0. The refresh flag only tells a pull-to-refresh apart from a
	 * plain reload.
	 */
	private void requestEvents(boolean refresh) {
		if (refreshTask != null) {
			refreshTask.cancel(true);
		}
		refreshTask = new RefreshTask(this, this);
		refreshTask.execute(new Request().addParam("my_uid", application.getLoginUser().getUid())
				.addParam("refresh", refresh)
				.addParam("limit", 20)
				.addParam("group_id", groupId)
				.addParam("offset", 0l));
	}

	private void updateEmptyView(boolean empty) {
		emptyView.setVisibility(empty ? View.VISIBLE : View.GONE);
		if (empty) {
			if (navType == 0) {
				emptyView.setText(getString(R.string.meet_empty_group_event));
			} else {
				emptyView.setText(getString(R.string.meet_empty_talk_event));
			}
		}
	}

	private void setupAdapter() {
		adapter = new EventListAdapter(this, this);
		listView.setAdapter(adapter);
	}

	private void setupItemClick() {
		listView.setOnItemClickListener(new ItemClickListener(this));
	}

	private void reload() {
		requestEvents(false);
	}

	/**
	 * The end is judged on the whole list size, not on the size of the last page: 20 or more items
	 * keeps paging enabled. A load-more that returns fewer than 20 rows leaves this check
	 * unchanged once the list already holds 20.
	 */
	final void finishLoad() {
		synchronized (this) {
			if (this.events.size() >= 20) {
				reachedEnd = false;
			} else {
				reachedEnd = true;
			}
		}
		listView.stopRefresh();
		if (reachedEnd) {
			listView.showNoMoreData();
		} else {
			listView.stopLoadMore();
		}
	}

	private void loadMore() {
		if (loadMoreTask != null) {
			loadMoreTask.cancel(true);
		}
		loadMoreTask = new LoadMoreTask(this, this);
		loadMoreTask.execute(new Request().addParam("my_uid", application.getLoginUser().getUid())
				.addParam("group_id", groupId)
				.addParam("offset", offset)
				.addParam("limit", 20));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_group_event);
		super.onCreate(savedInstanceState);

		navType = getIntent().getIntExtra("com.lorvofen.wemeet.extra.nav_event", 0);

		if (navType == 0) {
			setTitleText(getString(R.string.meet_event_group));
		} else {
			setTitleText(getString(R.string.meet_talk_event_group));
		}

		groupId = getIntent().getIntExtra("com.lorvofen.wemeet.extra.group_id", 0);

		listView = (XListView) findViewById(R.id.event_list);
		emptyView = (TextView) findViewById(R.id.meet_empty_data);

		listView.setPullLoadEnable(true);
		// Loading more starts 5 items before the bottom of the list.
		listView.setLoadMoreThreshold(5);
		listView.setXListViewListener(this);
		listView.getFooterView().setEmptyDataText(R.string.xlistview_footer_hint_no_events);

		setupAdapter();
		setupItemClick();
	}

	@Override
	public void onPause() {
		super.onPause();
		if (refreshTask != null) {
			refreshTask.cancel(true);
		}
		if (loadMoreTask != null) {
			loadMoreTask.cancel(true);
		}
	}

	/**
	 * The list is reloaded on every resume, so it shows changes made on other screens.
	 */
	@Override
	public void onResume() {
		super.onResume();

		reload();

	}

	@Override
	public void onRefresh() {
		Logger.debug("---> load refresh.....");
		requestEvents(true);
	}

	/**
	 * Once the end is reached, no request is sent and only the no-more-data footer is shown again.
	 */
	@Override
	public void onLoadMore() {
		Logger.debug("---> load more.....");

		if (!reachedEnd) {
			loadMore();
		} else {
			listView.showNoMoreData();
		}

	}
}
