/*
 * Builds a music event from a form and hands it to one of two publish screens. onCreate finds the
 * views and starts CategoryCoverLoadTask. That task's covers become pager pages through
 * showCovers, with one indicator dot each, and showCovers also starts a background thread that
 * loops nextAdvert and posts the current page to AdvertHandler on the main thread. advertIndex is
 * shared by that thread, the page-change listener and the handler, while the touch listener flips
 * advertEnabled to hold the rotation. The time pickers, the location chooser (request 1) and the
 * member-count field fill what validateInput reads on a publish tap, and only a valid Event opens
 * the publish dialog, whose buttons pass that Event on.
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
import android.widget.Toast;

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
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class MusicEventActivity extends AbstractMyActivity {
	public static MusicEventActivity instance = null;
	Event event;
	private CategoryCoverLoadTask coverTask;

	private CoverPagerAdapter coverAdapter;
	private ViewGroup dotsContainer;
	private RelativeLayout titleImageLayout;

	private ImageView dotView = null;
	ViewPager advertPager = null;
	/**
	 * Page the rotation posts next. It is atomic because the rotation thread and the main thread
	 * both read and change it.
	 */
	AtomicInteger advertIndex = new AtomicInteger(0);
	/**
	 * Cleared while a finger is on the pager; the rotation thread then skips posting but still
	 * advances the index.
	 */
	boolean advertEnabled = true;

	/**
	 * One indicator dot per cover. It is null until showCovers runs, and nextAdvert uses its
	 * length as the page count.
	 */
	ImageView[] dots = null;
	DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
	private EditText contentInput;
	boolean titleSet = false;

	private RelativeLayout messageLayout;
	EditText numbersInput;
	private TextView publishButton;
	private RelativeLayout locationLayout;
	TextView locationView;
	boolean locationSet = false;

	ImageView deleteButton;
	boolean numbersSet = false;
	TextView startTimeView;
	String startTime;
	TextView endTimeView;
	String endTime;
	Dialog publishDialog;
	private View dialogView;
	/**
	 * Only assigned in onActivityResult, where both become 0; validateInput sends them as strings
	 * such as "0.0".
	 */
	private double latitude, longitude;
	/**
	 * Request code that LocationClickListener also passes, as the literal 1, when it starts the
	 * chooser.
	 */
	private static final int CLAZZ_LOCATION = 1;
	private String nowTime;
	/**
	 * Category sent with the cover query and stored on the event; fixed at 6 on this screen.
	 */
	private int category = 6;
	private EditText titleInput;
	/**
	 * Bound to the main looper, so page changes posted from the rotation thread run on the UI
	 * thread.
	 */
	final Handler advertHandler = new AdvertHandler(this);

	/**
	 * Runs on the main thread from CategoryCoverLoadTask.onPostExecute. Each Cover becomes an
	 * ImageView loaded through ImageLoader, then one dot per page is added to dotsContainer. The
	 * rotation thread starts only after dots is filled, because nextAdvert reads dots.length.
	 */
	private void showCovers(List dataList) {
		List views = new ArrayList();
		String uri = null;
		for (Object item : dataList) {
			Cover cover = (Cover) item;
			ImageView top = new ImageView(this);
			uri = Event.getDisplayEventCover(application, cover);
			ImageLoader.displayImage(uri, top);
			views.add(top);
		}

		dots = new ImageView[views.size()];
		for (int i = 0; i < views.size(); i++) {
			dotView = new ImageView(this);
			dotView.setLayoutParams(new LinearLayout.LayoutParams(20, 20));
			dotView.setPadding(5, 5, 5, 5);
			dots[i] = dotView;
			// -2 is WRAP_CONTENT; these params replace the 20x20 size set above, and leftMargin 10
			// spaces the dots apart.
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					-2, -2);
			params.leftMargin = 10;
			// The first dot starts focused to match advertIndex, which starts at 0.
			if (i == 0) {
				dots[i].setBackgroundResource(R.drawable.meet_main_point_facus);
			} else {
				dots[i].setBackgroundResource(R.drawable.meet_main_point_normal);
			}
			dots[i].setLayoutParams(params);
			dotsContainer.addView(dots[i]);
		}

		new Thread(new AdvertRotateRunnable(this)).start();
		// After the list is swapped, notifyDataSetChanged makes the pager ask getCount again and
		// build the new pages.
		coverAdapter.setViews(views);
		coverAdapter.notifyDataSetChanged();
	}

	/**
	 * Attaches the adapter and listeners before the load starts, so showCovers finds an adapter to
	 * fill. Any running load is cancelled first. A cancelled AsyncTask skips onPostExecute, so
	 * only the newest result builds pages and dots.
	 */
	private void initAdvertPager() {
		advertPager = ((ViewPager) findViewById(R.id.adv_pager));
		coverAdapter = new CoverPagerAdapter(this);
		advertPager.setAdapter(coverAdapter);
		advertPager.setOnPageChangeListener(new AdvertPageChangeListener(this));
		advertPager.setOnTouchListener(new AdvertTouchListener(this));

		if (coverTask != null)
			coverTask.cancel(true);

		coverTask = new CategoryCoverLoadTask(this, this);
		// The single Request carries the category, which doInBackground reads back as params[0]
		// with getIntParam.
		coverTask.execute(new Request[] { new Request().addParam("category",
				this.category) });
	}

	/**
	 * Builds a fresh Event on each call and checks the fields in a fixed order: title, start time,
	 * end time, location, member count. The first missing or bad field shows its toast and stops
	 * the chain, and false is returned. It returns true only when all checks pass, with the
	 * creator set to the logged-in user. titleSet, locationSet and numbersSet show how far the
	 * checks got.
	 */
	final boolean validateInput() {
		boolean valid = false;
		event = new Event();
		event.setCategory(category);

		if (null == titleInput.getText().toString().trim()
				|| !(titleInput.getText().toString().trim().length() > 0)) {
			ToastUtils.makeText(this, getString(R.string.meet_event_title_empty),
					Toast.LENGTH_SHORT).show();
			titleSet = false;
		} else {
			// The title is stored untrimmed; only the emptiness check uses the trimmed text.
			event.setTitle(titleInput.getText().toString());
			titleSet = true;
			if (null == contentInput.getText().toString().trim()
					|| !(contentInput.getText().toString().trim().length() > 0)) {
				// Content is optional. Blank content becomes an empty string; otherwise the
				// trimmed text is stored and also written back to the field.
				event.setContent("");
			} else {
				event.setContent(contentInput.getText().toString().trim());
				contentInput.setText(contentInput.getText().toString().trim());
			}

			if (startTime == null) {
				ToastUtils.makeText(this,
						getString(R.string.meet_event_start_time_empty),
						Toast.LENGTH_SHORT).show();
			} else if (endTime == null) {
				ToastUtils.makeText(this,
						getString(R.string.meet_event_end_time_empty),
						Toast.LENGTH_SHORT).show();
			} else {
				// The pickers produce yyyy-MM-dd HH:mm strings. parseMillis turns them into
				// milliseconds, and dividing by 1000 stores seconds.
				event.setBegin_time(DateUtils.parseMillis(startTime, "yyyy-MM-dd HH:mm") / 1000);
				event.setEnd_time(DateUtils.parseMillis(endTime, "yyyy-MM-dd HH:mm") / 1000);
				// An empty label means the chooser has not returned an address yet.
				if (locationView.getText().toString().equals("")) {
					ToastUtils.makeText(this,
							getString(R.string.meet_event_location_empty),
							Toast.LENGTH_SHORT).show();
					locationSet = false;
				} else {
					event.setLat("" + latitude);
					event.setLon("" + longitude);
					event.setAddress(locationView.getText().toString());
					locationSet = true;
					// Empty text or exactly "0" is rejected here, each with its own toast; any
					// other text goes on to be parsed.
					if ((null == numbersInput.getText().toString().trim())
							|| !(numbersInput.getText().toString().trim()
									.length() > 0)
							|| "0".equals(numbersInput.getText().toString())) {
						if ("0".equals(numbersInput.getText().toString())) {
							numbersSet = false;
							ToastUtils.makeText(this,
									getString(R.string.meet_event_person_zero),
									Toast.LENGTH_SHORT).show();
						} else {
							numbersSet = false;
							ToastUtils
									.makeText(this,
											getString(R.string.meet_event_person_empty),
											Toast.LENGTH_SHORT).show();
						}
					} else {
						// Worked cases: "301" parses to 301, is rejected and the field is cleared.
						// "00" parses to 0, passes the max check and is caught by the text match
						// below. "25" is accepted.
						int max = Integer.valueOf(numbersInput.getText()
								.toString());
						if (max > 300) {
							numbersSet = false;
							ToastUtils
									.makeText(this,
											getString(R.string.meet_event_person_max),
											Toast.LENGTH_SHORT).show();
							numbersInput.setText("");
						} else if ("00".equals(numbersInput.getText()
								.toString())
								|| "000".equals(numbersInput.getText()
										.toString())) {
							numbersSet = false;
							ToastUtils
									.makeText(this,
											getString(R.string.meet_event_person_zero),
											Toast.LENGTH_SHORT).show();
						} else {
							event.setMax_members(Integer.valueOf(numbersInput
									.getText().toString()));
							numbersSet = true;
							User u = application.getLoginUser();
							event.setCreateUser(u);
							valid = true;
						}
					}
				}
			}
		}
		return valid;

	}

	// Advances the carousel index, wrapping around, then waits 3 seconds.
	final void nextAdvert() {
		advertIndex.incrementAndGet();
		// Wraps past the last page. With 3 dots, the index goes from 2 to 3, which is over 2, and
		// 3 - 3 gives 0.
		if (advertIndex.get() > dots.length - 1) {
			advertIndex.getAndAdd(-dots.length);
		}

		try {
			// This runs on the rotation thread, so the sleep sets the 3-second pace without
			// blocking the UI.
			Thread.sleep(3000);
		} catch (InterruptedException e) {
		}

	}

	/**
	 * NumbersTextWatcher also takes over deleteButton, so that view must be found before this
	 * runs.
	 */
	public void bindLocationAndNumberListeners() {
		locationLayout.setOnClickListener(new LocationClickListener(this));
		numbersInput.addTextChangedListener(new NumbersTextWatcher(this));

	}

	public void bindPublishListener() {
		publishButton.setOnClickListener(new PublishClickListener(this));

	}

	public void bindTimeListeners() {
		startTimeView.setOnClickListener(new StartTimeClickListener(this));
		endTimeView.setOnClickListener(new EndTimeClickListener(this));

	}

	/**
	 * Key codes 23 and 66 (KeyEvent DPAD_CENTER and ENTER) are consumed on press and release, so
	 * they never reach the focused field. Every other key goes through normal dispatch.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent keyevent) {
		boolean handled;
		switch (keyevent.getKeyCode()) {
		default:
			handled = super.dispatchKeyEvent(keyevent);
			break;
		case 23:
		case 66:
			handled = true;
			break;
		}
		return handled;
	}

	/**
	 * Reopens at the chosen start, or at a default one hour ahead, and caps the range at any
	 * chosen end so the start cannot pass it. StartTimeSetListener stores the result.
	 */
	public void showStartTimePicker() {
		DateTimePickerDialog dateTimePickerDialog = DateTimePickerFactory
				.create(R.string.meet_event_start_time, this);
		if (startTime != null) {
			dateTimePickerDialog.setCurrentTime(startTime);
		} else {
			// Default start time is the next hour
			Calendar c = Calendar.getInstance();
			// Calendar.MONTH is zero-based, hence the + 1. Hour and minute go through twoDigits,
			// so at 14:05 the time part becomes 15:05.
			nowTime = c.get(Calendar.YEAR) + "-" + (c.get(Calendar.MONTH) + 1)
					+ "-" + c.get(Calendar.DAY_OF_MONTH) + " "
					+ NumberFormatter.twoDigits(c.get(Calendar.HOUR_OF_DAY) + 1) + ":"
					+ NumberFormatter.twoDigits(c.get(Calendar.MINUTE));
			dateTimePickerDialog.setCurrentTime(nowTime);

		}
		if (endTime != null) {
			dateTimePickerDialog.setMaxTime(endTime);
		}

		dateTimePickerDialog.show();
		dateTimePickerDialog.setOnTimeSetListener(new StartTimeSetListener(this));
	}

	/**
	 * Opens at the chosen end, or else at the chosen start, and sets the earliest allowed time to
	 * the start.
	 */
	public void showEndTimePicker() {
		DateTimePickerDialog dateTimePickerDialog = DateTimePickerFactory
				.create(R.string.meet_event_end_time, this);
		if (endTime != null) {
			dateTimePickerDialog.setCurrentTime(endTime);
		} else {
			dateTimePickerDialog.setCurrentTime(startTime);
		}
		if (startTime != null) {
			dateTimePickerDialog.setMinTime(startTime);
		}

		dateTimePickerDialog.show();
		dateTimePickerDialog.setOnTimeSetListener(new EndTimeSetListener(this));
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Cancelling here means a screen left before the covers arrive does not build pages or
		// start the rotation thread.
		if (coverTask != null)
			coverTask.cancel(true);
	}

	@Override
	protected void onResume() {
		super.onResume();

	}

	public void showPublishDialog() {
		// The window content and width are set after show(); bindPublishDialog then looks its
		// buttons up in dialogView, so it has to come last.
		publishDialog = new AlertDialog.Builder(this).create();
		publishDialog.show();
		dialogView = View.inflate(this.getApplicationContext(),
				R.layout.layout_publish_dialog, null);
		publishDialog.getWindow().setContentView(dialogView);
		Display d = getWindowManager().getDefaultDisplay(); // 为获取屏幕宽、高
		WindowManager.LayoutParams p = publishDialog.getWindow().getAttributes(); // 获取对话框当前的参数值
		p.width = d.getWidth(); // 宽度设置为全屏
		publishDialog.getWindow().setAttributes(p); // 设置生效
		bindPublishDialog();

	}

	public void bindPublishDialog() {
		final TextView PublishFriendsView = (TextView) dialogView
				.findViewById(R.id.event_publish_friends);
		final TextView PublishGroupView = (TextView) dialogView
				.findViewById(R.id.event_publish_group);
		final TextView PublishCancleView = (TextView) dialogView
				.findViewById(R.id.iv_userinfo_cancle);
		PublishFriendsView
				.setOnClickListener(new PublishFriendsClickListener(this));
		PublishGroupView
				.setOnClickListener(new PublishGroupClickListener(this));
		PublishCancleView
				.setOnClickListener(new PublishCancelClickListener(this));

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {

		// Only request 1 is handled, and only with RESULT_OK and a non-null address; any other
		// result leaves the location label as it was.
		switch (requestCode) {
		case (CLAZZ_LOCATION):
			if (resultCode == RESULT_OK && intent != null) {
				String address = intent.getStringExtra("address");
				if (address != null) {
					latitude = 0;
					longitude = 0;
					locationView.setText(address);
				}
			}
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The layout is set before super.onCreate, so the base class already has it during its own
		// onCreate.
		this.setContentView(R.layout.activity_event_music);
		super.onCreate(savedInstanceState);
		instance = this;
		setTitleText(this.getString(R.string.meet_event_music));
		startTimeView = (TextView) findViewById(R.id.meet_event_start_time);
		endTimeView = (TextView) findViewById(R.id.meet_event_end_time);
		publishButton = (TextView) findViewById(R.id.meet_publish_event);
		locationLayout = (RelativeLayout) findViewById(R.id.wemeet_location_rela);
		locationView = (TextView) findViewById(R.id.wemeet_location);
		titleImageLayout = (RelativeLayout) findViewById(R.id.meet_title_img);
		titleInput = (EditText) findViewById(R.id.meet_event_title);
		messageLayout = (RelativeLayout) findViewById(R.id.wemeet_event_meesge);
		contentInput = (EditText) findViewById(R.id.meet_event_info);
		numbersInput = (EditText) findViewById(R.id.meet_event_numbers);
		deleteButton = (ImageView) findViewById(R.id.wemeet_event_number_delete);

		advertPager = ((ViewPager) findViewById(R.id.adv_pager));
		// dotsContainer is looked up before initAdvertPager starts the load, because showCovers
		// adds the dots to it.
		dotsContainer = ((ViewGroup) findViewById(R.id.viewGroup));

		initAdvertPager();
		// The binders run after the lookups because each one reads the view fields set above.
		bindLocationAndNumberListeners();
		bindTimeListeners();
		bindPublishListener();
	}

	@Override
	protected void onStart() {
		super.onStart();

	}


	/** Turns the cover pager to the page the rotation thread asks for. */
	static class AdvertHandler extends Handler {
		private final MusicEventActivity activity;

		AdvertHandler(MusicEventActivity activity) {
			super(Looper.getMainLooper());
			this.activity = activity;
		}

		@Override
		public void handleMessage(Message msg) {
			// msg.what carries the page index that the rotation thread posted.
			activity.advertPager.setCurrentItem(msg.what);
		}
	}

	/** Rotates the covers every 3 s while the screen lives, pausing while a finger is on them. */
	static class AdvertRotateRunnable implements Runnable {
		private final MusicEventActivity activity;

		AdvertRotateRunnable(MusicEventActivity activity) {
			this.activity = activity;
		}

		@Override
		public void run() {
			// Posting happens before nextAdvert, so the first page posted is the one at
			// advertIndex; a paused pass still moves the index on.
			while (!activity.isFinishing() && !activity.isDestroyed()) {
				if (activity.advertEnabled) {
					activity.advertHandler.sendEmptyMessage(activity.advertIndex.get());
				}
				activity.nextAdvert();
			}
		}
	}

	/** The cover pages, one ImageView each. */
	static class CoverPagerAdapter extends PagerAdapter {
		private final MusicEventActivity activity;
		private List views = new ArrayList();

		CoverPagerAdapter(MusicEventActivity activity) {
			this.activity = activity;
		}

		void setViews(List views) {
			this.views = views;
		}

		@Override
		public int getCount() {
			return views.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// A plain identity check is enough because instantiateItem returns the page view
			// itself as its key.
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			View view = (View) views.get(position);
			// Each position always maps to the same ImageView, which destroyItem removes before
			// the pager can add it again.
			container.addView(view);
			return view;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}
	}

	/** The shown page becomes the rotation's position and gets the focused dot. */
	static class AdvertPageChangeListener extends ViewPager.SimpleOnPageChangeListener {
		private final MusicEventActivity activity;

		AdvertPageChangeListener(MusicEventActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onPageSelected(int position) {
			// Storing the position lets the rotation carry on from a page the user swiped to.
			activity.advertIndex.set(position);
			for (int i = 0; i < activity.dots.length; i++) {
				activity.dots[i].setBackgroundResource(i == position ? R.drawable.meet_main_point_facus
						: R.drawable.meet_main_point_normal);
			}
		}
	}

	/** A finger on the covers holds the rotation until it lifts. */
	static class AdvertTouchListener implements View.OnTouchListener {
		private final MusicEventActivity activity;

		AdvertTouchListener(MusicEventActivity activity) {
			this.activity = activity;
		}

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_MOVE:
				activity.advertEnabled = false;
				break;
			// UP and CANCEL land here and let the rotation resume.
			default:
				activity.advertEnabled = true;
				break;
			}
			// Returning false leaves the event to the pager, so swiping still works while the
			// rotation is held.
			return false;
		}
	}

	/**
	 * The covers of the event category ("category"), read from the event store: the app's API has
	 * no cover list call.
	 */
	static class CategoryCoverLoadTask extends AsyncTask<Request, Void, List<Cover>> {
		private final Context context;
		private final MusicEventActivity activity;

		CategoryCoverLoadTask(Context context, MusicEventActivity activity) {
			// Only the application context is kept for the background query.
			this.context = context.getApplicationContext();
			this.activity = activity;
		}

		@Override
		protected List<Cover> doInBackground(Request... params) {
			return EventNotificationCoverStoreActivity.queryCovers(context, params[0].getIntParam("category"));
		}

		@Override
		protected void onPostExecute(List<Cover> covers) {
			// A screen that is already closing gets no pages and no rotation thread.
			if (!activity.isFinishing()) {
				activity.showCovers(covers);
			}
		}
	}

	/** Opens the saved-location chooser with the current address; its result comes back as request 1. */
	static class LocationClickListener implements View.OnClickListener {
		private final MusicEventActivity activity;

		LocationClickListener(MusicEventActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			// The current label goes along as the "address" extra, and the chooser's answer
			// replaces it in onActivityResult.
			activity.startActivityForResult(new Intent(activity, EventLocationChooserActivity.class)
					.putExtra("address", activity.locationView.getText().toString()), 1);
		}
	}

	/** Shows the clear button beside the member count while it holds text; the button empties it. */
	static class NumbersTextWatcher implements TextWatcher, View.OnClickListener {
		private final MusicEventActivity activity;

		NumbersTextWatcher(MusicEventActivity activity) {
			this.activity = activity;
			// The constructor binds the clear button and hides it to match the field's empty
			// start.
			activity.deleteButton.setOnClickListener(this);
			activity.deleteButton.setVisibility(View.GONE);
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			activity.deleteButton.setVisibility(s.length() > 0 ? View.VISIBLE : View.GONE);
		}

		@Override
		public void onClick(View v) {
			// Clearing the text fires afterTextChanged, which hides the button again.
			activity.numbersInput.setText("");
		}
	}

	/** Publishing asks where to: only a fully valid event opens the choice. */
	static class PublishClickListener implements View.OnClickListener {
		private final MusicEventActivity activity;

		PublishClickListener(MusicEventActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			if (activity.validateInput()) {
				activity.showPublishDialog();
			}
		}
	}

	static class StartTimeClickListener implements View.OnClickListener {
		private final MusicEventActivity activity;

		StartTimeClickListener(MusicEventActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			activity.showStartTimePicker();
		}
	}

	static class EndTimeClickListener implements View.OnClickListener {
		private final MusicEventActivity activity;

		EndTimeClickListener(MusicEventActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			activity.showEndTimePicker();
		}
	}

	static class StartTimeSetListener implements DateTimePickerDialog.OnDateTimeSetListener {
		private final MusicEventActivity activity;

		StartTimeSetListener(MusicEventActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onDateTimeSet(String dateTime) {
			// The stored string is what validateInput parses and what the pickers reopen at.
			activity.startTime = dateTime;
			activity.startTimeView.setText(dateTime);
		}
	}

	static class EndTimeSetListener implements DateTimePickerDialog.OnDateTimeSetListener {
		private final MusicEventActivity activity;

		EndTimeSetListener(MusicEventActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onDateTimeSet(String dateTime) {
			activity.endTime = dateTime;
			activity.endTimeView.setText(dateTime);
		}
	}

	/** Hands the checked event to the WeMeet friends publish screen. */
	static class PublishFriendsClickListener implements View.OnClickListener {
		private final MusicEventActivity activity;

		PublishFriendsClickListener(MusicEventActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			// The dialog is dismissed before the next screen starts.
			activity.publishDialog.dismiss();
			// activity.event is the Event built by the last validateInput that succeeded.
			activity.startActivity(new Intent(activity, PublishToWeMeetFriendsActivity.class)
					.putExtra("com.lorvofen.wemeet.extra.event", activity.event));
		}
	}

	/** Hands the checked event to the phone contacts publish screen (an SMS invite). */
	static class PublishGroupClickListener implements View.OnClickListener {
		private final MusicEventActivity activity;

		PublishGroupClickListener(MusicEventActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			activity.publishDialog.dismiss();
			activity.startActivity(new Intent(activity, PublishToPhoneContacts.class)
					.putExtra("com.lorvofen.wemeet.extra.event", activity.event));
		}
	}

	static class PublishCancelClickListener implements View.OnClickListener {
		private final MusicEventActivity activity;

		PublishCancelClickListener(MusicEventActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			// Cancelling keeps the built Event; the next publish tap validates again and replaces
			// it.
			activity.publishDialog.dismiss();
		}
	}
}
