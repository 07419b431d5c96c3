/*
 * Shows one stored event and the actions open to the login user. onCreate reads the event by the
 * extra id and the login uid, wires the listeners and starts three background tasks: covers,
 * participants and an event sync. Each of those tasks ends in bindEventData or in
 * showCover/showCovers. bindEventData fills the texts, the status picture and the participant
 * grid, and picks the visible buttons by creator and status; onResume runs it again. With two or
 * more covers, a background thread steps a shared index every three seconds and posts it to a
 * main-looper handler that turns the pager. onPause cancels every task that is still running.
 */
package com.lorvofen.wemeet.controller.event;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorvofen.wemeet.R;
import com.lorvofen.wemeet.im.core.ImDatabaseHelper;
import com.lorvofen.wemeet.im.core.entity.account.User;
import com.lorvofen.wemeet.im.ui.AbstractMyActivity;
import com.lorvofen.wemeet.im.core.entity.event.Cover;
import com.lorvofen.wemeet.im.core.entity.event.Event;
import com.lorvofen.wemeet.im.core.entity.net.Request;
import com.lorvofen.wemeet.utils.DateUtils;
import com.lorvofen.wemeet.utils.ImageLoader;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class EventDetailsActivity extends AbstractMyActivity {

	/**
	 * The participant reader. Starting a new one cancels the previous one, so at most one of them
	 * delivers.
	 */
	private EventRefreshTask refreshTask;

	/**
	 * The category cover reader, replaced in the same cancel-then-start way.
	 */
	private CoverLoadTask coverLoadTask;

	private CoverPagerAdapter pageradapter;

	private TextView titleView;

	private TextView infoView;

	private TextView addressView;

	private TextView timeView;

	/**
	 * The event sync task. It is restarted by pull-to-refresh through requestEventInfo.
	 */
	private EventInfoTask eventInfoTask;

	private GridView participantGridView;

	/**
	 * The sign-up, cancel and finish buttons start out in any state; bindEventData sets the
	 * visibility and listener of each one on every bind.
	 */
	private ImageView sign_up;

	private ImageView cancel;

	private ImageView finish;

	/**
	 * Its background comes from statusResourceId.
	 */
	private ImageView statusImg;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		this.setContentView(R.layout.activity_event_details);
		super.onCreate(savedInstanceState);
		setTitleText(getString(R.string.meet_event_detail));
		participantGridView = (GridView) findViewById(R.id.meet_event_participant_gridview);
		sign_up= (ImageView) findViewById(R.id.meet_event_details_sign_up);
		titleView=  (TextView) findViewById(R.id.meet_event_title);
		infoView=  (TextView) findViewById(R.id.meet_event_deatails_info);
		addressView=  (TextView) findViewById(R.id.meet_event_details_address);
		timeView=  (TextView) findViewById(R.id.meet_event_details_time);
		titleImg=  (ImageView) findViewById(R.id.meet_event_title_img);
		cancel= (ImageView) findViewById(R.id.meet_event_details_cancle);
		statusImg=(ImageView) findViewById(R.id.meet_event_state);
		group=(RelativeLayout) findViewById(R.id.meet_event_cover_group);
		addressR=(RelativeLayout) findViewById(R.id.meet_event_details_address_rela);
		infoR=(RelativeLayout) findViewById(R.id.meet_event_deatails_info_rela);
		finish= (ImageView) findViewById(R.id.meet_event_details_finish);
		view = (View) findViewById(R.id.meet_details_view_two);
		participant_number=(TextView) findViewById(R.id.meet_event_participant_number);
		cancel_sign_up=(ImageView) findViewById(R.id.meet_event_details_cancle_sign_up);
		pullScrollView = (PullToRefreshScrollView) findViewById(R.id.meet_event_details_scroll);
		pullScrollView.getLoadingLayoutProxy().setLastUpdatedLabel("");
		pullScrollView.getLoadingLayoutProxy().setPullLabel("下拉刷新");
		pullScrollView.getLoadingLayoutProxy().setRefreshingLabel("正在加载中...");
		pullScrollView.getLoadingLayoutProxy().setReleaseLabel("释放刷新");
		// Only pulling from the top triggers a refresh; the pull-up callback below is empty.
		pullScrollView.setMode(Mode.PULL_FROM_START);
		coverPager = (ViewPager) findViewById(R.id.adv_pager);
		pointsGroup = (ViewGroup) findViewById(R.id.viewGroup);

		// A missing extra reads as 0. finish() only schedules closing, so the calls below still
		// run.
		eventId = getIntent().getIntExtra("com.lorvofen.wemeet.extra.event_id", 0);
		if (eventId <= 0)
			this.finish();

		// loadEvent must come before loadParticipants, because loadParticipants does nothing while
		// event is still null.
		setupAdapters();
		loadEvent();
		loadParticipants(false);
		requestEventInfo();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The refresh and sync tasks are cancelled only once an event was found. A cancelled
		// AsyncTask skips onPostExecute, so no bind happens after the pause.
		if (event != null) {
			if (refreshTask != null)
				refreshTask.cancel(true);
			if (eventInfoTask != null)
				eventInfoTask.cancel(true);
		}
		if (coverLoadTask != null)
			coverLoadTask.cancel(true);
		if (task != null)
			task.cancel(true);
		if (finishTask != null)
			finishTask.cancel(true);
		if (actionTask != null)
			actionTask.cancel(true);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Reads the first ten members (offset 0, limit 10). onResume comes after onStart, so
		// bindEventData shows this list, while the "(n/max)" count keeps the last total from
		// EventRefreshTask.
		participants = EventMemberActivity.queryMembers(this, eventId, 0, 10);
	}

	final void requestEventInfo() {
		if (eventInfoTask != null)
			eventInfoTask.cancel(true);
		eventInfoTask = new EventInfoTask(this, this);
		// EventInfoTask reads the id under the key "eventId". Other requests in this file use
		// "event_id".
		eventInfoTask.execute(new Request().addParam("eventId", eventId));
	}

	/**
	 * These static bridges let the static nested classes reach the private overloads of the same
	 * name.
	 */
	static void showCover(EventDetailsActivity activity, Cover cover) {
		activity.showCover(cover);
	}

	static void loadParticipants(EventDetailsActivity activity, boolean refresh) {
		activity.loadParticipants(refresh);
	}

	static void showCovers(EventDetailsActivity activity, List covers) {
		activity.showCovers(covers);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The event is read from the store again on every resume, so changes made on other screens
		// appear here.
		bindEventData();
	}

	/**
	 * 显示活动封面图
	 */
	private void showCover(Cover cover) {
		// A single cover is shown as a plain image, and the slideshow group is hidden.
		titleImg.setVisibility(View.VISIBLE);
		group.setVisibility(View.GONE);
		ImageLoader.displayImage(Event.getDisplayEventCover(application, cover),
				titleImg);
	}

	/**
	 * Builds one page view and one dot per cover, then starts the slideshow. With 3 covers there
	 * are pages 0–2 and dots 0–2, and dot 0 starts focused.
	 */
	private void showCovers(List covers) {
		titleImg.setVisibility(View.GONE);
		group.setVisibility(View.VISIBLE);
		List<ImageView> pageViews = new ArrayList<ImageView>();
		for (Iterator it = covers.iterator(); it.hasNext();) {
			Cover ec = (Cover) it.next();
			ImageView view = new ImageView(this);
			ImageLoader.displayImage(
					Event.getDisplayEventCover(application, ec), view);
			pageViews.add(view);
		}
		// The dot count equals the cover count, and advanceCoverIndex wraps the index at that
		// length.
		pointViews = new ImageView[pageViews.size()];
		for (int i = 0; i < pageViews.size(); i++) {
			pointView = new ImageView(this);
			pointView
					.setLayoutParams(new LinearLayout.LayoutParams(20, 20));
			pointView.setPadding(5, 5, 5, 5);
			pointViews[i] = pointView;
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			// 间隔
			 params.leftMargin = 10;
			if (i == 0) {
				pointViews[i]
						.setBackgroundResource(R.drawable.meet_main_point_facus);
			} else {
				pointViews[i]
						.setBackgroundResource(R.drawable.meet_main_point_normal);
			}
			pointViews[i].setLayoutParams(params);
			// 添加到视图组中
			pointsGroup.addView(pointViews[i]);
		}
		
		// The slideshow runs on its own thread and loops until the activity is finishing or
		// destroyed.
		Thread t = new Thread(new CoverSlideshowTask(this));
		t.start();
		
		// The pager reads the new page count only after notifyDataSetChanged.
		pageradapter.setCovers(pageViews);
		pageradapter.notifyDataSetChanged();
	}

	/**
	 * Nothing is read while event is null. EventRefreshTask reads only the "event_id" param.
	 */
	private void loadParticipants(boolean refresh) {
		if (event != null) {
			if (refreshTask != null)
				refreshTask.cancel(true);
			refreshTask = new EventRefreshTask(this, this);
			refreshTask.execute(new Request().addParam("refresh", refresh)
					.addParam("uid", application.getLoginUser().getUid())
					.addParam("event_id", event.getEventId()));
		}
	}

	private void setupAdapters() {
		participantAdapter = new ParticipantAdapter(this, this);
		participantGridView.setAdapter(participantAdapter);
		participantGridView.setOnItemClickListener(new ParticipantItemClickListener(this));
		pageradapter = new CoverPagerAdapter(this);
		coverPager.setAdapter(pageradapter);
	}

	private void loadEvent() {
		// The lookup is scoped to the login user's uid as well as the event id.
		event = application.getCoreClient().getEventDao()
				.findEvent(eventId, application.getLoginUser().getUid());
		if (event == null)
			finish();
		else {
			// The listeners are attached only when the event exists, and finish() above skips all
			// of this.
			pullScrollView.setOnRefreshListener(new ScrollRefreshListener(this));
			coverPager.setOnPageChangeListener(new CoverPageChangeListener(this));
			coverPager.setOnTouchListener(new CoverTouchListener(this));
			if (event.getCategory() == 1) {
				// A category-1 event that carries its own covers shows only the first one. Any
				// other event shows the stored covers of its category.
				if (event.getCovers() != null && event.getCovers().size() > 0)
					showCover((Cover) event.getCovers().get(0));
				else {
					if (coverLoadTask != null)
						coverLoadTask.cancel(true);
					coverLoadTask = new CoverLoadTask(this, this);
					coverLoadTask.execute(new Request().addParam("category",
							event.getCategory()));
				}
			} else {

				if (coverLoadTask != null)
					coverLoadTask.cancel(true);
				coverLoadTask = new CoverLoadTask(this, this);
				coverLoadTask.execute(new Request().addParam("category",
						event.getCategory()));
			}
		}
	}

	/**
	 * Reads the event again and redraws every field, so it can be called after each task without
	 * tracking what changed.
	 */
	final void bindEventData() {
		event = application.getCoreClient().getEventDao().findEvent(eventId,  application.getLoginUser().getUid());
		if (event == null)
			finish();

		if (event != null) {
			maxPersonNum=event.getMaxPersonNum();
			if (participants!=null) {
			participantAdapter.setParticipants(participants);
			// For example, 4 counted participants with a maximum of 20 read " (4/20)".
			participant_number.setText(" (" + participantsSize + "/"
					 +maxPersonNum+ ")");
			participantAdapter.notifyDataSetChanged();
			}
			titleView.setText(event.getTitle());
			statusImg.setBackgroundResource(statusResourceId(event));
			
			// Null or empty content hides both the info row and the separator view below it.
			if (event.getContent()!=null && !"".equals(event.getContent())) {
				infoR.setVisibility(View.VISIBLE);
				view.setVisibility(View.VISIBLE);
			infoView.setText(event.getContent());
			}else {
				infoR.setVisibility(View.GONE);
				view.setVisibility(View.GONE);
			}
			
			// Creator: status 2 or 3 hides every button; 1 shows finish; any other status, such as
			// 0, shows cancel. Sign-up and leave are never shown to the creator.
			if (event.getCreateUser().getUid() == application.getLoginUser().getUid()) {
				if (event.getStatus()==2 ) {
					cancel.setVisibility(View.GONE);
					sign_up.setVisibility(View.GONE);
					cancel_sign_up.setVisibility(View.GONE);
					finish.setVisibility(View.GONE);
				}else if (event.getStatus()==3 ) {
					cancel.setVisibility(View.GONE);
					sign_up.setVisibility(View.GONE);
					cancel_sign_up.setVisibility(View.GONE);
					finish.setVisibility(View.GONE);
				}else {
					if (event.getStatus()==1) {
						cancel.setVisibility(View.GONE);
						finish.setVisibility(View.VISIBLE);
						finish.setOnClickListener(new FinishClickListener(this));
					}else {
						finish.setVisibility(View.GONE);
						cancel.setVisibility(View.VISIBLE);
						cancel.setOnClickListener(new CancelClickListener(this));
					}
					sign_up.setVisibility(View.GONE);
					cancel_sign_up.setVisibility(View.GONE);
				}
			}else {
				// The joined flag is read only for non-creators. It decides between the sign-up
				// and the leave button.
				boolean isSignedUp = EventNotificationDetailsActivity
						.isJoined(this, eventId,
								application.getLoginUser().getUid());
				// For others, statuses 1 to 4 hide all actions; any other status offers sign-up,
				// or leave when the user is already joined.
				if (event.getStatus()==2
						|| event.getStatus()==3
						|| event.getStatus() ==1
						|| event.getStatus() == 4) {
					sign_up.setVisibility(View.GONE);
					cancel.setVisibility(View.GONE);
					cancel_sign_up.setVisibility(View.GONE);
				}else {
					if (!isSignedUp) {
						sign_up.setVisibility(View.VISIBLE);
						cancel.setVisibility(View.GONE);
						cancel_sign_up.setVisibility(View.GONE);
						sign_up.setOnClickListener(new SignUpClickListener(this));
					}else {
						sign_up.setVisibility(View.GONE);
						cancel.setVisibility(View.GONE);
						cancel_sign_up.setVisibility(View.VISIBLE);
						cancel_sign_up.setOnClickListener(new CancelsignUpClickListener(this));
					}
				}
			}
		
			addressView.setText(event.getAddress());
			// Start and finish use the same month-day hour:minute pattern and are shown as "start
			// - finish".
			String begin = DateUtils.formatTime(event.getStartTime(),"MM月dd日 HH:mm");
			String end = DateUtils.formatTime(event.getFinishTime(),"MM月dd日 HH:mm");
			timeView.setText(begin + " - " + end);
		}
		
	}

	// 轮播到下一张封面，并等待 3 秒
	final void advanceCoverIndex() {
		// The index is atomic because the slideshow thread and the main-thread page listener both
		// change it. With 3 covers, 2 becomes 3, then drops by 3 to 0.
		what.incrementAndGet();
		if (what.get() > pointViews.length - 1) {
			what.getAndAdd(-pointViews.length);
		}
		try {
			// Sleeps on the slideshow thread, not the UI thread. An interrupt only ends the wait
			// early.
			Thread.sleep(3000L);
		} catch (InterruptedException e) {
		}
	}

	public void showCancelDialog(final Event event) {
		 cancelDialog = new AlertDialog.Builder(this).create();
		 // The dialog is shown before its window content is replaced, because AlertDialog installs
		 // its own layout when it is first shown.
		 cancelDialog.show();
		 cancelDialog.setCanceledOnTouchOutside(true);
		 
		 Window window = cancelDialog.getWindow();
		 window.setContentView(R.layout.layout_event_list_dialog); 
		 window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		 // Clearing this flag lets the EditText in the custom layout bring up the soft keyboard.
		 cancelDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
		 EditText reason=(EditText) window.findViewById(R.id.event_cancel_reason_edittext);
		 ImageView reason_face=(ImageView) window.findViewById(R.id.event_cancel_reason_face);
		 TextView sure = (TextView) window.findViewById(R.id.sure);
		 TextView cancel = (TextView) window.findViewById(R.id.cancel);
		 sure.setOnClickListener(new CancelConfirmListener(this, reason, event));
		 cancel.setOnClickListener(new CancelDismissListener(this));
	}
	
	private ImageView titleImg;

	private ImageView cancel_sign_up;

	ParticipantAdapter participantAdapter;

	ViewPager coverPager = null;
	/**
	 * The cover index that the slideshow posts next. It is shared with the page-change listener.
	 */
	AtomicInteger what = new AtomicInteger(0);
	/**
	 * False while a finger is on the covers. The slideshow thread then polls instead of advancing.
	 */
	boolean isContinue = true;
	/**
	 * Tied to the main looper, so cover changes posted from the slideshow thread run on the UI
	 * thread.
	 */
	final Handler handler = new CoverSwitchHandler(this);

	TextView participant_number;

	PullToRefreshScrollView pullScrollView;

	EventActionTask actionTask;

	EventFinishTask finishTask;

	private ViewGroup pointsGroup;
	/**
	 * Stays null until showCovers runs; the page listener checks for that.
	 */
	ImageView[] pointViews = null;
	private ImageView pointView = null;

	EventCancelTask task;

	private RelativeLayout group;

	private RelativeLayout addressR;

	private RelativeLayout infoR;

	private View view;
	Event event;
	/**
	 * The first page of participants as User objects, replaced by onStart and by EventRefreshTask.
	 */
	List participants=new ArrayList();
	int eventId;
	/**
	 * The total row count for the event. It can exceed the ten participants that are loaded.
	 */
	int participantsSize;
	int maxPersonNum;
	Dialog cancelDialog;

	/**
	 * The status picture (the same pictures the older event entity named): not started, under way,
	 * cancelled (2, 4) or finished (3, 5).
	 */
	private static int statusResourceId(Event event) {
		switch (event.getStatus()) {
		case 1:
			return R.drawable.event_underway;
		case 2:
		case 4:
			return R.drawable.event_cancled;
		case 3:
		case 5:
			return R.drawable.event_finished;
		// Any other status value, including 0 or a negative one, shows the not-started picture.
		default:
			return R.drawable.event_nostarted;
		}
	}

	/**
	 * Reads the event's first participants and their number from the store, then shows the event
	 * again.
	 */
	private static class EventRefreshTask extends AsyncTask<Request, Void, List<User>> {
		private final Context context;
		private final EventDetailsActivity activity;
		/**
		 * Written in doInBackground and read in onPostExecute, which AsyncTask runs after the
		 * background step has finished.
		 */
		private int count;

		EventRefreshTask(Context context, EventDetailsActivity activity) {
			this.context = context.getApplicationContext();
			this.activity = activity;
		}

		@Override
		protected List<User> doInBackground(Request... params) {
			int eventId = params[0].getIntParam("event_id");
			Cursor cursor = ImDatabaseHelper.getInstance(context).getReadableDb().getDatabase().rawQuery(
					"SELECT COUNT(*) FROM wowo_event_rel WHERE event_id = ?", new String[] { String.valueOf(eventId) });
			// COUNT(*) always returns one row, which is 0 when no one is linked.
			count = cursor.moveToNext() ? cursor.getInt(0) : 0;
			cursor.close();
			// The same first page of ten that onStart reads.
			return EventMemberActivity.queryMembers(context, eventId, 0, 10);
		}

		@Override
		protected void onPostExecute(List<User> result) {
			// Runs on the main thread, and only if the task was not cancelled.
			activity.participants = result;
			activity.participantsSize = count;
			activity.pullScrollView.onRefreshComplete();
			activity.bindEventData();
		}
	}

	/**
	 * Fetches the event again through the group event lists it is stored under (the only event
	 * endpoint), then shows it.
	 */
	private static class EventInfoTask extends AsyncTask<Request, Void, Boolean> {
		private final Context context;
		private final EventDetailsActivity activity;

		EventInfoTask(Context context, EventDetailsActivity activity) {
			this.context = context.getApplicationContext();
			this.activity = activity;
		}

		@Override
		protected Boolean doInBackground(Request... params) {
			// The sync result is ignored; the screen is redrawn from the store either way.
			return EventNotificationDetailsActivity.syncEventGroups(context, params[0].getIntParam("eventId"));
		}

		@Override
		protected void onPostExecute(Boolean synced) {
			// Ends the pull indicator whatever the sync result. Either this task or the
			// participant task may end the pull first.
			activity.pullScrollView.onRefreshComplete();
			if (!activity.isFinishing()) {
				activity.bindEventData();
			}
		}
	}

	/**
	 * The stored covers of the event's category: one is shown alone, more run as a slideshow.
	 */
	private static class CoverLoadTask extends AsyncTask<Request, Void, List<Cover>> {
		private final Context context;
		private final EventDetailsActivity activity;

		CoverLoadTask(Context context, EventDetailsActivity activity) {
			this.context = context.getApplicationContext();
			this.activity = activity;
		}

		@Override
		protected List<Cover> doInBackground(Request... params) {
			return EventNotificationCoverStoreActivity.queryCovers(context, params[0].getIntParam("category"));
		}

		@Override
		protected void onPostExecute(List<Cover> covers) {
			// An empty list leaves the cover area as it was.
			if (activity.isFinishing() || covers.isEmpty()) {
				return;
			}
			// Exactly one cover shows a still image; two or more start the slideshow.
			if (covers.size() == 1) {
				showCover(activity, covers.get(0));
			} else {
				showCovers(activity, covers);
			}
		}
	}

	private static class CoverPagerAdapter extends PagerAdapter {
		/**
		 * Holds prebuilt views. Each view is added on instantiate and removed on destroy, so it
		 * can be added again when paged back.
		 */
		private List<ImageView> covers = new ArrayList<ImageView>();

		CoverPagerAdapter(EventDetailsActivity activity) {
		}

		void setCovers(List<ImageView> covers) {
			this.covers = covers;
		}

		@Override
		public int getCount() {
			return covers.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Each page's key is its view, which instantiateItem returns.
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			ImageView view = covers.get(position);
			container.addView(view);
			return view;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}
	}

	/**
	 * Runs the cover slideshow while the screen lives: the handler turns to the current cover,
	 * then the index moves on after three seconds; a finger on the covers holds it.
	 */
	private static class CoverSlideshowTask implements Runnable {
		private final EventDetailsActivity activity;

		CoverSlideshowTask(EventDetailsActivity activity) {
			this.activity = activity;
		}

		@Override
		public void run() {
			// isDestroyed needs API level 17. The loop checks liveness once per cycle, so it can
			// outlive the screen by up to three seconds.
			while (!activity.isFinishing() && !activity.isDestroyed()) {
				if (activity.isContinue) {
					// The current index is posted first and then advanced. Each cover stays up for
					// about three seconds before the next index is posted.
					activity.handler.sendEmptyMessage(activity.what.get());
					activity.advanceCoverIndex();
				} else {
					try {
						// Polls every 100 ms while held; an interrupt here ends the thread.
						Thread.sleep(100L);
					} catch (InterruptedException e) {
						return;
					}
				}
			}
		}
	}

	private static class CoverSwitchHandler extends Handler {
		private final EventDetailsActivity activity;

		CoverSwitchHandler(EventDetailsActivity activity) {
			super(Looper.getMainLooper());
			this.activity = activity;
		}

		@Override
		public void handleMessage(Message msg) {
			activity.coverPager.setCurrentItem(msg.what);
		}
	}

	/**
	 * The dot of the shown cover is focused; the slideshow goes on from it.
	 */
	private static class CoverPageChangeListener extends ViewPager.SimpleOnPageChangeListener {
		private final EventDetailsActivity activity;

		CoverPageChangeListener(EventDetailsActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onPageSelected(int position) {
			// A swipe moves the slideshow's index, so it continues from the page the user chose.
			// With 3 covers, swiping to 2 makes the next step wrap to 0.
			activity.what.getAndSet(position);
			// The null check covers pages selected before any dots were built.
			for (int i = 0; activity.pointViews != null && i < activity.pointViews.length; i++) {
				activity.pointViews[i].setBackgroundResource(i == position ? R.drawable.meet_main_point_facus
						: R.drawable.meet_main_point_normal);
			}
		}
	}

	private static class CoverTouchListener implements OnTouchListener {
		private final EventDetailsActivity activity;

		CoverTouchListener(EventDetailsActivity activity) {
			this.activity = activity;
		}

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Down and move hold the slideshow; up, cancel and any other action resume it.
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_MOVE:
				activity.isContinue = false;
				break;
			default:
				activity.isContinue = true;
				break;
			}
			// Returns false, so the pager still receives the touch and swipes normally.
			return false;
		}
	}

	/**
	 * Pulling the page down reads the participants and fetches the event again.
	 */
	private static class ScrollRefreshListener implements PullToRefreshBase.OnRefreshListener2<ScrollView> {
		private final EventDetailsActivity activity;

		ScrollRefreshListener(EventDetailsActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onPullDownToRefresh(PullToRefreshBase<ScrollView> refreshView) {
			// Starts both reloads. Each one ends the pull indicator when it posts.
			loadParticipants(activity, true);
			activity.requestEventInfo();
		}

		@Override
		public void onPullUpToRefresh(PullToRefreshBase<ScrollView> refreshView) {
		}
	}

	/**
	 * The first participants: avatar and nickname.
	 */
	private static class ParticipantAdapter extends BaseAdapter {
		private final EventDetailsActivity activity;
		private List participants = new ArrayList();

		ParticipantAdapter(Context context, EventDetailsActivity activity) {
			this.activity = activity;
		}

		void setParticipants(List participants) {
			this.participants = participants;
		}

		@Override
		public int getCount() {
			return participants.size();
		}

		@Override
		public Object getItem(int position) {
			return participants.get(position);
		}

		@Override
		public long getItemId(int position) {
			// A row's id is the participant's uid.
			return ((User) participants.get(position)).getUid();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled row gets its avatar and nickname filled again from its new position.
			if (convertView == null) {
				convertView = LayoutInflater.from(activity).inflate(R.layout.meet_chat_layout_group_member_item, parent, false);
			}
			User user = (User) participants.get(position);
			ImageLoader.displayAvatar(activity, user.getAvatarUrl(activity.application),
					(ImageView) convertView.findViewById(R.id.ab_friend_background));
			((TextView) convertView.findViewById(R.id.wowo_nickname)).setText(user.getNickname());
			return convertView;
		}
	}

	/**
	 * A participant opens the event's whole member list.
	 */
	private static class ParticipantItemClickListener implements OnItemClickListener {
		private final EventDetailsActivity activity;

		ParticipantItemClickListener(EventDetailsActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Every participant opens the same full list; the tapped position is not used.
			activity.startActivity(new Intent(activity, EventMemberActivity.class)
					.putExtra("com.lorvofen.wemeet.extra.event_id", activity.eventId));
		}
	}

	private static class CancelClickListener implements OnClickListener {
		private final EventDetailsActivity activity;

		CancelClickListener(EventDetailsActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			// Opens the reason dialog for the event last read by bindEventData.
			activity.showCancelDialog(activity.event);
		}
	}

	private static class CancelDismissListener implements OnClickListener {
		private final EventDetailsActivity activity;

		CancelDismissListener(EventDetailsActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			activity.cancelDialog.dismiss();
		}
	}

	/**
	 * Signing up, leaving, finishing and cancelling an event go to the server, and the app's API
	 * (EventApi) has no call for them (see the README, "Without an endpoint"): these buttons only
	 * close what they opened, and the tasks below are never started.
	 */
	private static class SignUpClickListener implements OnClickListener {
		SignUpClickListener(EventDetailsActivity activity) {
		}

		@Override
		public void onClick(View v) {
		}
	}

	private static class CancelsignUpClickListener extends SignUpClickListener {
		CancelsignUpClickListener(EventDetailsActivity activity) {
			super(activity);
		}
	}

	private static class FinishClickListener extends SignUpClickListener {
		FinishClickListener(EventDetailsActivity activity) {
			super(activity);
		}
	}

	private static class CancelConfirmListener extends CancelDismissListener {
		CancelConfirmListener(EventDetailsActivity activity, EditText reason, Event event) {
			super(activity);
		}
	}

	private static class EventActionTask extends AsyncTask<Request, Void, Void> {
		@Override
		protected Void doInBackground(Request... params) {
			return null;
		}
	}

	private static class EventFinishTask extends EventActionTask {
	}

	private static class EventCancelTask extends EventActionTask {
	}
}
