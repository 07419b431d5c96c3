/*
 * Lists a group's events one page of 20 at a time. reload in onResume and a pull refresh both call
 * requestEvents, which runs a RefreshTask at offset 0. That task syncs the group from the server,
 * reads the first page from the local store and replaces the list. onLoadMore runs a LoadMoreTask
 * at the current offset instead, which reads only from the store and appends. After each page, the
 * task updates events, lastPageSize and offset, and finishLoad decides from the page size whether
 * paging has ended. Tapping a row opens EventNotificationDetailsActivity for that event.
 */
package com.lorvofen.wemeet.controller.event;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lorvofen.wemeet.R;
import com.lorvofen.wemeet.im.core.ImDatabaseHelper;
import com.lorvofen.wemeet.im.core.api.EventApi;
import com.lorvofen.wemeet.im.core.entity.event.Event;
import com.lorvofen.wemeet.im.core.store.EventDao;
import com.lorvofen.wemeet.im.ui.AbstractMyActivity;
import com.lorvofen.wemeet.im.core.entity.net.Request;
import com.lorvofen.wemeet.im.util.Logger;
import com.lorvofen.wemeet.widget.xlistview.XListView;
import com.lorvofen.wemeet.widget.xlistview.XListViewListener;

import java.util.ArrayList;
import java.util.List;

