/*
 * Shows a month calendar whose day cells carry counts of stored events, lists the selected day's
 * events under it, and opens the device calendar to add an entry on a day. Each month change
 * builds a new CalendarGridAdapter from year, month, day and the static offsets, swaps its grid
 * into the ViewFlipper and drops the old one. refreshTitle then restarts loader 257 for the
 * month's counts, and selecting a day restarts loader 258 for that day's rows. handleLoadResult
 * routes each cursor: month counts go to the grid adapter, day rows go to EventListAdapter. The
 * adapter field has to be replaced before refreshTitle or showSelectedDate read it.
 */
package com.lorvofen.wemeet.controller.event.calendar;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.content.res.Resources;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.support.v4.widget.CursorAdapter;
import android.support.v4.app.LoaderManager.LoaderCallbacks;
import android.support.v4.content.Loader;
import android.view.GestureDetector;
import android.view.GestureDetector.SimpleOnGestureListener;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.lorvofen.wemeet.AbstractCursorLoader;
import com.lorvofen.wemeet.R;
import com.lorvofen.wemeet.im.core.ImDatabaseHelper;
import com.lorvofen.wemeet.im.ui.AbstractMyFragmentActivity;
import com.lorvofen.wemeet.im.core.entity.event.EventDate;
import com.lorvofen.wemeet.utils.DateUtils;
import com.lorvofen.wemeet.utils.NumberFormatter;
import com.lorvofen.wemeet.widget.CalendarListView;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class CalendarEventActivity extends AbstractMyFragmentActivity implements LoaderCallbacks{
	/**
	 * These offsets are static, so every instance shares them. pageOffset counts the months moved
	 * from year/month by flings, and all three return to 0 whenever today or a chosen month is
	 * shown.
	 */
	private static int pageOffset = 0;  
	private static int yearOffset = 0;  
	private static int dayOffset = 0;  

	/** Year, month and today's month, year, day */  
	int year = 0, month = 0;  
	private int day = 0;  
	int todayYear = 0, todayMonth = 0, todayDay = 0;  
	/**
	 * Today as "yyyy-MM-dd"; grid clicks compare selectedDate with it to choose which add control
	 * to show.
	 */
	String todayDate = "";
	
	/**
	 * A "yyyy-MM-dd" string, passed as the "date" extra to AddCalendarActivity.
	 */
	String  selectedDate = "" ;
	
	/** Top bar widgets */  
	
	private TextView currentMonthText, todayButton, backButton, todayDayText, todayWeekText;  
	/** Calendar flipper */  
	private ViewFlipper flipper;  
	DatePickerDialog datePickerDialog;
	
	/**
	 * Latest month-count cursor from loader 257, kept so it can be closed when it is replaced or
	 * when the loader resets.
	 */
	private Cursor cursor;
	/** Middle calendar adapter */  
	CalendarGridAdapter adapter;  
	GestureDetector gestureDetector;  
	private CalendarListView eventList;
	
	private View headerView, footerView;
	
	ImageView addCalendarButton;
	
	RelativeLayout addLayout;
	private EventListAdapter eventAdapter;
	
	
	private ImageView todayAddEventButton;
	
	/**
	 * Sets year, month and day to today before onCreate, because refreshCalendar builds the first
	 * grid from them.
	 */
	public CalendarEventActivity(){
		resetToToday();  
	}
	
	/**
	 * type is a year and count is a zero-based month, so month becomes count + 1. The offsets go
	 * back to 0 so the adapter shows exactly that month with day selected.
	 */
	final void showMonth(int type, int count, int day){ 
		this.year = type; this.day = day; dayOffset = 0; pageOffset = 0; yearOffset = 0; month = count + 1; 
		
		adapter = new CalendarGridAdapter(this, getResources(), pageOffset, yearOffset, year, month, this.day);  
		GridView gridView = createGridView(); 
		gridView.setAdapter(adapter);  
		// Adds the new grid after the current one, shows it with the slide animation, then removes
		// the old grid at index 0, leaving a single child.
		flipper.addView(gridView, 1);  
		flipper.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.push_left_in_fast));  
		flipper.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.push_left_out_fast));  
		flipper.showNext();  
		flipper.removeViewAt(0);  
		refreshTitle(true);
	}
	
	private void loadEvents(boolean isShow) {
		Bundle args = new Bundle();
		StringBuffer selectedStrBuffer = new StringBuffer();
		// The key is the adapter's year, "-" and its two-digit month, which is the form of the
		// start_date column that the month loader filters on.
		selectedStrBuffer.append(adapter.getShowYear()).append("-").append(adapter.getShowMonth());
		args.putString("current_date", selectedStrBuffer.toString());
		// restartLoader drops any running month query, so only the latest month's counts arrive.
		getSupportLoaderManager().restartLoader(257, args, this);
		if (isShow) {
			showSelectedDate();
		}
	}
	
	private void resetToToday(){  
		Date date = new Date();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
		todayDate = sdf.format(date);
		// Splitting todayDate gives a 1-based month, the same convention the month field uses
		// everywhere else.
		year = todayYear = Integer.parseInt(todayDate.split("-")[0]);
		month =  todayMonth = Integer.parseInt(todayDate.split("-")[1]); 
		day =  todayDay = Integer.parseInt(todayDate.split("-")[2]); 
	}  
	
	final void refreshCalendar(boolean isShowAnimation){   
		if(!isShowAnimation){
			// Without animation the old grid is cleared here, and the new one becomes the only
			// child at index 0.
			flipper.removeAllViews();
		}
		
		resetToToday();	
		
		dayOffset = 0; yearOffset = 0; pageOffset = 0;  
		adapter = new CalendarGridAdapter(this, getResources(), pageOffset, yearOffset, year, month, day);    
		GridView gridView =  createGridView();  
		gridView.setAdapter(adapter);  
		// With animation the new grid goes in at index 1, and the showNext/removeViewAt pair below
		// replaces the old grid.
		flipper.addView(gridView, isShowAnimation ? 1 : 0);  
		if (isShowAnimation) {
			flipper.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.push_left_in_fast));  
			flipper.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.push_left_out_fast));  
			flipper.showNext();  
			flipper.removeViewAt(0);  
		} 
		refreshTitle(true);  
	}   
	
	private void initAdapter() {
		eventAdapter = new EventListAdapter(this, CalendarEventActivity.this, null);
		eventList.setAdapter(eventAdapter);
	}
	
	private void bindListeners() {
		
		currentMonthText.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				
			}
		});
		
		todayButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				refreshCalendar(true);
			}
		});
		
		backButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		eventList.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
			}
			
		});
	}
	
	/* Show next month' grid view */  
	final void showNextMonth(){
		// Moves one month forward from year/month. CalendarGridAdapter's Calendar.add carries into
		// the year, so month 12 with offset 1 shows January of the next year.
		pageOffset++; 
		adapter = new CalendarGridAdapter(this, getResources(), pageOffset, yearOffset, year, month, day);  
		// Runs with the new adapter, whose nonzero offset leaves no day selected, so the title
		// shows the 1st. false skips reloading the day list.
		refreshTitle(false); 
		GridView gridView = createGridView();  
		gridView.setAdapter(adapter);  
		flipper.addView(gridView, 1);  
		flipper.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.push_left_in_fast));  
		flipper.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.push_left_out_fast));  
		flipper.showNext();  
		flipper.removeViewAt(0); 
	}   
	
	/* Show the previous month's grid view */  
	final void showPreviousMonth(){
		pageOffset--;     
		adapter = new CalendarGridAdapter(this, getResources(), pageOffset, yearOffset, year, month, day);  
		refreshTitle(false); 
		GridView gridView = createGridView(); 
		gridView.setAdapter(adapter);  
		flipper.addView(gridView, 1);  
		// The right-side animations together with showPrevious make the new grid slide in from the
		// left.
		flipper.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.push_right_in_fast));  
		flipper.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.push_right_out_fast));  
		flipper.showPrevious();  
		flipper.removeViewAt(0);  
	}  
	
	private GridView createGridView() {
		GridView gridView = new GridView(this);
		gridView.setNumColumns(7);
		gridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
		gridView.setBackgroundColor(getResources().getColor(R.color.meet_contact_color));
		gridView.setHorizontalSpacing(1);
		gridView.setVerticalSpacing(1);
		gridView.setHorizontalScrollBarEnabled(false);
		gridView.setVerticalScrollBarEnabled(false);
		gridView.setGravity(Gravity.CENTER);
		gridView.setSelector(new ColorDrawable(Color.WHITE));
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		gridView.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Hands touches to the fling detector; a fling it handles returns true.
				return gestureDetector.onTouchEvent(event);
			}
		});
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				
				String scheduleDay = ((TextView) v.findViewById(R.id.gridview_item_day)).getText().toString();
				// Blank padding cells have empty text; tapping one jumps back to today's month
				// with today selected.
				if (scheduleDay.equals("")) { 
	       	    	showMonth(todayYear, todayMonth - 1, todayDay);
				} else {
					adapter.setSelectedBackgroundResourceId(R.drawable.item_calendar_selected_date, R.drawable.item_calendar);
					String scheduleYear = adapter.getShowYear();
					String scheduleMonth = adapter.getShowMonth(); 
					// Both parts come from the adapter as two digits, so the string has
					// todayDate's "yyyy-MM-dd" shape and can equal it.
					selectedDate = scheduleYear + "-" + scheduleMonth + "-" + scheduleDay;
					if (selectedDate.equals(todayDate)) {
						showTodayAddButton();
					} else {
						showAddLayout();
					}
					adapter.setSelectedPosition(position);
					showSelectedDate();
				}
			}
		});
		gridView.setLayoutParams(params);
		return gridView;
	}
	
	/**
	 * Shows the separate add layout and hides the header's today button. The listener reads
	 * selectedDate when clicked, not when it is set up.
	 */
	private void showAddLayout() {
		addLayout.setVisibility(View.VISIBLE);
		todayAddEventButton.setVisibility(View.GONE);
		addCalendarButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(CalendarEventActivity.this, AddCalendarActivity.class);
				intent.putExtra("date", selectedDate);
				startActivityForResult(intent, 0);
			}
		});
	}
	
	private void showTodayAddButton() {
		addLayout.setVisibility(View.GONE);
		todayAddEventButton.setVisibility(View.VISIBLE);
		todayAddEventButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(CalendarEventActivity.this, AddCalendarActivity.class);
				intent.putExtra("date", selectedDate);
				startActivityForResult(intent, 0);
			}
		});
	}
	
	private void readEvents() {
		// Each row is a per-day count. An empty cursor leaves the grid's current event list
		// untouched.
		if (cursor.moveToFirst()) {
			List<EventDate> eventDates = new ArrayList<EventDate>();
			do {
				EventDate eventDate = new EventDate();
				eventDate.setEventDate(cursor.getString(cursor.getColumnIndex("start_date")));
				eventDate.setEventNum(cursor.getInt(cursor.getColumnIndex("num")));
				eventDate.setEventDay(cursor.getString(cursor.getColumnIndex("start_day")));
				eventDates.add(eventDate);
			} while (cursor.moveToNext());
			if (eventDates.size() > 0) {
				// Cells pick these up by matching start_date against "yyyy-MM" and start_day
				// against their two-digit day.
				adapter.setEventDates(eventDates);
				adapter.notifyDataSetChanged();
			}
		}
	}
	
	public void handleLoadResult(Loader loader, Cursor cr) {
		if (loader.getId() == 257) {
			if ((cr != null)){
				Cursor oldCursor = cursor;
				// If the same cursor is delivered again it is kept, not closed; a different one
				// replaces it and the old one is closed.
				if ((oldCursor != cr)) {
					cursor = cr;
					if (oldCursor != null) {
						oldCursor.close();
					}
				}
				readEvents();
			}
		} else if (loader.getId() == 258) {
			if (cr != null){
				eventAdapter.updateCursor(cr);
				// Zero rows for the day shows the add layout; otherwise the header's add button is
				// shown.
				if (cr.getCount() <= 0) {
					showAddLayout();
				} else {
					showTodayAddButton();
				}
			}
		}
	}
	
	//更新头部显示的日期
	public void refreshTitle(boolean loadChangeBgColor){
		StringBuffer selectedDateBuffer = new StringBuffer();
		selectedDateBuffer.append(adapter.getShowYear()).append("-").append(adapter.getShowMonth());
		
		String day = adapter.getSelectedDay();
		selectedDateBuffer.append("-");
		// When no day is selected, as after a swipe, the date falls back to the 1st.
		if (day.equals("")) {
			selectedDateBuffer.append("01");
		} else {
			selectedDateBuffer.append(day);
		}
		selectedDate = selectedDateBuffer.toString();
		currentMonthText.setText(selectedDateBuffer);
		loadEvents(loadChangeBgColor);
	}
	
	/**
	 * Parses both strings as "yyyy-MM" and returns true only when the first month is strictly
	 * earlier, so equal months give false. An unparsable string leaves its Date null, prints the
	 * stack trace, and the result is false.
	 */
	public boolean isMonthRangeValid(String firstMonth,String secondMonth) {
		Date d1 = null;
		Date d2 = null;
		DateFormat df = new SimpleDateFormat("yyyy-MM");
		try {
			d1 = df.parse(firstMonth);
			d2 = df.parse(secondMonth);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		if ((d1 != null && d2 != null) && (d1.getTime() < d2.getTime())
				&& (d1.getTime() < d2.getTime())) {
			// 开始日期一定要比结束日期小
			return true;
		}
		return false;
	}

	// 显示选中的日期并加载当天的日程
	public void showSelectedDate() {
        StringBuffer selectDate = new StringBuffer();
        StringBuffer selectDateD = new StringBuffer();
        selectDate.append(adapter.getShowYear()).append("-").append(adapter.getShowMonth());
		
 		// Same fallback as refreshTitle: "01" when no day is selected.
 		String day = adapter.getSelectedDay();
 		if(day.equals("")){
 			day = "01";
 		} 
        selectDateD.append(adapter.getShowYear()).append("-").append(adapter.getShowMonth()).append("-").append(day);
       
        todayDayText.setText(day);
        // The month goes on the first line; the second line is the weekday name of the selected
        // day, or of the 1st when none is selected.
        todayWeekText.setText(selectDate + "\n" + adapter.getWeekText());
        Bundle args = new Bundle();
        args.putString("current_date", selectDate.toString());
        args.putString("current_day", day);
        currentMonthText.setText(selectDateD);
        // Loader 258 gets the month and the day separately, matching the start_date and start_day
        // columns.
        getSupportLoaderManager().restartLoader(258, args, this);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {	
		super.setContentView(R.layout.activity_calendar);
		super.onCreate(savedInstanceState);
		setTitleText(getString(R.string.meet_calendar));
		currentMonthText = (TextView) findViewById(R.id.wemeet_current_month);
		todayButton = (TextView) findViewById(R.id.wemeet_today);
		backButton = (TextView) findViewById(R.id.wowo_about_back);
		
		eventList = (CalendarListView) findViewById(R.id.wemeet_events);
		
		// Inflated against eventList without attaching, so the header gets the list's layout
		// params; the flipper and the day labels live inside it.
		headerView = LayoutInflater.from(this).inflate(R.layout.layout_calendar_header, eventList, false);
		footerView = LayoutInflater.from(CalendarEventActivity.this).inflate(R.layout.layout_calendar_footer, eventList,
				false);
		eventList.addHeaderView(headerView);
		flipper = (ViewFlipper) headerView.findViewById(R.id.calendar_flipper);
		todayDayText = (TextView) headerView.findViewById(R.id.wemeet_today_day);
		todayWeekText = (TextView) headerView.findViewById(R.id.wemeet_today_week);
		
		todayAddEventButton = (ImageView) headerView.findViewById(R.id.wemeet_today_add_event);
		addCalendarButton = (ImageView) findViewById(R.id.meet_add_calendar);
		addLayout = (RelativeLayout) findViewById(R.id.meet_add_layout);
		
		// Create gesture detector
		gestureDetector = new GestureDetector(this, new MyGestureListener());
		
		// The list adapter must exist before loader 258 delivers, because handleLoadResult passes
		// the cursor to it.
		initAdapter();
		
		// Builds today's grid and the first adapter; loadEvents below reads that adapter.
		refreshCalendar(false);
		
		bindListeners();
		
		loadEvents(true);
	}
	
	// 手势动作监听器  
	class MyGestureListener extends SimpleOnGestureListener {  
		// 滑动时触发此方法。e1:第一次按下的事件。e2:方法触发时的事件。velocityX:X轴上每秒的移动速度。velocityY:Y轴上每秒移动的速度  
		@Override  
		public boolean onFling(MotionEvent e1, MotionEvent e2, final float velocityX, final float velocityY) {  
			// 向左滑动  
			if( e1.getX()- e2.getX() > 100 ){
				showNextMonth();  
			}
			// 向右滑动  
			else if( e1.getX()- e2.getX() < -100 ){
				showPreviousMonth();  
			}
			return true;  
		}  
	}

	@Override
	public Loader onCreateLoader(int id, Bundle args) {
		// 257 loads month counts from "current_date"; 258 loads one day's rows from "current_date"
		// and "current_day"; any other id gets no loader.
		if (id == 257) {
			return new MonthEventsLoader(id, args.getString("current_date"), this);  
		} else if (id == 258) {
			return new DayEventsLoader(id, args.getString("current_date"), args.getString("current_day"), this);
		} else {
			return null;
		}
	}

	@Override
	public void onLoadFinished(Loader loader, Object data) {
		handleLoadResult(loader, (Cursor) data);
	}

	@Override
	public void onLoaderReset(Loader loader) {
		if (loader.getId()== 257) {
			// Closes the held month cursor once its loader is reset.
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		} else if (loader.getId() == 258) {
			if (eventAdapter != null) {
				// Clears the list; swapCursor hands back the old cursor without closing it.
				eventAdapter.replaceCursor(null);
			}
		}
	}

	/**
	 * The day cells of one month, weeks starting on Sunday: blank cells before the 1st and after the
	 * last day, then the day numbers (two digits, as the store's start_day and the "yyyy-MM-dd"
	 * dates are written). The shown month is the given one moved by pageOffset months and
	 * yearOffset years; in the given month itself the given day starts selected.
	 */
	static class CalendarGridAdapter extends BaseAdapter {
		private final Context context;
		private final int showYear;
		private final int showMonth;
		private final int leadingBlanks;
		private final int daysInMonth;
		private final int cells;
		private int selectedPosition = -1;
		private int selectedResId = R.drawable.item_calendar_selected_date;
		private int normalResId = R.drawable.item_calendar;
		private List<EventDate> eventDates = new ArrayList<EventDate>();

		CalendarGridAdapter(Context context, Resources resources, int pageOffset, int yearOffset, int year,
				int month, int day) {
			this.context = context;
			Calendar calendar = Calendar.getInstance();
			// clear() zeroes the time fields, so only the date set next matters.
			calendar.clear();
			calendar.set(year + yearOffset, month - 1, 1);
			// Calendar carries whole months into the year, so pageOffset may be large or negative.
			calendar.add(Calendar.MONTH, pageOffset);
			showYear = calendar.get(Calendar.YEAR);
			showMonth = calendar.get(Calendar.MONTH) + 1;
			leadingBlanks = calendar.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY;
			daysInMonth = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
			// Rounds up to whole weeks. Worked case: a month whose 1st is a Wednesday has
			// DAY_OF_WEEK 4, giving 3 leading blanks; with 31 days, cells is (3 + 31 + 6) / 7 * 7
			// = 35, and day 15 sits at position 17.
			cells = (leadingBlanks + daysInMonth + 6) / 7 * 7;
			// Only the unshifted month gets an initial selection; a day outside the month leaves
			// none.
			if (pageOffset == 0 && yearOffset == 0 && day >= 1 && day <= daysInMonth) {
				selectedPosition = leadingBlanks + day - 1;
			}
		}

		String getShowYear() {
			return String.valueOf(showYear);
		}

		String getShowMonth() {
			return NumberFormatter.twoDigits(showMonth);
		}

		private String getDay(int position) {
			// Positions before leadingBlanks or past the last day give "", which grid clicks and
			// getView treat as a blank cell.
			int day = position - leadingBlanks + 1;
			return day >= 1 && day <= daysInMonth ? NumberFormatter.twoDigits(day) : "";
		}

		/** The selected day, "" when no day of this month is selected. */
		String getSelectedDay() {
			return selectedPosition < 0 ? "" : getDay(selectedPosition);
		}

		/** The weekday of the selected day (of the 1st when none is). */
		String getWeekText() {
			Calendar calendar = Calendar.getInstance();
			calendar.clear();
			// Recovers the day number from the selected position; with no selection it uses the
			// 1st.
			calendar.set(showYear, showMonth - 1, selectedPosition < 0 ? 1 : selectedPosition - leadingBlanks + 1);
			// Full weekday name in the Chinese locale.
			return new SimpleDateFormat("EEEE", Locale.CHINA).format(calendar.getTime());
		}

		void setSelectedBackgroundResourceId(int selectedResId, int normalResId) {
			this.selectedResId = selectedResId;
			this.normalResId = normalResId;
		}

		void setSelectedPosition(int position) {
			selectedPosition = position;
			notifyDataSetChanged();
		}

		void setEventDates(List<EventDate> eventDates) {
			this.eventDates = eventDates;
		}

		@Override
		public int getCount() {
			return cells;
		}

		@Override
		public Object getItem(int position) {
			return getDay(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView != null ? convertView
					: LayoutInflater.from(context).inflate(R.layout.layout_calendar_grid_item, parent, false);
			String day = getDay(position);
			((TextView) view.findViewById(R.id.gridview_item_day)).setText(day);
			String events = "";
			// If several rows match the same day, the last match wins.
			for (EventDate eventDate : eventDates) {
				if (day.length() > 0 && day.equals(eventDate.getEventDay())
						&& (getShowYear() + "-" + getShowMonth()).equals(eventDate.getEventDate())) {
					events = String.valueOf(eventDate.getEventNum());
				}
			}
			((TextView) view.findViewById(R.id.gridview_item_events)).setText(events);
			// The selected drawable is used only on a selected cell that is not blank.
			view.setBackgroundResource(position == selectedPosition && day.length() > 0 ? selectedResId : normalResId);
			return view;
		}
	}

	/**
	 * The stored events of the selected day: title and start time (the store keeps it in
	 * milliseconds), on a framework two-line row.
	 */
	static class EventListAdapter extends CursorAdapter {

		EventListAdapter(Context context, CalendarEventActivity activity, Cursor cursor) {
			// false turns off automatic requery; new rows arrive only through swapCursor.
			super(context, cursor, false);
		}

		void updateCursor(Cursor cursor) {
			swapCursor(cursor);
		}

		void replaceCursor(Cursor cursor) {
			swapCursor(cursor);
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			return LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_2, parent, false);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			((TextView) view.findViewById(android.R.id.text1)).setText(cursor.getString(cursor.getColumnIndex("title")));
			((TextView) view.findViewById(android.R.id.text2)).setText(DateUtils.format(
					cursor.getLong(cursor.getColumnIndex("start_time")), "yyyy-MM-dd HH:mm"));
		}
	}

	/** How many stored events start on each day of a month ("yyyy-MM"): start_date, start_day, num. */
	static class MonthEventsLoader extends AbstractCursorLoader {
		private final int loaderId;
		private final String month;

		MonthEventsLoader(int id, String month, Context context) {
			super(context);
			this.loaderId = id;
			this.month = month;
		}

		@Override
		public int getId() {
			return loaderId;
		}

		@Override
		protected Cursor onLoadInBackground() {
			// Yields one row per day of the month that has events, with num holding that day's
			// event count.
			Cursor cursor = ImDatabaseHelper.getInstance(context).getReadableDb().getDatabase().rawQuery(
					"SELECT start_date, start_day, COUNT(*) AS num FROM wowo_event WHERE start_date = ?"
							+ " GROUP BY start_date, start_day", new String[] { month });
			// Forces the query to run and fill the cursor here on the loader's background thread,
			// rather than on first use in the UI.
			cursor.getCount();
			return cursor;
		}
	}

	/** The stored events that start on one day, earliest first. */
	static class DayEventsLoader extends AbstractCursorLoader {
		private final int loaderId;
		private final String month;
		private final String day;

		DayEventsLoader(int id, String month, String day, Context context) {
			super(context);
			this.loaderId = id;
			this.month = month;
			this.day = day;
		}

		@Override
		public int getId() {
			return loaderId;
		}

		@Override
		protected Cursor onLoadInBackground() {
			Cursor cursor = ImDatabaseHelper.getInstance(context).getReadableDb().getDatabase().rawQuery(
					"SELECT _id, title, start_time FROM wowo_event WHERE start_date = ? AND start_day = ?"
							+ " ORDER BY start_time", new String[] { month, day });
			cursor.getCount();
			return cursor;
		}
	}

	/**
	 * Adds an entry on the chosen day ("date", yyyy-MM-dd) to the device calendar, as the event
	 * details screen does for an event: the calendar's insert screen opens at that day.
	 */
	public static class AddCalendarActivity extends Activity {

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// The chosen day's start becomes the all-day entry's begin time.
			long begin = DateUtils.parse(getIntent().getStringExtra("date"), "yyyy-MM-dd");
			Intent intent = new Intent(Intent.ACTION_INSERT).setData(CalendarContract.Events.CONTENT_URI)
					.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, begin)
					.putExtra(CalendarContract.EXTRA_EVENT_ALL_DAY, true);
			// If no app handles the insert intent, ActivityNotFoundException is reported as
			// RESULT_CANCELED; either way the activity finishes at once.
			try {
				startActivity(intent);
				setResult(RESULT_OK);
			} catch (ActivityNotFoundException e) {
				setResult(RESULT_CANCELED);
			}
			finish();
		}
	}
}
