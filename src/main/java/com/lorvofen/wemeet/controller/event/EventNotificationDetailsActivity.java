package com.lorvofen.wemeet.controller.event;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorvofen.wemeet.R;
import com.lorvofen.wemeet.im.ui.AbstractMyActivity;
import com.lorvofen.wemeet.im.core.entity.event.Cover;
import com.lorvofen.wemeet.im.core.entity.event.Event;
import com.lorvofen.wemeet.im.core.entity.net.Request;
import com.lorvofen.wemeet.utils.DateUtils;
import com.lorvofen.wemeet.utils.ImageLoader;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;

/**
 * Screen for one event's details, located by the id in the launching intent and reloaded from the
 * local event store each time it is bound, so the view follows whatever the details task has
 * written there.
 */
public class EventNotificationDetailsActivity extends AbstractMyActivity {

	private PullToRefreshScrollView scrollView;

	private int eventId;
	private TextView titleView3;
	private TextView contentView;
	private TextView timeView;
	private RelativeLayout infoLayout;
	ImageView coverImage;
	ImageView addCalendarButton;
	ImageView addedCalendarButton;
	Event event;

	private CoverTask coverTask;
	private DetailsTask detailsTask;
	PlaceholderTask placeholderTask;

	/**
	 * Any running details request is cancelled first, so only the newest request is live at a
	 * time.
	 */
	private void loadDetails() {
		if (detailsTask != null) {
			detailsTask.cancel(true);
		}
		detailsTask = new DetailsTask(this, this);
		detailsTask.execute(new Request().addParam("eventId", eventId));
	}

	/**
	 * Called on each resume; the event is read again because a details load may have changed it
	 * since it was last bound.
	 */
	final void bindEventInfo() {
		// refresh event entity
		event = application.getCoreClient().getEventDao().findEvent(eventId, application.getLoginUser().getUid());
		// A missing event closes the screen, but finish() does not return, so the null check below
		// still has to stop the view updates.
		if (event == null) { finish(); }
		if (event != null) {
			titleView3.setText(event.getTitle());
			// Content is hidden only when it is exactly empty; null content leaves the view
			// visible and sets null text.
			if (event.getContent() != null && "".equals(event.getContent())) {
				contentView.setVisibility(View.GONE);
			} else {
				contentView.setVisibility(View.VISIBLE);
				contentView.setText(event.getContent());
			}
			// Both ends use the same pattern, for example "03月05日 14:30 - 03月05日 16:00", with no
			// year.
			String startTime = DateUtils.format(event.getStartTime(), "MM月dd日 HH:mm");
			String finishTime = DateUtils.format(event.getFinishTime(), "MM月dd日 HH:mm");
			timeView.setText(new StringBuilder(String.valueOf(startTime)).append(" - ").append(finishTime).toString());
		}
	}

	/**
	 * Unlike bindEventInfo, this returns right after finish() because every later line
	 * dereferences the event.
	 */
	private void updateCalendarButtons() {
		// refresh event entity
		event = application.getCoreClient().getEventDao().findEvent(eventId, application.getLoginUser().getUid());
		if (event == null){finish(); return;}
		// Only category 2 shows a cover here. The first stored cover is used if there is one;
		// otherwise a cover is requested by category.
		if (event.getCategory() == 2) {
			if (event.getCovers() != null && event.getCovers().size() > 0) {
				String coverUrl = Event.getDisplayEventCover(application, (Cover) event.getCovers().get(0));
				ImageLoader.display(coverUrl, coverImage);
			} else {
				if (coverTask != null) {
					coverTask.cancel(true);
				}
				coverTask = new CoverTask(EventNotificationDetailsActivity.this, EventNotificationDetailsActivity.this);
				coverTask.execute(new Request().addParam("category", event.getCategory()));
			}
		}
		// A creator always sees the "added" icon. For others, status 0 with no join offers the add
		// button; statuses 1 to 4 never offer it, and show the "added" icon only once joined. Any
		// other status leaves both buttons as the layout set them.
		boolean hadJoined = application.getCoreClient().getEventDao().isJoined(eventId, application.getLoginUser().getUid());
		if (event.getCreateUser().getUid() == application.getLoginUser().getUid()) {
			addCalendarButton.setVisibility(View.GONE);
			addedCalendarButton.setVisibility(View.VISIBLE);
		} else if (event.getStatus() == 0) {
			if (!hadJoined) {
				addCalendarButton.setVisibility(View.VISIBLE);
				addedCalendarButton.setVisibility(View.GONE);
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
		// The info block hides for both null and empty content, which is a wider test than the
		// content view check in bindEventInfo.
		if ((event.getContent() == null || "".equals(event.getContent()))) {
			infoLayout.setVisibility(View.GONE);
		} else {
			infoLayout.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The layout is set before super.onCreate, so the base class can already find its views
		// during its own setup.
		setContentView(R.layout.activity_notification_details);
		super.onCreate(savedInstanceState);

		setTitleText(getString(R.string.meet_notification_detail));

		coverImage = (ImageView) findViewById(R.id.meet_event_title_img);
		titleView3 = (TextView) findViewById(R.id.meet_notification_title);

		infoLayout = (RelativeLayout) findViewById(R.id.meet_event_deatails_info_rela);
		contentView = (TextView) findViewById(R.id.meet_event_deatails_info);
		timeView = (TextView) findViewById(R.id.meet_event_details_time);
		scrollView = (PullToRefreshScrollView) findViewById(R.id.meet_event_details_scroll);
		scrollView.getLoadingLayoutProxy().setLastUpdatedLabel("");
		scrollView.getLoadingLayoutProxy().setPullLabel("下拉刷新");
		scrollView.getLoadingLayoutProxy().setRefreshingLabel("正在加载中...");
		scrollView.getLoadingLayoutProxy().setReleaseLabel("释放刷新");
		scrollView.setMode(Mode.PULL_FROM_START);

		addCalendarButton = (ImageView) findViewById(R.id.meet_event_notification_details_addcalendar);
		addedCalendarButton = (ImageView) findViewById(R.id.meet_event_notification_details_already_addcalendar);

		// A missing or non-positive id closes the screen. finish() does not stop onCreate, so the
		// two calls below still run with that id.
		eventId = getIntent().getIntExtra("com.lorvofen.wemeet.extra.event_id", 0);

		if (eventId <= 0) {
			finish();
		}

		updateCalendarButtons();

		loadDetails();
	}

	/**
	 * Both tasks are cancelled when the screen leaves the foreground, so neither can update views
	 * once the user has gone.
	 */
	@Override
	protected void onPause() {
		super.onPause();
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
		bindEventInfo();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}
}
