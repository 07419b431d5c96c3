/*
 * Checks that the stand-alone created-events and joined-events screens each pick the right event
 * from the shared store. Before each test, one event created by me and one created by Ann are
 * stored under group 8, and a single relation row links me to Ann's event. Each test opens one
 * screen and reads its fragment's events through EventActivityTest.shown. The created screen must
 * list only Mine, and the joined screen only Hers.
 */
package com.lorvofen.wemeet.controller.event;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.app.FragmentActivity;

import com.lorvofen.wemeet.im.core.ImDatabaseHelper;
import com.lorvofen.wemeet.im.core.entity.account.User;
import com.lorvofen.wemeet.im.core.entity.event.Event;
import com.lorvofen.wemeet.preference.WeMeetApplication;
import com.lorvofen.wemeet.support.Users;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

/** The stand-alone "my created" / "my joined" event screens read the event store. */
@RunWith(RobolectricTestRunner.class)
public class MyEventsActivityTest {

	/**
	 * Runs before each test, so both screens read the same stored data from fresh stores.
	 */
	@Before
	public void storeEvents() {
		Users.freshStores();
		WeMeetApplication app = (WeMeetApplication) RuntimeEnvironment.getApplication();
		User me = new User();
		me.setUid(53001);
		me.setLogin_status(1);
		app.login(me);
		User ann = new User();
		ann.setUid(53002);
		Event mine = new Event();
		mine.setEventId(83);
		mine.setTitle("Mine");
		mine.setCreateUser(me);
		Event hers = new Event();
		hers.setEventId(84);
		hers.setTitle("Hers");
		hers.setCreateUser(ann);
		// Both events go under group 8 in one call, so the store holds two events before either
		// screen opens.
		app.getCoreClient().getEventDao().replaceGroupEvents(8, Arrays.asList(mine, hers));
		SQLiteDatabase db = ImDatabaseHelper.getInstance(app).getWritableDb().getDatabase();
		// One relation row links me to event 84 and none links me to 83, which decides what the
		// joined screen shows.
		ContentValues rel = new ContentValues();
		rel.put("uid", 53001);
		rel.put("event_id", 84);
		db.insert("wowo_event_rel", null, rel);
	}

	@Test
	public void createdEvents() throws Exception {
		FragmentActivity screen = Robolectric.buildActivity(MyCreateEventActivity.class).setup().get();
		CreateEventFragment tab = EventActivityTest.shown(screen, CreateEventFragment.class, 1);
		// Two events are stored, but only one has me as creator.
		assertEquals(1, tab.events.size());
		assertEquals("Mine", tab.events.get(0).getTitle());
	}

	@Test
	public void joinedEvents() throws Exception {
		FragmentActivity screen = Robolectric.buildActivity(MyJoinEventActivity.class).setup().get();
		JoinEventFragment tab = EventActivityTest.shown(screen, JoinEventFragment.class, 1);
		assertEquals(1, tab.events.size());
		assertEquals("Hers", tab.events.get(0).getTitle());
	}
}
