/*
 * Logs a user in directly through app.login, without a backend, and stores one event for today
 * from 10:00 to 11:00. The first test builds the calendar screen and checks the event list,
 * today's cell in the month grid and the intent started by the add button. The second test taps a
 * day and checks the day header. Both tests find a day's cell by offsetting from the weekday of
 * the month's first day, which matches the grid only if its first column is Sunday.
 */
package com.lorvofen.wemeet.controller.event.calendar;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.lorvofen.wemeet.R;
import com.lorvofen.wemeet.im.core.entity.account.User;
import com.lorvofen.wemeet.im.core.entity.event.Event;
import com.lorvofen.wemeet.preference.WeMeetApplication;
import com.lorvofen.wemeet.support.Users;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;

/** The event calendar: today's stored event is counted on its day and listed under the month; adding goes to the device calendar. */
@RunWith(RobolectricTestRunner.class)
public class CalendarEventActivityTest {

	@Test
	public void todaysEventIsCountedAndListed() throws Exception {
		Users.freshStores();
		WeMeetApplication app = (WeMeetApplication) RuntimeEnvironment.getApplication();
		User me = new User();
		me.setUid(40109);
		me.setLogin_status(1);
		app.login(me);
		Event picnic = new Event();
		picnic.setEventId(81);
		picnic.setTitle("Picnic");
		picnic.setStatus(0);
		picnic.setCreateUser(me);
		// 10:00 to 11:00 of today, whatever the hour and the time zone the test runs in
		Calendar ten = Calendar.getInstance();
		// Hour, minute and second are set on today's date. Milliseconds are kept, and the integer
		// division by 1000 below drops them.
		ten.set(Calendar.HOUR_OF_DAY, 10);
		ten.set(Calendar.MINUTE, 0);
		ten.set(Calendar.SECOND, 0);
		// Times are stored in epoch seconds, and the end is 3600 seconds, one hour, after the
		// begin.
		picnic.setBegin_time(ten.getTimeInMillis() / 1000);
		picnic.setEnd_time(ten.getTimeInMillis() / 1000 + 3600);
		app.getCoreClient().getEventDao().replaceGroupEvents(5, Collections.singletonList(picnic));

		CalendarEventActivity screen = Robolectric.buildActivity(CalendarEventActivity.class, new Intent()).setup().get();
		ListView events = (ListView) screen.findViewById(R.id.wemeet_events);
		// Polls until the list has two rows, with the event as the second one, checked next.
		for (long end = System.currentTimeMillis() + 10000; events.getCount() < 2
				&& System.currentTimeMillis() < end; Thread.sleep(50)) {
			ShadowLooper.idleMainLooper();
		}
		assertEquals(2, events.getCount());
		// List items are Cursor rows, and column 1 holds the event title.
		assertEquals("Picnic", ((android.database.Cursor) events.getItemAtPosition(1)).getString(1));

		ViewFlipper flipper = (ViewFlipper) screen.findViewById(R.id.calendar_flipper);
		// The flipper holds only the current month's grid.
		assertEquals(1, flipper.getChildCount());
		GridView month = (GridView) flipper.getChildAt(0);
		int today = ten.get(Calendar.DAY_OF_MONTH);
		Calendar first = (Calendar) ten.clone();
		first.set(Calendar.DAY_OF_MONTH, 1);
		// For example, if the 1st is a Wednesday, DAY_OF_WEEK 4 minus SUNDAY 1 gives 3 leading
		// cells. Day 15 then lands at 3 + 15 - 1 = 17.
		int cell = first.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY + today - 1;
		android.view.View day = month.getAdapter().getView(cell, null, month);
		// Day numbers are zero-padded to two digits, so the 7th shows as "07".
		assertEquals(String.format(Locale.CHINA, "%02d", today),
				((TextView) day.findViewById(R.id.gridview_item_day)).getText().toString());
		// The cell counts the single stored event.
		assertEquals("1", ((TextView) day.findViewById(R.id.gridview_item_events)).getText().toString());

		screen.findViewById(R.id.wemeet_today_add_event).performClick();
		// The add button starts the activity for a result, so the intent is read from the
		// for-result queue.
		Intent add = Shadows.shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals(CalendarEventActivity.AddCalendarActivity.class.getName(), add.getComponent().getClassName());
		assertEquals(new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(new Date()), add.getStringExtra("date"));
	}

	@Test
	public void tappedDayIsShownInTheDayHeader() {
		Users.freshStores();
		WeMeetApplication app = (WeMeetApplication) RuntimeEnvironment.getApplication();
		User me = new User();
		me.setUid(40110);
		me.setLogin_status(1);
		app.login(me);

		CalendarEventActivity screen = Robolectric.buildActivity(CalendarEventActivity.class, new Intent()).setup().get();
		GridView month = (GridView) ((ViewFlipper) screen.findViewById(R.id.calendar_flipper)).getChildAt(0);
		Calendar first = Calendar.getInstance();
		// Picks the 1st, or the 2nd when today is the 1st, so the tapped day is never today and
		// the header has to change.
		int day = first.get(Calendar.DAY_OF_MONTH) == 1 ? 2 : 1;
		first.set(Calendar.DAY_OF_MONTH, 1);
		int cell = first.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY + day - 1;
		// The cell's freshly built view, its position and the same value as id are passed to the
		// click listener.
		month.performItemClick(month.getAdapter().getView(cell, null, month), cell, cell);
		assertEquals(String.format(Locale.CHINA, "%02d", day),
				((TextView) screen.findViewById(R.id.wemeet_today_day)).getText().toString());
	}
}
