/*
 * Runs the event screen under Robolectric against a stub backend and stores one event for a newly
 * created family group before the screen is built. The test reads the screen's private tab fields
 * by reflection and puts the tab indicators into its TabWidget before resuming it. It then polls
 * until the created-events tab fragment holds the stored event. Finally it clicks the create
 * button and the movie entry in the popup, and checks the target and category of the started
 * intent.
 */
package com.lorvofen.wemeet.controller.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TabWidget;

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

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.List;

import stubserver.BackendServer;

/** The older event screen: my events in its tabs (after the group event lists are fetched), the create popup opens a creation screen. */
@RunWith(RobolectricTestRunner.class)
public class EventActivityTest {

	/**
	 * One stub backend serves the whole class: it starts before the first test and stops after the
	 * last.
	 */
	@BeforeClass
	public static void startBackend() throws Exception {
		BackendServer.start();
	}

	@AfterClass
	public static void stopBackend() {
		BackendServer.stop();
	}

	/**
	 * Polls for up to 15 seconds, running pending main-looper tasks and scanning the activity's
	 * fragments every 50 ms, until a fragment of the given class exists and its events list holds
	 * at least count entries. When several fragments match, the last one in the manager's list
	 * wins each pass. On timeout it returns whatever it last found, which may be null or short,
	 * and the caller's assertion reports the failure. For example, with count 1 a fragment found
	 * with 0 events keeps the loop going.
	 */
	static <T extends EventListFragment> T shown(android.support.v4.app.FragmentActivity screen, Class<T> tab, int count)
			throws InterruptedException {
		T found = null;
		for (long end = System.currentTimeMillis() + 15000; (found == null || found.events.size() < count)
				&& System.currentTimeMillis() < end; Thread.sleep(50)) {
			// Idling first delivers posted results, so the scan sees the fragments and their lists
			// as they are now.
			ShadowLooper.idleMainLooper();
			for (Fragment fragment : screen.getSupportFragmentManager().getFragments()) {
				if (tab.isInstance(fragment)) {
					found = tab.cast(fragment);
				}
			}
		}
		return found;
	}

	/**
	 * Only a field declared directly on the owner's runtime class is found. An inherited field
	 * makes getDeclaredField throw NoSuchFieldException.
	 */
	private static Object field(Object owner, String name) throws Exception {
		Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}

	@Test
	public void myEventsListedAndCreatePopupOpensAScreen() throws Exception {
		Users.freshStores();
		WeMeetApplication app = (WeMeetApplication) RuntimeEnvironment.getApplication();
		User me = Users.logIn(app, "13800000621", "Eve");
		Group family = new GroupApi(app).createFamily("Home");
		Event picnic = new Event();
		picnic.setEventId(73);
		picnic.setTitle("Picnic");
		picnic.setStatus(0);
		picnic.setCreateUser(me);
		app.getCoreClient().getEventDao().replaceGroupEvents(family.getGid(), Collections.singletonList(picnic));

		// Robolectric's TabHost keeps the tab specs but does not put their indicators into the
		// screen's TabWidget, as the real one does; the test puts them there before the screen resumes.
		ActivityController<EventActivity> controller = Robolectric.buildActivity(EventActivity.class).create();
		// Only create() has run here, so the tab views exist but the screen has not started or
		// resumed.
		EventActivity screen = controller.get();
		TabWidget tabWidget = (TabWidget) field(screen, "tabWidget");
		// tabViews is read as a raw List and each entry is cast to View. An indicator already
		// under the TabWidget is left alone, so nothing is added twice.
		for (Object indicator : (List) field(screen, "tabViews")) {
			View view = (View) indicator;
			if (view.getParent() != tabWidget) {
				// A view may have only one parent, so addView would throw IllegalStateException
				// while the indicator is still attached elsewhere.
				if (view.getParent() != null) {
					((android.view.ViewGroup) view.getParent()).removeView(view);
				}
				tabWidget.addView(view);
			}
		}
		// visible() attaches the window, so the views and popup can be clicked afterwards.
		controller.start().resume().visible();
		CreateEventFragment created = shown(screen, CreateEventFragment.class, 1);
		assertEquals("Picnic", created.events.get(0).getTitle());

		screen.findViewById(R.id.meet_creat_event).performClick();
		// The movie entry lives in the popup's own content view, not in the activity's view tree.
		screen.popupWindow.getContentView().findViewById(R.id.event_movie).performClick();
		Intent opened = Users.nextStarted(screen);
		assertNotNull(opened);
		assertEquals(MovieEventActivity.class.getName(), opened.getComponent().getClassName());
		// The default of 0 makes a missing extra fail the check instead of matching 5.
		assertEquals(5, opened.getIntExtra("com.lorvofen.wemeet.extra.event_category_id", 0));
	}
}
