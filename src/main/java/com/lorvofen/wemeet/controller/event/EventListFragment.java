/*
 * Each subclass supplies a SQL query with one uid placeholder and an empty-state text, and the
 * base class does the rest. On every resume it cancels any running EventsTask and starts a new
 * one. On a background thread, that task asks the server for the events of each of my groups, then
 * runs the subclass query against the local database and hands the rows to showEvents on the main
 * thread. The adapter is backed directly by the events list, so showEvents refills that list and
 * notifies the adapter.
 */
package com.lorvofen.wemeet.controller.event;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lorvofen.wemeet.R;
import com.lorvofen.wemeet.im.core.ImDatabaseHelper;
import com.lorvofen.wemeet.im.core.api.EventApi;
import com.lorvofen.wemeet.im.core.entity.event.Event;
import com.lorvofen.wemeet.im.core.entity.meet.Group;
import com.lorvofen.wemeet.im.core.store.EventDao;
import com.lorvofen.wemeet.preference.WeMeetApplication;

import java.util.ArrayList;
import java.util.List;

/**
 * The event lists of the event screen's tabs: the events of my groups are fetched from the server
 * (the group event list), then the tab's events are read from the event store; a tap opens one.
 */
abstract class EventListFragment extends Fragment implements OnItemClickListener {

	/**
	 * Shared with the adapter, which reads it directly; change it only on the main thread and
	 * follow with notifyDataSetChanged.
	 */
	final List<Event> events = new ArrayList<Event>();
	private ArrayAdapter<Event> adapter;
	private TextView emptyView;
	private EventsTask task;

	/** The tab's events, newest start first. */
	abstract String eventQuery();

	abstract int emptyText();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.activity_group_event, container, false);
		ListView list = (ListView) view.findViewById(R.id.event_list);
		emptyView = (TextView) view.findViewById(R.id.meet_empty_data);
		adapter = new ArrayAdapter<Event>(getActivity(), android.R.layout.simple_list_item_2, android.R.id.text1, events) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// super.getView inflates simple_list_item_2 and fills text1 from the event's
				// toString; both lines are then overwritten with title and address.
				View row = super.getView(position, convertView, parent);
				Event event = getItem(position);
				((TextView) row.findViewById(android.R.id.text1)).setText(event.getTitle());
				((TextView) row.findViewById(android.R.id.text2)).setText(event.getAddress());
				return row;
			}
		};
		list.setAdapter(adapter);
		list.setOnItemClickListener(this);
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		if (task != null) {
			// Cancelling the previous task keeps two loads from racing to showEvents, since a
			// cancelled AsyncTask skips onPostExecute.
			task.cancel(true);
		}
		task = new EventsTask(this);
		task.execute();
	}

	@Override
	public void onPause() {
		super.onPause();
		if (task != null) {
			task.cancel(true);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Object item = parent.getItemAtPosition(position);
		if (item instanceof Event) {
			Intent intent = new Intent(getActivity(), EventNotificationDetailsActivity.class);
			// The event id is passed under this extra key for the details screen.
			intent.putExtra("com.lorvofen.wemeet.extra.event_id", ((Event) item).getEventId());
			startActivity(intent);
		}
	}

	final void showEvents(List<Event> result) {
		events.clear();
		events.addAll(result);
		adapter.notifyDataSetChanged();
		emptyView.setVisibility(events.isEmpty() ? View.VISIBLE : View.GONE);
		emptyView.setText(emptyText());
	}

	private static class EventsTask extends AsyncTask<Void, Void, List<Event>> {
		private final EventListFragment fragment;
		private final WeMeetApplication app;

		EventsTask(EventListFragment fragment) {
			this.fragment = fragment;
			// Read at construction in onResume, while the fragment is attached, since getActivity
			// can be null later.
			this.app = (WeMeetApplication) fragment.getActivity().getApplication();
		}

		@Override
		protected List<Event> doInBackground(Void... params) {
			long uid = app.getLoginUser().getUid();
			EventApi api = new EventApi(app);
			for (Group group : app.getCoreClient().getGroupDao().listGroupsAfter(uid, 0)) {
				// Cancellation only stops the group syncs; the local query below still runs, and
				// its result is dropped because onPostExecute is skipped.
				if (isCancelled()) {
					break;
				}
				api.syncGroupEvents(group.getGid());
			}
			List<Event> result = new ArrayList<Event>();
			Context context = app;
			Cursor cursor = ImDatabaseHelper.getInstance(context).getReadableDb().getDatabase().rawQuery(
					fragment.eventQuery(), new String[] { String.valueOf(uid) });
			while (cursor.moveToNext()) {
				result.add(EventDao.cursorToEvent(cursor, false));
			}
			cursor.close();
			return result;
		}

		@Override
		protected void onPostExecute(List<Event> result) {
			fragment.showEvents(result);
		}
	}
}
