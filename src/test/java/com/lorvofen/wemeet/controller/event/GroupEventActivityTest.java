/*
 * Opens the group event list for a new family group, first with nothing stored, and checks the
 * empty message. It then stores one event for this group and one for a neighbouring group id. A
 * pause and resume makes the screen read the store again. The test checks that only this group's
 * event is listed and that tapping its row starts the details screen with the event's id.
 */
package com.lorvofen.wemeet.controller.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lorvofen.wemeet.R;
import com.lorvofen.wemeet.im.core.api.GroupApi;
import com.lorvofen.wemeet.im.core.entity.account.User;
import com.lorvofen.wemeet.im.core.entity.event.Event;
import com.lorvofen.wemeet.im.core.entity.meet.Group;
import com.lorvofen.wemeet.preference.WeMeetApplication;
import com.lorvofen.wemeet.support.Users;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.Collections;

import stubserver.BackendServer;

/** The older group event list: synced from the backend's group event list, read from the event store. */
@RunWith(RobolectricTestRunner.class)
public class GroupEventActivityTest {

	@BeforeClass
	public static void startBackend() throws Exception {
		BackendServer.start();
	}

	@AfterClass
	public static void stopBackend() {
		BackendServer.stop();
	}

	/**
	 * Runs pending main-looper tasks every 50 ms until the view has the wanted visibility or 10
	 * seconds pass. It never fails by itself; the assertion after it catches a screen that never
	 * changed.
	 */
	private static void waitFor(View view, int visibility) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 10000; view.getVisibility() != visibility
				&& System.currentTimeMillis() < end; Thread.sleep(50)) {
			ShadowLooper.idleMainLooper();
		}
	}

	@Test
	public void groupEventsAreListedAndOpen() throws Exception {
		Users.freshStores();
		WeMeetApplication app = (WeMeetApplication) RuntimeEnvironment.getApplication();
		User me = Users.logIn(app, "13800000611", "Eve");
		Group family = new GroupApi(app).createFamily("Home");

		ActivityController<GroupEventActivity> controller = Robolectric.buildActivity(GroupEventActivity.class,
				new Intent().putExtra("com.lorvofen.wemeet.extra.group_id", (int) family.getGid())).setup();
		GroupEventActivity screen = controller.get();
		TextView empty = (TextView) screen.findViewById(R.id.meet_empty_data);
		// With no event stored yet, the empty view must appear and show the empty group event
		// text.
		waitFor(empty, View.VISIBLE);
		assertEquals(screen.getString(R.string.meet_empty_group_event), empty.getText().toString());

		Event picnic = new Event();
		picnic.setEventId(71);
		picnic.setTitle("Picnic");
		picnic.setStatus(0);
		picnic.setCreateUser(me);
		// replaceGroupEvents reports success as a boolean, which is asserted for this group's
		// write.
		assertTrue(app.getCoreClient().getEventDao().replaceGroupEvents(family.getGid(), Collections.singletonList(picnic)));
		Event other = new Event();
		other.setEventId(72);
		other.setTitle("Elsewhere");
		other.setStatus(0);
		other.setCreateUser(me);
		// The event stored under gid plus one must stay out of this screen, which checks that the
		// list is filtered by the group id.
		app.getCoreClient().getEventDao().replaceGroupEvents(family.getGid() + 1, Collections.singletonList(other));

		// The screen is expected to reload on resume; the empty view must then go away.
		controller.pause().resume();
		waitFor(empty, View.GONE);
		ListView list = (ListView) screen.findViewById(R.id.event_list);
		assertEquals(1, screen.events.size());
		// Header views take the first positions of a ListView, so the first data row sits at
		// getHeaderViewsCount(). For example, with one header the event is at position 1.
		int row = list.getHeaderViewsCount();
		assertEquals("Picnic", ((Event) list.getItemAtPosition(row)).getTitle());

		// A null view and id 0 still reach the item click listener with the right position.
		list.performItemClick(null, row, 0);
		Intent opened = Users.nextStarted(screen);
		assertNotNull(opened);
		assertEquals(EventNotificationDetailsActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals(71, opened.getIntExtra("com.lorvofen.wemeet.extra.event_id", 0));
	}
}
