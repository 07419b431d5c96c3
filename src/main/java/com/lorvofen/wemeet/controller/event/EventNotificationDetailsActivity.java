/*
 * Shows one stored event and keeps it current. bindEventInfo and updateCalendarButtons each reload
 * the event from the event DAO for the logged-in user, so every call works on the latest stored
 * copy. Pulling down, or opening the screen, starts a DetailsTask that re-syncs the event's groups
 * and then rebinds. A CoverTask fills the cover image from the store when a category 2 event
 * carries no cover of its own. onPause cancels both task kinds and records which were still
 * running, so onResume can start them again. The nested tasks and the calendar listener read the
 * activity's event, scrollView and coverImage fields directly.
 */
package com.lorvofen.wemeet.controller.event;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.lorvofen.wemeet.R;
import com.lorvofen.wemeet.im.core.ImDatabaseHelper;
import com.lorvofen.wemeet.im.core.api.EventApi;
import com.lorvofen.wemeet.im.ui.AbstractMyActivity;
import com.lorvofen.wemeet.im.core.entity.event.Cover;
import com.lorvofen.wemeet.im.core.entity.event.Event;
import com.lorvofen.wemeet.im.core.entity.net.Request;
import com.lorvofen.wemeet.utils.DateUtils;
import com.lorvofen.wemeet.utils.ImageLoader;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;

public class EventNotificationDetailsActivity extends AbstractMyActivity {

	/**
	 * DetailsTask calls onRefreshComplete on this view after every sync, so the pull header always
	 * closes, whatever the sync returned.
	 */
	private PullToRefreshScrollView scrollView;

	/**
	 * Read from the intent extra. A missing extra gives 0, which the check in onCreate treats as
	 * invalid.
	 */
	private int eventId;
	private TextView titleView;
	private TextView contentView;
	private TextView timeView;
	private RelativeLayout infoLayout;
	ImageView coverImage;
	ImageView addCalendarButton;
	ImageView addedCalendarButton;
	/**
	 * Replaced on every reload. CalendarAddClickListener reads this field at click time, so a
	 * click uses the copy from the most recent reload.
	 */
	Event event;

	/**
	 * At most one task of each kind is kept here. Starting a new one cancels the previous one
	 * first, so only the newest result reaches the screen.
	 */
	private CoverTask coverTask;
	private DetailsTask detailsTask;
	PlaceholderTask placeholderTask;
	/**
	 * Set in onPause only when the task was created and had not finished. onResume clears the flag
	 * as it restarts the task.
	 */
	private boolean detailsPending;
	private boolean coverPending;

	/**
	 * Cancels any earlier sync so that a stale one cannot rebind after a newer one. The eventId
	 * goes into the Request and is read back in DetailsTask.doInBackground.
	 */
	private void loadDetails() {
		if (detailsTask != null) {
			detailsTask.cancel(true);
		}
		detailsTask = new DetailsTask(this, this);
		detailsTask.execute(new Request().addParam("eventId", eventId));
	}

	/**
	 * Reads the DAO on the calling thread, which is the UI thread both in onResume and in
	 * DetailsTask.onResult.
	 */
	final void bindEventInfo() {
		// refresh event entity
		event = application.getCoreClient().getEventDao().findEvent(eventId, application.getLoginUser().getUid());
		// finish only asks for the screen to close and does not return, so the null guard on the
		// next line is still needed.
		if (event == null) { finish(); }
		if (event != null) {
			titleView.setText(event.getTitle());
			// Only an empty-string content hides the text view. Any other value, null included, is
			// shown.
			if (event.getContent() != null && "".equals(event.getContent())) {
				contentView.setVisibility(View.GONE);
			} else {
				contentView.setVisibility(View.VISIBLE);
				contentView.setText(event.getContent());
			}
			// Start and finish use the same pattern (month, day, then hours and minutes) and are
			// joined as "start - finish".
			String startTime = DateUtils.format(event.getStartTime(), "MM月dd日 HH:mm");
			String finishTime = DateUtils.format(event.getFinishTime(), "MM月dd日 HH:mm");
			timeView.setText(new StringBuilder(String.valueOf(startTime)).append(" - ").append(finishTime).toString());
		}
	}

