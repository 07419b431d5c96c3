/*
 * Fills in the common event form for the party category and checks that it hands a built event to
 * the next screen. Helpers write cover rows straight into the event cover table, press OK on both
 * time dialogs, answer the address chooser with a given address, and poll the banner until it has
 * enough pages. The test stores two covers of category 3 and one of category 1, opens the form for
 * category 3, and expects two banner pages and two indicator children. It then sets the title,
 * times and address, sees a member count of 00 refused with a toast, enters 12, and picks the
 * friends option in the publish dialog, whose started intent carries the event.
 */
package com.lorvofen.wemeet.controller.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.lorvofen.wemeet.R;
import com.lorvofen.wemeet.im.core.ImDatabaseHelper;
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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * The common event form (meeting, sport, party, travel): the stored covers of its category rotate
 * in the banner, and a checked event goes to the publish screen (no endpoint creates events).
 */
@RunWith(RobolectricTestRunner.class)
public class CommonEventActivityTest {

	/**
	 * Writes a row into wowo_event_cover through the shared database helper, outside any DAO,
	 * storing the dateline exactly as given.
	 */
	static void storeCover(WeMeetApplication app, String id, int category, long dateline) {
		ContentValues values = new ContentValues();
		values.put("cover_id", id);
		values.put("cover_category", category);
		values.put("cover_dateline", dateline);
		ImDatabaseHelper.getInstance(app).getWritableDb().getDatabase().insert("wowo_event_cover", null, values);
	}

	/**
	 * Accepts each picker's default by pressing OK, and idles the main looper after each so the
	 * chosen time is applied before the next field.
	 */
	static void pickTimes(Activity screen) {
		screen.findViewById(R.id.meet_event_start_time).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		screen.findViewById(R.id.meet_event_end_time).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	static void chooseAddress(Activity screen, String address) {
		screen.findViewById(R.id.wemeet_location_rela).performClick();
		// The location row starts the chooser for a result, and the address extra of the reply
		// becomes the event address.
		Intent chooser = Shadows.shadowOf(screen).getNextStartedActivityForResult().intent;
		Shadows.shadowOf(screen).receiveResult(chooser, Activity.RESULT_OK, new Intent().putExtra("address", address));
	}

	/**
	 * Returns after ten seconds even if the count is still short, so callers must assert the count
	 * themselves afterwards.
	 */
	static void waitForPages(ViewPager pager, int pages) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 10000; pager.getAdapter().getCount() < pages
				&& System.currentTimeMillis() < end; Thread.sleep(50)) {
			ShadowLooper.idleMainLooper();
		}
	}

	@Test
	public void categoryCoversFillTheBannerAndCheckedEventIsPublished() throws Exception {
		Users.freshStores();
		WeMeetApplication app = (WeMeetApplication) RuntimeEnvironment.getApplication();
		User me = new User();
		me.setUid(40103);
		me.setLogin_status(1);
		app.login(me);
		// Two covers of category 3 and one of category 1 are stored; only the first two should
		// reach the category-3 banner.
		storeCover(app, "p1", 3, 1);
		storeCover(app, "p2", 3, 2);
		storeCover(app, "m1", 1, 3);

		// Both extras carry 3, one for the function page and one for the event category, and the
		// header then reads as a party.
		ActivityController<CommonEventActivity> controller = Robolectric.buildActivity(CommonEventActivity.class,
				new Intent().putExtra("com.lorvofen.wemeet.extra.functionPage", 3)
						.putExtra("com.lorvofen.wemeet.extra.event_category_id", 3)).setup();
		CommonEventActivity screen = controller.get();
		assertEquals(screen.getString(R.string.meet_event_party),
				((TextView) screen.findViewById(R.id.wowo_about_back)).getText().toString());
		ViewPager banner = (ViewPager) screen.findViewById(R.id.adv_pager);
		waitForPages(banner, 2);
		assertEquals(2, banner.getAdapter().getCount());
		// The viewGroup holds one indicator child per banner page.
		assertEquals(2, ((ViewGroup) screen.findViewById(R.id.viewGroup)).getChildCount());

		((EditText) screen.findViewById(R.id.meet_event_title)).setText("Dance");
		pickTimes(screen);
		chooseAddress(screen, "Hall");
		EditText members = (EditText) screen.findViewById(R.id.meet_event_numbers);
		// "00" counts as zero people, which the form rejects with the person-zero toast.
		members.setText("00");
		screen.findViewById(R.id.meet_publish_event).performClick();
		assertEquals(screen.getString(R.string.meet_event_person_zero), ShadowToast.getTextOfLatestToast());
		members.setText("12");
		screen.findViewById(R.id.meet_publish_event).performClick();
		// The publish click opens a dialog, and its friends option starts the screen that receives
		// the event.
		ShadowDialog.getLatestDialog().findViewById(R.id.event_publish_friends).performClick();
		Intent published = Shadows.shadowOf(screen).getNextStartedActivity();
		assertNotNull(published);
		Event event = (Event) published.getSerializableExtra("com.lorvofen.wemeet.extra.event");
		assertEquals("Dance", event.getTitle());
		assertEquals(3, event.getCategory());
		assertEquals("Hall", event.getAddress());
		// The 12 typed as text arrives as the event's max person number.
		assertEquals(12, event.getMaxPersonNum());
		// Takes the activity through pause, stop and destroy once all checks are done.
		controller.pause().stop().destroy();
	}
}
