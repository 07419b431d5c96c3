/*
 * Checks that the notification cover store shows only category 2 covers, newest first, and returns
 * the cover the user previews and confirms. The test stores two category 2 covers and one category
 * 5 cover through CommonEventActivityTest.storeCover, then waits for the grid to load. It clicks
 * the second cell and confirms the preview dialog. The returned cover must be that cell's cover.
 */
package com.lorvofen.wemeet.controller.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.GridView;

import com.lorvofen.wemeet.R;
import com.lorvofen.wemeet.im.core.entity.account.User;
import com.lorvofen.wemeet.im.core.entity.event.Cover;
import com.lorvofen.wemeet.preference.WeMeetApplication;
import com.lorvofen.wemeet.support.Users;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The notification cover store: the stored notification covers (category 2), newest first; a previewed one is handed back. */
@RunWith(RobolectricTestRunner.class)
public class EventNotificationCoverStoreActivityTest {

	@Test
	public void previewedCoverIsHandedBack() throws Exception {
		Users.freshStores();
		WeMeetApplication app = (WeMeetApplication) RuntimeEnvironment.getApplication();
		User me = new User();
		me.setUid(40107);
		me.setLogin_status(1);
		app.login(me);
		// "old" is stored with 10 and "new" with 20; the test expects "new" in the first cell.
		CommonEventActivityTest.storeCover(app, "old", 2, 10);
		CommonEventActivityTest.storeCover(app, "new", 2, 20);
		// This category 5 cover has the largest last value, so it would head the grid if the
		// category filter were not applied; the count of 2 rules it out.
		CommonEventActivityTest.storeCover(app, "movie", 5, 30);

		EventNotificationCoverStoreActivity screen = Robolectric.buildActivity(EventNotificationCoverStoreActivity.class,
				new Intent()).setup().get();
		GridView grid = (GridView) screen.findViewById(R.id.wemeet_notification_coverstore_gridview);
		// The grid fills asynchronously; idle the looper for up to 10 seconds until it has a cell.
		for (long end = System.currentTimeMillis() + 10000; grid.getCount() == 0
				&& System.currentTimeMillis() < end; Thread.sleep(50)) {
			ShadowLooper.idleMainLooper();
		}
		assertEquals(2, grid.getCount());
		assertEquals("new", ((Cover) grid.getItemAtPosition(0)).getImageId());

		// Position 1 is "old", the second cell in newest-first order. The click opens the preview
		// dialog instead of returning at once.
		grid.performItemClick(null, 1, 1);
		// The confirm button lives in the preview dialog, which is the latest dialog shown.
		ShadowDialog.getLatestDialog().findViewById(R.id.setok).performClick();
		assertTrue(screen.isFinishing());
		assertEquals(Activity.RESULT_OK, Shadows.shadowOf(screen).getResultCode());
		// The cover comes back as a Serializable under "cover", so it is cast to Cover before its
		// image id is checked.
		assertEquals("old", ((Cover) Shadows.shadowOf(screen).getResultIntent().getSerializableExtra("cover")).getImageId());
	}
}
