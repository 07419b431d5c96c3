/*
 * Builds a new event of category 5 from a form with title, description, start and end time,
 * location and member count. At creation, CoverLoadTask reads the category's stored covers, and
 * showCovers puts them in a ViewPager with a dot indicator. A background CoverSwitchRunnable then
 * sends page numbers every 3 s to MovieHandler on the main looper. The page listener and the touch
 * listener share currentPage and autoPlay with that thread, keeping rotation in step with swipes
 * and pausing it under a finger. Publishing runs collectEvent, which checks the fields in order,
 * toasts the first problem, and fills event. Only a true result opens the dialog whose two buttons
 * pass that event to a publish screen.
 */
package com.lorvofen.wemeet.controller.event;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorvofen.wemeet.R;
import com.lorvofen.wemeet.im.ui.AbstractMyActivity;
import com.lorvofen.wemeet.im.core.entity.account.User;
import com.lorvofen.wemeet.im.core.entity.event.Cover;
import com.lorvofen.wemeet.im.core.entity.event.Event;
import com.lorvofen.wemeet.im.core.entity.net.Request;
import com.lorvofen.wemeet.utils.DateUtils;
import com.lorvofen.wemeet.utils.ImageLoader;
import com.lorvofen.wemeet.utils.NumberFormatter;
import com.lorvofen.wemeet.widget.ToastUtils;
import com.lorvofen.wemeet.widget.datetimepicker.DateTimePickerDialog;
import com.lorvofen.wemeet.widget.datetimepicker.DateTimePickerFactory;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class MovieEventActivity extends AbstractMyActivity {
	private double latitude;
	private double longitude;

	TextView startTimeView;
	TextView endTimeView;
	String startTime;
	String endTime;
	private String defaultTime;

	DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

	private ViewGroup dotContainer;
	/**
	 * One dot per cover, built in showCovers. Its length is the number of pages the rotation
	 * cycles through.
	 */
	ImageView[] dots = null;
	private ImageView dotView = null;

	/**
	 * Cleared by PagerTouchListener while a finger is down. The rotation thread only sends page
	 * changes while it is true.
	 */
	boolean autoPlay = true;
	/**
	 * Atomic, because the rotation thread and the UI thread's page listener both write it.
	 */
	AtomicInteger currentPage = new AtomicInteger(0);
	ViewPager viewPager = null;
	private CoverLoadTask coverLoadTask;
	private CoverPagerAdapter pagerAdapter;

	ImageView deleteNumberButton;

	/**
	 * These three flags record the outcome of the last collectEvent call. The shown code sets them
	 * but does not read them.
	 */
	boolean personsValid;
	boolean locationValid;
	boolean titleValid;

	private TextView publishButton;
	Dialog publishDialog;
	private View dialogView;

	TextView locationView;

	private RelativeLayout locationLayout;
	private RelativeLayout titleImgLayout;
	private RelativeLayout messageLayout;
	private EditText titleEdit;
	private EditText infoEdit;
	EditText numbersEdit;

	/**
	 * Points at the most recently created screen.
	 */
	public static MovieEventActivity instance = null;
	private int category = 5;
	Event event;

	/**
	 * Bound to the main looper, so setCurrentItem runs on the UI thread even though the messages
	 * come from the rotation thread.
	 */
	final Handler handler = new MovieHandler(this);

	/**
	 * Runs once per CoverLoadTask result. It builds one ImageView per cover, loads its URL, and
	 * adds a matching dot with the first one focused. It then starts the rotation thread and hands
	 * the views to the pager.
	 */
	private void showCovers(List covers) {
		List views = new ArrayList();
		for (Iterator iterator = covers.iterator(); iterator.hasNext();) {
			Cover cover = (Cover) iterator.next();
			ImageView view = new ImageView(this);
			String url = Event.getDisplayEventCover(application, cover);
			ImageLoader.display(url, view);
			views.add(view);
		}
		dots = new ImageView[views.size()];
		for (int i = 0; i < views.size(); i++) {
			dotView = new ImageView(this);
			dotView.setLayoutParams(new LinearLayout.LayoutParams(20, 20));
			dotView.setPadding(5, 5, 5, 5);
			dots[i] = dotView;
			// These wrap_content params with a 10 px left margin are the ones applied to each dot
			// below.
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			layoutParams.leftMargin = 10;
			if (i == 0) {
				dots[i].setBackgroundResource(R.drawable.meet_main_point_facus);
			} else {
				dots[i].setBackgroundResource(R.drawable.meet_main_point_normal);
			}
			dots[i].setLayoutParams(layoutParams);
			dotContainer.addView(dots[i]);
		}

		// The thread keeps running until the activity is finishing or destroyed. Cancelling
		// coverLoadTask does not stop it.
		new Thread(new CoverSwitchRunnable(this)).start();
		pagerAdapter.setViews(views);
		pagerAdapter.notifyDataSetChanged();

	}

	private void initPager() {
		pagerAdapter = new CoverPagerAdapter(this);
		viewPager.setAdapter(pagerAdapter);
		viewPager.setOnPageChangeListener(new PagerPageListener(this));
		viewPager.setOnTouchListener(new PagerTouchListener(this));

		if (coverLoadTask != null) {
			coverLoadTask.cancel(true);
		}
		coverLoadTask = new CoverLoadTask(this, this);
		coverLoadTask.execute(new Request().addParam("category",
				category));

	}

	/**
	 * Checks in this order: title, then start time, end time, location and member count. Each
	 * failure shows one toast and leaves ready false. event is recreated on every call, so a
	 * rejected attempt leaves no partial data behind.
	 */
	final boolean collectEvent() {
		boolean ready = false;

		event = new Event();
		event.setCategory(category);
		if ((titleEdit.getText().toString().trim() == null || titleEdit
				.getText().toString().trim().length() <= 0)) {
			ToastUtils.makeText(
					MovieEventActivity.this,
					MovieEventActivity.this
							.getString(R.string.meet_event_title_empty), 0)
					.show();
			titleValid = false;
		} else {
			event.setTitle(titleEdit.getText().toString());
			titleValid = true;
			if (infoEdit.getText().toString().trim() == null
					|| infoEdit.getText().toString().trim().length() <= 0) {
				// An empty or blank description is stored as "". Otherwise the trimmed text is
				// stored and also written back to the field.
				event.setContent("");
			} else {
				event.setContent(infoEdit.getText().toString().trim());
				infoEdit.setText(infoEdit.getText().toString().trim());
			}
			if (startTime == null) {
				ToastUtils.makeText(
						MovieEventActivity.this,
						MovieEventActivity.this
								.getString(R.string.meet_event_start_time_empty),
						0).show();
			} else if (endTime == null) {
				ToastUtils.makeText(
						MovieEventActivity.this,
						MovieEventActivity.this
								.getString(R.string.meet_event_end_time_empty),
						0).show();
			} else {
				// The parsed value is divided by 1000. For example, 1,700,000,000,000 becomes
				// 1,700,000,000.
				event.setBegin_time(DateUtils.parse(startTime, "yyyy-MM-dd HH:mm") / 1000);
				event.setEnd_time(DateUtils.parse(endTime, "yyyy-MM-dd HH:mm") / 1000);
				
				// The location is checked through the shown address text only. latitude and
				// longitude are copied as they are.
				if (!locationView.getText().toString().equals("")) {
					event.setLat(String.valueOf(latitude));
					event.setLon(String.valueOf(longitude));
					event.setAddress(locationView.getText().toString());
					locationValid = true;

					// Empty input or exactly "0" fails with its own toast. A value above 300 fails
					// and clears the field, and "00" or "000" fail as zero. Anything else is
					// accepted, so "300" passes and "05" is stored as 5.
					if ((numbersEdit.getText().toString().trim() == null || numbersEdit
							.getText().toString().trim().length() <= 0) || "0".equals(numbersEdit.getText().toString())) {
						if ("0".equals(numbersEdit.getText().toString())) {
							personsValid = false;
							ToastUtils.makeText(
									MovieEventActivity.this,
									MovieEventActivity.this
											.getString(R.string.meet_event_person_zero),
									0).show();
						} else { 
						personsValid = false;
						ToastUtils.makeText(
								MovieEventActivity.this,
								MovieEventActivity.this
										.getString(R.string.meet_event_person_empty),
								0).show();
						}
					} else if (Integer.valueOf(numbersEdit.getText()
							.toString()) > 300) {
						personsValid = false;
						ToastUtils
								.makeText(MovieEventActivity.this,
										MovieEventActivity.this
												.getString(R.string.meet_event_person_max),
										0).show();
						numbersEdit.setText("");
					} else if ("00".equals(numbersEdit.getText().toString()) || "000".equals(numbersEdit.getText().toString())){
							personsValid = false;
							ToastUtils.makeText(
									MovieEventActivity.this,
									MovieEventActivity.this
											.getString(R.string.meet_event_person_zero),
									0).show();
					} else { 
						event.setMax_members(Integer.valueOf(numbersEdit
								.getText().toString()));
						personsValid = true;
						// The logged-in user becomes the creator only when every check has passed.
						User user = application.getLoginUser();
						event.setCreateUser(user);
						ready = true;
					}
				} else {
					ToastUtils
							.makeText(MovieEventActivity.this,
									MovieEventActivity.this
											.getString(R.string.meet_event_location_empty),
									0).show();
					locationValid = false;
				}
			}
		}

		return ready;
	}

	/**
	 * Called only by the rotation thread. With 3 dots the counter runs 0, 1, 2, 0, because
	 * stepping past the last index subtracts the dot count. The sleep then blocks that thread, not
	 * the UI.
	 */
	final void advancePage() {
		currentPage.incrementAndGet();// 自动增加
		if (currentPage.get() > dots.length - 1) {
			currentPage.getAndAdd(-dots.length);
		}
		try {
			Thread.sleep(3000);
		} catch (InterruptedException e) {
		}
	}

	public void bindInputListeners() {

		locationLayout.setOnClickListener(new LocationClickListener(this));

		numbersEdit.addTextChangedListener(new NumbersWatcher(this));
	}

	public void bindPublishListener() {
		publishButton.setOnClickListener(new PublishClickListener(this));
	}

	public void bindTimeListeners() {
		startTimeView.setOnClickListener(new StartTimeClickListener(this));
		endTimeView.setOnClickListener(new EndTimeClickListener(this));
	}

	/**
	 * Enter and D-pad center are consumed here, so they never reach the focused view or its click
	 * handling.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		switch (event.getKeyCode()) {
		case KeyEvent.KEYCODE_ENTER:
		case KeyEvent.KEYCODE_DPAD_CENTER:
			return true;
		}
		return super.dispatchKeyEvent(event);
	}

	@SuppressWarnings("deprecation")
	public void showStartTimePicker() {
		DateTimePickerDialog DateTimePicker = (DateTimePickerDialog) DateTimePickerFactory
				.create(R.string.meet_event_start_time, this);

		if (startTime != null) {
			DateTimePicker.setDateTime(startTime);
		} else {
			Calendar begincalendar = Calendar.getInstance();
			String month = String.valueOf(begincalendar.get(Calendar.MONTH) + 1);
			defaultTime = begincalendar.get(Calendar.YEAR)
					+ "-"
					+ month
					+ "-"
					+ begincalendar.get(Calendar.DATE)
					+ " "
					+ NumberFormatter.pad(begincalendar
							.get(Calendar.HOUR_OF_DAY) + 1)
					+ ":"
					+ NumberFormatter.pad(begincalendar.get(Calendar.MINUTE));
			DateTimePicker.setDateTime(defaultTime);
		}
		// A chosen end time caps the start picker, so the start cannot be set after it.
		if (endTime != null) {
			DateTimePicker.setMaxDateTime(endTime);
		}
		DateTimePicker.show();
		// The listener is attached after show, and it writes startTime and startTimeView when a
		// time is set.
		DateTimePicker.setOnDateTimeSetListener(new StartTimeSetListener(this));
	}

	@SuppressWarnings("deprecation")
	public void showEndTimePicker() {
		DateTimePickerDialog DateTimePicker = (DateTimePickerDialog) DateTimePickerFactory
				.create(R.string.meet_event_end_time, this);
		// Opens at the end time if one is set, otherwise at the start time. A chosen start also
		// becomes the minimum below.
		if (endTime != null) {
			DateTimePicker.setDateTime(endTime);
		} else {
			DateTimePicker.setDateTime(startTime);
		}
		if (startTime != null) {
			DateTimePicker.setMinDateTime(startTime);
		}
		DateTimePicker.show();
		DateTimePicker.setOnDateTimeSetListener(new EndTimeSetListener(this));
	}

	/**
	 * The dialog is shown first and its window content replaced afterwards. Its width is then set
	 * to the full display width.
	 */
	public void showPublishDialog() {

		publishDialog = new AlertDialog.Builder(this).create();
		publishDialog.show();
		dialogView = View.inflate(getApplicationContext(),
				R.layout.layout_publish_dialog, null);
		publishDialog.getWindow().setContentView(dialogView);

		WindowManager windowManager = getWindowManager();
		Display display = windowManager.getDefaultDisplay();
		WindowManager.LayoutParams lp = publishDialog.getWindow()
				.getAttributes();
		lp.width = display.getWidth();

		publishDialog.getWindow().setAttributes(lp);

		// The buttons are found in dialogView, so this binding must run after the inflate above.
		bindDialogButtons();
	}

	public void bindDialogButtons() {
		TextView btnFriends = (TextView) dialogView
				.findViewById(R.id.event_publish_friends);
		TextView btnGroup = (TextView) dialogView
				.findViewById(R.id.event_publish_group);
		TextView btnCancel = (TextView) dialogView
				.findViewById(R.id.iv_userinfo_cancle);

		btnFriends.setOnClickListener(new FriendsPublishListener(this));
		btnGroup.setOnClickListener(new GroupPublishListener(this));
		btnCancel.setOnClickListener(new DialogCancelListener(this));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 1 comes from LocationClickListener. The result carries only an address, so
		// latitude and longitude are reset to 0, and collectEvent will then store "0.0" for both.
		if (requestCode == 1) {
			if (resultCode == RESULT_OK && data != null) {
				String address = data.getStringExtra("address");
				if (address != null) {
					latitude = 0;
					longitude = 0;
					locationView.setText(address);
				}
			}
			return;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_event_movie);
		super.onCreate(savedInstanceState);

		instance = this;
		setTitleText(getString(R.string.meet_event_movie));

		startTimeView = (TextView) findViewById(R.id.meet_event_start_time);
		endTimeView = (TextView) findViewById(R.id.meet_event_end_time);
		publishButton = (TextView) findViewById(R.id.meet_publish_event);

		locationLayout = (RelativeLayout) findViewById(R.id.wemeet_location_rela);
		locationView = (TextView) findViewById(R.id.wemeet_location);

		titleImgLayout = (RelativeLayout) findViewById(R.id.meet_title_img);
		titleEdit = (EditText) findViewById(R.id.meet_event_title);
		messageLayout = (RelativeLayout) findViewById(R.id.wemeet_event_meesge);
		infoEdit = (EditText) findViewById(R.id.meet_event_info);
		numbersEdit = (EditText) findViewById(R.id.meet_event_numbers);

		deleteNumberButton = (ImageView) findViewById(R.id.wemeet_event_number_delete);

		viewPager = (ViewPager) findViewById(R.id.adv_pager);
		dotContainer = (ViewGroup) findViewById(R.id.viewGroup);

		// The pager is set up before the listeners, and its cover load starts immediately.
		initPager();
		bindInputListeners();
		bindTimeListeners();
		bindPublishListener();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Only the cover load is cancelled here. The rotation thread keeps running while paused.
		if (coverLoadTask != null) {
			coverLoadTask.cancel(true);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	/** Turns the cover pager to the page the rotation thread asks for. */
	static class MovieHandler extends Handler {
		private final MovieEventActivity activity;

		MovieHandler(MovieEventActivity activity) {
			super(Looper.getMainLooper());
			this.activity = activity;
		}

		@Override
		public void handleMessage(Message msg) {
			// msg.what carries the page index sent by CoverSwitchRunnable.
			activity.viewPager.setCurrentItem(msg.what);
		}
	}

	/** Rotates the covers every 3 s while the screen lives, pausing while a finger is on them. */
	static class CoverSwitchRunnable implements Runnable {
		private final MovieEventActivity activity;

		CoverSwitchRunnable(MovieEventActivity activity) {
			this.activity = activity;
		}

		@Override
		public void run() {
			while (!activity.isFinishing() && !activity.isDestroyed()) {
				if (activity.autoPlay) {
					// The counter still advances while autoPlay is off. PagerPageListener then
					// resets it to whichever page the user leaves shown.
					activity.handler.sendEmptyMessage(activity.currentPage.get());
				}
				activity.advancePage();
			}
		}
	}

	/** The cover pages, one ImageView each. */
	static class CoverPagerAdapter extends PagerAdapter {
		private final MovieEventActivity activity;
		private List views = new ArrayList();

		CoverPagerAdapter(MovieEventActivity activity) {
			this.activity = activity;
		}

		/**
		 * Replaces the page list. The caller must call notifyDataSetChanged afterwards, as
		 * showCovers does.
		 */
		void setViews(List views) {
			this.views = views;
		}

		@Override
		public int getCount() {
			return views.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Each page object is its own view, as instantiateItem returns it.
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			View view = (View) views.get(position);
			container.addView(view);
			return view;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}
	}

	/** The shown page becomes the rotation's position and gets the focused dot. */
	static class PagerPageListener extends ViewPager.SimpleOnPageChangeListener {
		private final MovieEventActivity activity;

		PagerPageListener(MovieEventActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onPageSelected(int position) {
			// Keeps the rotation counter on the page the user swiped to, so rotation continues
			// from there.
			activity.currentPage.set(position);
			for (int i = 0; i < activity.dots.length; i++) {
				activity.dots[i].setBackgroundResource(i == position ? R.drawable.meet_main_point_facus
						: R.drawable.meet_main_point_normal);
			}
		}
	}

	/** A finger on the covers holds the rotation until it lifts. */
	static class PagerTouchListener implements View.OnTouchListener {
		private final MovieEventActivity activity;

		PagerTouchListener(MovieEventActivity activity) {
			this.activity = activity;
		}

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Down and move pause the rotation. Any other action, such as up or cancel, resumes
			// it. Returning false leaves the swipe to the pager itself.
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_MOVE:
				activity.autoPlay = false;
				break;
			default:
				activity.autoPlay = true;
				break;
			}
			return false;
		}
	}

	/**
	 * The covers of the event category ("category"), read from the event store: the app's API has
	 * no cover list call.
	 */
	static class CoverLoadTask extends AsyncTask<Request, Void, List<Cover>> {
		private final Context context;
		private final MovieEventActivity activity;

		CoverLoadTask(Context context, MovieEventActivity activity) {
			this.context = context.getApplicationContext();
			this.activity = activity;
		}

		@Override
		protected List<Cover> doInBackground(Request... params) {
			// The covers are read through EventNotificationCoverStoreActivity.queryCovers, using
			// the category from the Request.
			return EventNotificationCoverStoreActivity.queryCovers(context, params[0].getIntParam("category"));
		}

		@Override
		protected void onPostExecute(List<Cover> covers) {
			// Skipped once the screen is finishing, so no rotation thread starts for a closing
			// screen.
			if (!activity.isFinishing()) {
				activity.showCovers(covers);
			}
		}
	}

	/** Opens the saved-location chooser with the current address; its result comes back as request 1. */
	static class LocationClickListener implements View.OnClickListener {
		private final MovieEventActivity activity;

		LocationClickListener(MovieEventActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			// The current address is passed along. Code 1 is the request code that
			// onActivityResult handles.
			activity.startActivityForResult(new Intent(activity, EventLocationChooserActivity.class)
					.putExtra("address", activity.locationView.getText().toString()), 1);
		}
	}

	/** Shows the clear button beside the member count while it holds text; the button empties it. */
	static class NumbersWatcher implements TextWatcher, View.OnClickListener {
		private final MovieEventActivity activity;

		NumbersWatcher(MovieEventActivity activity) {
			this.activity = activity;
			// The constructor binds the clear button and hides it until the field has text.
			activity.deleteNumberButton.setOnClickListener(this);
			activity.deleteNumberButton.setVisibility(View.GONE);
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			// The button is visible for any non-empty text, including invalid counts.
			activity.deleteNumberButton.setVisibility(s.length() > 0 ? View.VISIBLE : View.GONE);
		}

		@Override
		public void onClick(View v) {
			activity.numbersEdit.setText("");
		}
	}

	/** Publishing asks where to: only a fully valid event opens the choice. */
	static class PublishClickListener implements View.OnClickListener {
		private final MovieEventActivity activity;

		PublishClickListener(MovieEventActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			// collectEvent shows its own toast on failure, so a failed check simply leaves the
			// dialog closed.
			if (activity.collectEvent()) {
				activity.showPublishDialog();
			}
		}
	}

	static class StartTimeClickListener implements View.OnClickListener {
		private final MovieEventActivity activity;

		StartTimeClickListener(MovieEventActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			activity.showStartTimePicker();
		}
	}

	static class EndTimeClickListener implements View.OnClickListener {
		private final MovieEventActivity activity;

		EndTimeClickListener(MovieEventActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			activity.showEndTimePicker();
		}
	}

	static class StartTimeSetListener implements DateTimePickerDialog.OnDateTimeSetListener {
		private final MovieEventActivity activity;

		StartTimeSetListener(MovieEventActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onDateTimeSet(String dateTime) {
			// The picker's string becomes startTime, which collectEvent later parses as yyyy-MM-dd
			// HH:mm.
			activity.startTime = dateTime;
			activity.startTimeView.setText(dateTime);
		}
	}

	static class EndTimeSetListener implements DateTimePickerDialog.OnDateTimeSetListener {
		private final MovieEventActivity activity;

		EndTimeSetListener(MovieEventActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onDateTimeSet(String dateTime) {
			// The picker's string becomes endTime, which collectEvent later parses as yyyy-MM-dd
			// HH:mm.
			activity.endTime = dateTime;
			activity.endTimeView.setText(dateTime);
		}
	}

	/** Hands the checked event to the WeMeet friends publish screen. */
	static class FriendsPublishListener implements View.OnClickListener {
		private final MovieEventActivity activity;

		FriendsPublishListener(MovieEventActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			// The dialog is dismissed before the next screen opens. event holds what the last
			// successful collectEvent built.
			activity.publishDialog.dismiss();
			activity.startActivity(new Intent(activity, PublishToWeMeetFriendsActivity.class)
					.putExtra("com.lorvofen.wemeet.extra.event", activity.event));
		}
	}

	/** Hands the checked event to the phone contacts publish screen (an SMS invite). */
	static class GroupPublishListener implements View.OnClickListener {
		private final MovieEventActivity activity;

		GroupPublishListener(MovieEventActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			// The dialog is dismissed before the next screen opens. It receives the same event
			// extra as the friends screen.
			activity.publishDialog.dismiss();
			activity.startActivity(new Intent(activity, PublishToPhoneContacts.class)
					.putExtra("com.lorvofen.wemeet.extra.event", activity.event));
		}
	}

	static class DialogCancelListener implements View.OnClickListener {
		private final MovieEventActivity activity;

		DialogCancelListener(MovieEventActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			activity.publishDialog.dismiss();
		}
	}
}