public class GroupEventActivity extends AbstractMyActivity implements
		XListViewListener {

	private int groupId;

	private XListView listView;
	private TextView emptyView;

	EventListAdapter adapter;
	/**
	 * The adapter reads this list directly. It is replaced by a first page and extended by later
	 * ones.
	 */
	public List events = new ArrayList();
	/**
	 * Static, so its value is shared by every instance. Each onCreate overwrites it with its own
	 * extra.
	 */
	public static int navType = 0;
	private boolean reachedEnd = false;
	/**
	 * Row count of the last page read. finishLoad compares it with the page size of 20.
	 */
	private int lastPageSize;
	/**
	 * Number of events shown, used as the next load-more offset. For example, after pages of 20
	 * and 20 it is 40.
	 */
	long offset;

	private RefreshTask refreshTask;
	private LoadMoreTask loadMoreTask;

	/**
	 * The offset is always 0, so RefreshTask treats this as the first page: it syncs, then
	 * replaces the list.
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
	 * The end is judged on the size of the last page: a page of 20 items keeps paging enabled,
	 * and a page of fewer than 20 rows marks the end.
	 */
	final void finishLoad() {
		// For example, a last page of 20 rows keeps paging on, while pages of 7 or 0 rows mark the
		// end.
		synchronized (this) {
			if (this.lastPageSize >= 20) {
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

	/**
	 * A separate field from refreshTask, so each kind cancels only its own predecessor, and a
	 * refresh and a load-more can both be running.
	 */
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

		// Defaults to 0 when the extra is missing. It also decides the empty-view text.
		navType = getIntent().getIntExtra("com.lorvofen.wemeet.extra.nav_event", 0);

		if (navType == 0) {
			setTitleText(getString(R.string.meet_event_group));
		} else {
			setTitleText(getString(R.string.meet_talk_event_group));
		}

		// Defaults to 0 when the extra is missing. The value is passed as the group id in every
		// request.
		groupId = getIntent().getIntExtra("com.lorvofen.wemeet.extra.group_id", 0);

		listView = (XListView) findViewById(R.id.event_list);
		emptyView = (TextView) findViewById(R.id.meet_empty_data);

		listView.setPullLoadEnable(true);
		listView.setLoadMoreThreshold(5);
		listView.setXListViewListener(this);
		// The footer's text for a list with no events.
		listView.getFooterView().setEmptyDataText(R.string.xlistview_footer_hint_no_events);

		setupAdapter();
		setupItemClick();
	}

	@Override
	public void onPause() {
		super.onPause();
		// A cancelled load-more is not restarted. onResume reloads from offset 0 instead.
		if (refreshTask != null) {
			refreshTask.cancel(true);
		}
		if (loadMoreTask != null) {
			loadMoreTask.cancel(true);
		}
	}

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

	@Override
	public void onLoadMore() {
		Logger.debug("---> load more.....");

		// Once a short page has been seen, no more requests are made until a first page of 20
		// resets reachedEnd in finishLoad.
		if (!reachedEnd) {
			loadMore();
		} else {
			listView.showNoMoreData();
		}

	}

	/**
	 * Reads one page of the group's stored events, newest link first.
	 */
	static List<Event> queryGroupEvents(Context context, int groupId, long offset, int limit) {
		List<Event> page = new ArrayList<Event>();
		// Ordering by link dateline, then event_id, gives a fixed order, so consecutive
		// LIMIT/OFFSET pages neither skip nor repeat rows while the store is unchanged.
		Cursor cursor = ImDatabaseHelper.getInstance(context).getReadableDb().getDatabase().rawQuery(
				"SELECT a.* FROM wowo_event AS a INNER JOIN wowo_event_group_rel AS b ON a.event_id = b.event_id"
						+ " WHERE b.gid = ? ORDER BY b.dateline DESC, a.event_id DESC LIMIT ? OFFSET ?",
				new String[] { String.valueOf(groupId), String.valueOf(limit), String.valueOf(offset) });
		while (cursor.moveToNext()) {
			page.add(EventDao.cursorToEvent(cursor, false));
		}
		cursor.close();
		return page;
	}

	/**
	 * Reads a page of the group's stored events at the request's offset. The first page (offset 0)
	 * is fetched from the server into the event store before it is read, and replaces the list; a
	 * later page is added below it.
	 */
	private static class RefreshTask extends AsyncTask<Request, Void, List<Event>> {
		private final Context context;
		private final GroupEventActivity activity;
		/**
		 * Set in doInBackground and read in onPostExecute, so it must not be shared between
		 * executions. Each task instance runs only once.
		 */
		private boolean firstPage;

		RefreshTask(Context context, GroupEventActivity activity) {
			this.context = context.getApplicationContext();
			this.activity = activity;
		}

		@Override
		protected List<Event> doInBackground(Request... params) {
			Request request = params[0];
			int groupId = request.getIntParam("group_id");
			long offset = request.getLongParam("offset");
			firstPage = offset == 0;
			if (firstPage) {
				// The sync's return value is not checked. The page is read from the store either
				// way.
				new EventApi(activity.application).syncGroupEvents(groupId);
			}
			return queryGroupEvents(context, groupId, offset, request.getIntParam("limit"));
		}

		@Override
		protected void onPostExecute(List<Event> result) {
			// Clearing only on the first page is what lets load-more pages accumulate below the
			// earlier ones.
			if (firstPage) {
				activity.events.clear();
			}
			activity.events.addAll(result);
			activity.lastPageSize = result.size();
			// For example, 20 events shown plus a page of 13 gives an offset of 33, so the next
			// load starts at row 33.
			activity.offset = activity.events.size();
			activity.adapter.notifyDataSetChanged();
			if (firstPage) {
				// Only a first page can leave the list empty, so later pages skip this update.
				activity.updateEmptyView(activity.events.isEmpty());
			}
			activity.finishLoad();
		}
	}

	/**
	 * Reads the next page of stored events after the ones shown.
	 */
	private static class LoadMoreTask extends RefreshTask {
		LoadMoreTask(Context context, GroupEventActivity activity) {
			super(context, activity);
		}
	}

	/**
	 * One row per event: its title, and its start date and place.
	 */
	private static class EventListAdapter extends BaseAdapter {
		private final LayoutInflater inflater;
		private final GroupEventActivity activity;

		EventListAdapter(Context context, GroupEventActivity activity) {
			this.inflater = LayoutInflater.from(context);
			this.activity = activity;
		}

		@Override
		public int getCount() {
			return activity.events.size();
		}

		@Override
		public Object getItem(int position) {
			return activity.events.get(position);
		}

		@Override
		public long getItemId(int position) {
			return ((Event) activity.events.get(position)).getEventId();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Reuses a recycled row when the list offers one, and inflates the platform two-line
			// layout otherwise.
			if (convertView == null) {
				convertView = inflater.inflate(android.R.layout.simple_list_item_2, parent, false);
			}
			Event event = (Event) getItem(position);
			((TextView) convertView.findViewById(android.R.id.text1)).setText(event.getTitle());
			// For example, date "D" with address "A" gives "D  A". Without a date it gives "A".
			// With neither it gives an empty line.
			String when = event.getStartDate() == null ? "" : event.getStartDate();
			if (event.getAddress() != null && event.getAddress().length() > 0) {
				when = when.length() > 0 ? when + "  " + event.getAddress() : event.getAddress();
			}
			((TextView) convertView.findViewById(android.R.id.text2)).setText(when);
			return convertView;
		}
	}

	/**
	 * Opens the tapped event's details. The list has a pull-to-refresh header, so positions are
	 * taken through the adapter view.
	 */
	private static class ItemClickListener implements OnItemClickListener {
		private final GroupEventActivity activity;

		ItemClickListener(GroupEventActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// getItemAtPosition resolves the position through the header offset. Header and footer
			// rows return items that are not Event, and those are ignored.
			Object item = parent.getItemAtPosition(position);
			if (!(item instanceof Event)) {
				return;
			}
			Intent intent = new Intent(activity, EventNotificationDetailsActivity.class);
			intent.putExtra("com.lorvofen.wemeet.extra.event_id", ((Event) item).getEventId());
			activity.startActivity(intent);
		}
	}
}
