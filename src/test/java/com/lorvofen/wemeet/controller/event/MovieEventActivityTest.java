/*
 * Checks the movie event form. The banner must show only its category's stored covers, and a
 * filled-in form must reach the group publishing screen. The test stores one category 5 cover and
 * builds the activity through a controller. It waits for the banner, fills title, times, address
 * and head count through CommonEventActivityTest helpers, and publishes by the group option. The
 * event passed on must carry the title, category 5 and the parsed head count.
 */
package com.lorvofen.wemeet.controller.event;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.EditText;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The movie event form: its category's stored covers in the banner, a checked event handed to publishing. */
@RunWith(RobolectricTestRunner.class)
public class MovieEventActivityTest {

	@Test
	public void movieCoversShownAndEventPublished() throws Exception {
		Users.freshStores();
		WeMeetApplication app = (WeMeetApplication) RuntimeEnvironment.getApplication();
		User me = new User();
		me.setUid(40104);
		me.setLogin_status(1);
		app.login(me);
		// A single category 5 cover, so the banner should end with exactly one page.
		CommonEventActivityTest.storeCover(app, "movie1", 5, 1);

		// The controller is kept so the activity can be paused, stopped and destroyed at the end
		// of the test.
		ActivityController<MovieEventActivity> controller = Robolectric.buildActivity(MovieEventActivity.class, new Intent()).setup();
		MovieEventActivity screen = controller.get();
		// The header text must be the movie string resource, which tells this form apart from the
		// others built on the same layout.
		assertEquals(screen.getString(R.string.meet_event_movie),
				((TextView) screen.findViewById(R.id.wowo_about_back)).getText().toString());
		ViewPager banner = (ViewPager) screen.findViewById(R.id.adv_pager);
		// The banner pages load asynchronously; waitForPages waits until the adapter holds one.
		CommonEventActivityTest.waitForPages(banner, 1);
		assertEquals(1, banner.getAdapter().getCount());

		((EditText) screen.findViewById(R.id.meet_event_title)).setText("Premiere");
		CommonEventActivityTest.pickTimes(screen);
		CommonEventActivityTest.chooseAddress(screen, "Hall");
		((EditText) screen.findViewById(R.id.meet_event_numbers)).setText("2");
		screen.findViewById(R.id.meet_publish_event).performClick();
		// Publishing first shows a choice dialog. Its group option leads to
		// PublishToPhoneContacts, a class this test names only by its full string.
		ShadowDialog.getLatestDialog().findViewById(R.id.event_publish_group).performClick();
		Intent published = Shadows.shadowOf(screen).getNextStartedActivity();
		assertEquals("com.lorvofen.wemeet.controller.event.PublishToPhoneContacts", published.getComponent().getClassName());
		Event event = (Event) published.getSerializableExtra("com.lorvofen.wemeet.extra.event");
		assertEquals("Premiere", event.getTitle());
		// The category comes from the form, not from the launch intent, which is empty.
		assertEquals(5, event.getCategory());
		assertEquals(2, event.getMaxPersonNum());
		// The activity is taken through the rest of its lifecycle, so it is torn down inside the
		// test.
		controller.pause().stop().destroy();
	}
}