	/**
	 * Besides the buttons, this also starts the cover fallback. The event creator always sees the
	 * "added" button. Status 0 shows the add button to users who have not joined. Statuses 1 to 4
	 * show "added" to joined users and neither button otherwise. Any other status leaves both
	 * buttons as they were.
	 */
	private void updateCalendarButtons() {
		// refresh event entity
		event = application.getCoreClient().getEventDao().findEvent(eventId, application.getLoginUser().getUid());
		// Returns at once, because every later step dereferences event.
		if (event == null){finish(); return;}
		if (event.getCategory() == 2) {
			// The event's first cover wins. Without one, the newest stored cover of the same
			// category is looked up in the background.
			if (event.getCovers() != null && event.getCovers().size() > 0) {
				String coverUrl = Event.getDisplayEventCover(application, (Cover) event.getCovers().get(0));
				ImageLoader.display(coverUrl, coverImage);
			} else {
				// Cancels an earlier cover lookup, so two lookups never race to set coverImage.
				if (coverTask != null) {
					coverTask.cancel(true);
				}
				coverTask = new CoverTask(EventNotificationDetailsActivity.this, EventNotificationDetailsActivity.this);
				coverTask.execute(new Request().addParam("category", event.getCategory()));
			}
		}
		// Membership comes from the local wowo_event_rel table, so it reflects the last sync and
		// not the server directly.
		boolean hadJoined = isJoined(this, eventId, application.getLoginUser().getUid());
		if (event.getCreateUser().getUid() == application.getLoginUser().getUid()) {
			addCalendarButton.setVisibility(View.GONE);
			addedCalendarButton.setVisibility(View.VISIBLE);
		} else if (event.getStatus() == 0) {
			if (!hadJoined) {
				addCalendarButton.setVisibility(View.VISIBLE);
				addedCalendarButton.setVisibility(View.GONE);
				// The listener holds the activity and not this event, so it always reads the
				// latest reloaded copy.
				addCalendarButton.setOnClickListener(new CalendarAddClickListener(this));
			} else {
				addCalendarButton.setVisibility(View.GONE);
				addedCalendarButton.setVisibility(View.VISIBLE);
			}
		} else if (event.getStatus() == 1) {
			if (!hadJoined) {
				addCalendarButton.setVisibility(View.GONE);
				addedCalendarButton.setVisibility(View.GONE);
			} else {
				addCalendarButton.setVisibility(View.GONE);
				addedCalendarButton.setVisibility(View.VISIBLE);
			}
		} else if (event.getStatus() == 2) {
			if (!hadJoined) {
				addCalendarButton.setVisibility(View.GONE);
				addedCalendarButton.setVisibility(View.GONE);
			} else {
				addCalendarButton.setVisibility(View.GONE);
				addedCalendarButton.setVisibility(View.VISIBLE);
			}
		} else if (event.getStatus() == 3) {
			if (!hadJoined) {
				addCalendarButton.setVisibility(View.GONE);
				addedCalendarButton.setVisibility(View.GONE);
			} else {
				addCalendarButton.setVisibility(View.GONE);
				addedCalendarButton.setVisibility(View.VISIBLE);
			}
		} else if (event.getStatus() == 4) {
			if (!hadJoined) {
				addCalendarButton.setVisibility(View.GONE);
				addedCalendarButton.setVisibility(View.GONE);
			} else {
				addCalendarButton.setVisibility(View.GONE);
				addedCalendarButton.setVisibility(View.VISIBLE);
			}
		}
		// Here infoLayout is hidden for null as well as for empty content.
		if ((event.getContent() == null || "".equals(event.getContent()))) {
			infoLayout.setVisibility(View.GONE);
		} else {
			infoLayout.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_notification_details);
		super.onCreate(savedInstanceState);

		setTitleText(getString(R.string.meet_notification_detail));

		coverImage = (ImageView) findViewById(R.id.meet_event_title_img);
		titleView = (TextView) findViewById(R.id.meet_notification_title);

		infoLayout = (RelativeLayout) findViewById(R.id.meet_event_deatails_info_rela);
		contentView = (TextView) findViewById(R.id.meet_event_deatails_info);
		timeView = (TextView) findViewById(R.id.meet_event_details_time);
		scrollView = (PullToRefreshScrollView) findViewById(R.id.meet_event_details_scroll);
		// The library's labels for the pull, refreshing and release states. Only PULL_FROM_START
		// is enabled, so onPullUpToRefresh is never needed.
		scrollView.getLoadingLayoutProxy().setLastUpdatedLabel("");
		scrollView.getLoadingLayoutProxy().setPullLabel("下拉刷新");
		scrollView.getLoadingLayoutProxy().setRefreshingLabel("正在加载中...");
		scrollView.getLoadingLayoutProxy().setReleaseLabel("释放刷新");
		scrollView.setMode(Mode.PULL_FROM_START);
		scrollView.setOnRefreshListener(new OnRefreshListener2<ScrollView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ScrollView> refreshView) {
				loadDetails();
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ScrollView> refreshView) {
			}
		});

		addCalendarButton = (ImageView) findViewById(R.id.meet_event_notification_details_addcalendar);
		addedCalendarButton = (ImageView) findViewById(R.id.meet_event_notification_details_already_addcalendar);

		eventId = getIntent().getIntExtra("com.lorvofen.wemeet.extra.event_id", 0);

		if (eventId <= 0) {
			finish();
		}

		// Buttons are first bound from whatever is already stored. loadDetails then syncs from the
		// server and binds again when it finishes.
		updateCalendarButtons();

		loadDetails();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The pending state must be captured before cancel(true). Once a task is cancelled, the
		// fact that a load was in flight would otherwise be lost, and onResume would not restart
		// it.
		detailsPending = detailsTask != null && detailsTask.getStatus() != AsyncTask.Status.FINISHED;
		coverPending = coverTask != null && coverTask.getStatus() != AsyncTask.Status.FINISHED;
		if (coverTask != null) {
			coverTask.cancel(true);
		}
		if (detailsTask != null) {
			detailsTask.cancel(true);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Rebinds on every resume, since the store may have changed while the screen was paused.
		bindEventInfo();
		if (detailsPending) {
			detailsPending = false;
			loadDetails();
		}
		if (coverPending) {
			coverPending = false;
			// The cover lookup is restarted through updateCalendarButtons, which checks again
			// whether the event still lacks a cover.
			updateCalendarButtons();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	/**
	 * A user has joined an event when the store links the two (wowo_event_rel).
	 */
	static boolean isJoined(Context context, int eventId, long uid) {
		Cursor cursor = ImDatabaseHelper.getInstance(context).getReadableDb().getDatabase().rawQuery(
				"SELECT event_id FROM wowo_event_rel WHERE event_id = ? AND uid = ?",
				new String[] { String.valueOf(eventId), String.valueOf(uid) });
		// moveToNext is true when at least one row links the event and the user. The cursor is
		// closed before the result is returned.
		boolean joined = cursor.moveToNext();
		cursor.close();
		return joined;
	}

	/**
	 * The only event source is the group event list: fetches it again for every group the event
	 * is stored under. True when the server sent events.
	 */
	static boolean syncEventGroups(Context context, int eventId) {
		// Group ids are collected and the cursor is closed before any network call. The |= keeps
		// the result true once any single group sync returns true. With no linked groups the loop
		// does not run, and the result is false.
		Cursor cursor = ImDatabaseHelper.getInstance(context).getReadableDb().getDatabase().rawQuery(
				"SELECT DISTINCT gid FROM wowo_event_group_rel WHERE event_id = ?",
				new String[] { String.valueOf(eventId) });
		java.util.List<Long> groups = new java.util.ArrayList<Long>();
		while (cursor.moveToNext()) {
			groups.add(cursor.getLong(0));
		}
		cursor.close();
		boolean synced = false;
		EventApi api = new EventApi(context);
		for (Long gid : groups) {
			synced |= api.syncGroupEvents(gid);
		}
		return synced;
	}

	/**
	 * A background task bound to this screen; its result is dropped once the screen is finishing.
	 */
	abstract static class PlaceholderTask<T> extends AsyncTask<Request, Void, T> {
		/**
		 * The application context is used for store access, while activity is kept for the
		 * finishing check and the callbacks.
		 */
		final Context context;
		final EventNotificationDetailsActivity activity;

		PlaceholderTask(Context context, EventNotificationDetailsActivity activity) {
			this.context = context.getApplicationContext();
			this.activity = activity;
		}

		/**
		 * Final, so that no subclass can bypass the finishing check. A cancelled AsyncTask goes to
		 * onCancelled instead, so cancelled tasks never reach here.
		 */
		@Override
		protected final void onPostExecute(T result) {
			if (!activity.isFinishing()) {
				onResult(result);
			}
		}

		abstract void onResult(T result);
	}

	/**
	 * The only event source is the group event list, so the event is fetched again through the
	 * groups it is stored under; the screen then rebinds from the store.
	 */
	private static class DetailsTask extends PlaceholderTask<Boolean> {

		DetailsTask(Context context, EventNotificationDetailsActivity activity) {
			super(context, activity);
		}

		@Override
		protected Boolean doInBackground(Request... params) {
			// The event id travels in the Request built by loadDetails.
			return syncEventGroups(context, params[0].getIntParam("eventId"));
		}

		@Override
		void onResult(Boolean synced) {
			// The refresh header is closed and the screen rebound from the store whatever the sync
			// returned; the Boolean itself is not inspected.
			activity.scrollView.onRefreshComplete();
			activity.bindEventInfo();
			// bindEventInfo calls finish when the event is gone from the store. In that case the
			// buttons are not touched, because updateCalendarButtons would reload and finish
			// again.
			if (!activity.isFinishing()) {
				activity.updateCalendarButtons();
			}
		}
	}

	/**
	 * Shows a stored cover of the event's category when the event has none of its own.
	 */
	private static class CoverTask extends PlaceholderTask<String> {

		CoverTask(Context context, EventNotificationDetailsActivity activity) {
			super(context, activity);
		}

		@Override
		protected String doInBackground(Request... params) {
			// Takes the single newest cover of the category, ordered by cover_dateline with LIMIT
			// 1.
			Cursor cursor = ImDatabaseHelper.getInstance(context).getReadableDb().getDatabase().rawQuery(
					"SELECT cover_id, cover_local_uri, cover_category FROM wowo_event_cover WHERE cover_category = ?"
							+ " ORDER BY cover_dateline DESC LIMIT 1",
					new String[] { String.valueOf(params[0].getIntParam("category")) });
			Cover cover = null;
			if (cursor.moveToNext()) {
				cover = new Cover();
				cover.setImageId(cursor.getString(0));
				cover.setLocalUri(cursor.getString(1));
				cover.setCategory(cursor.getInt(2));
			}
			cursor.close();
			// Returns null when the category has no stored cover.
			return cover == null ? null : Event.getDisplayEventCover(activity.application, cover);
		}

		@Override
		void onResult(String coverUrl) {
			// A null or empty URL leaves the current image untouched.
			if (coverUrl != null && coverUrl.length() > 0) {
				ImageLoader.display(coverUrl, activity.coverImage);
			}
		}
	}

	/**
	 * Hands the event (title, times, place, text) to the device calendar.
	 */
	private static class CalendarAddClickListener implements OnClickListener {
		private final EventNotificationDetailsActivity activity;

		CalendarAddClickListener(EventNotificationDetailsActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			Event event = activity.event;
			// event stays null until the first reload succeeds, so an early tap does nothing.
			if (event == null) {
				return;
			}
			// ACTION_INSERT on Events.CONTENT_URI asks the device's calendar app to open a
			// prefilled new-event screen. Nothing is written to the calendar here.
			Intent intent = new Intent(Intent.ACTION_INSERT).setData(CalendarContract.Events.CONTENT_URI)
					.putExtra(CalendarContract.Events.TITLE, event.getTitle())
					.putExtra(CalendarContract.Events.DESCRIPTION, event.getContent())
					.putExtra(CalendarContract.Events.EVENT_LOCATION, event.getAddress())
					.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, event.getStartTime())
					.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, event.getFinishTime());
			activity.startActivity(intent);
		}
	}
}
