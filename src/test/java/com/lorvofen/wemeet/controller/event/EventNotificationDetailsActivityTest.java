package com.lorvofen.wemeet.controller.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.provider.CalendarContract;
import android.view.View;
import android.widget.TextView;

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

import java.util.Collections;

/** The older event details: a stored open event that I have not joined can be handed to the calendar. */
@RunWith(RobolectricTestRunner.class)
public class EventNotificationDetailsActivityTest {

	@Test
	public void openEventGoesToTheCalendar() {
		Users.freshStores();
		WeMeetApplication app = (WeMeetApplication) RuntimeEnvironment.getApplication();
		User me = new User();
		me.setUid(40001);
		me.setLogin_status(1);
		app.login(me);
		User creator = new User();
		creator.setUid(40002);
		Event picnic = new Event();
		picnic.setEventId(91);
		picnic.setTitle("Picnic");
		picnic.setContent("Bring bread");
		picnic.setStatus(0);
		picnic.setCreateUser(creator);
		// The event is stored under group 6, a number used nowhere else in this test.
		app.getCoreClient().getEventDao().replaceGroupEvents(6, Collections.singletonList(picnic));

		EventNotificationDetailsActivity screen = Robolectric.buildActivity(EventNotificationDetailsActivity.class,
				new Intent().putExtra("com.lorvofen.wemeet.extra.event_id", 91)).setup().get();
		assertEquals("Picnic", ((TextView) screen.findViewById(R.id.meet_notification_title)).getText().toString());
		View add = screen.findViewById(R.id.meet_event_notification_details_addcalendar);
		assertEquals(View.VISIBLE, add.getVisibility());

		add.performClick();
		// The calendar intent is a plain start, not a start for result, so it is read with
		// getNextStartedActivity.
		Intent calendar = Shadows.shadowOf(screen).getNextStartedActivity();
		assertNotNull(calendar);
		assertEquals(Intent.ACTION_INSERT, calendar.getAction());
		// ACTION_INSERT on CalendarContract.Events.CONTENT_URI is the platform's way to open a
		// prefilled new calendar event.
		assertEquals(CalendarContract.Events.CONTENT_URI, calendar.getData());
		assertEquals("Picnic", calendar.getStringExtra(CalendarContract.Events.TITLE));
	}
}
