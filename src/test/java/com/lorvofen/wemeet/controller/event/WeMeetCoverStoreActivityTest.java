/*
 * Seeds a logged-in user, one category row and two covers in the IM database, then opens the cover
 * store screen. It checks that the last tab carries the category name and that the first
 * fragment's grid shows one of the two stored covers. Tapping that cover must finish the screen
 * with RESULT_OK and hand back the cover with image id lake in the "cover" extra. The stores are
 * reset first so rows from other tests cannot reach the tabs or the grid.
 */
package com.lorvofen.wemeet.controller.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.widget.GridView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.lorvofen.wemeet.R;
import com.lorvofen.wemeet.im.core.ImDatabaseHelper;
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
import org.robolectric.shadows.ShadowLooper;

/** The WeMeet cover album: one tab a stored cover category, its covers in a grid; a tapped cover is handed back. */
@RunWith(RobolectricTestRunner.class)
public class WeMeetCoverStoreActivityTest {

	@Test
	public void categoryCoverIsHandedBack() throws Exception {
		Users.freshStores();
		WeMeetApplication app = (WeMeetApplication) RuntimeEnvironment.getApplication();
		User me = new User();
		me.setUid(40108);
		me.setLogin_status(1);
		app.login(me);
		ContentValues category = new ContentValues();
		category.put("cate_id", 7);
		category.put("cate_name", "Scenery");
		category.put("parent_id", 0);
		// The category goes straight into the wowo_event_category table through the helper's
		// writable database, so the screen reads it as a stored category; its cate_id 7 is the
		// value also passed when the lake cover is stored.
		ImDatabaseHelper.getInstance(app).getWritableDb().getDatabase().insert("wowo_event_category", null, category);
		CommonEventActivityTest.storeCover(app, "lake", 7, 1);
		CommonEventActivityTest.storeCover(app, "other", 8, 2);

		WeMeetCoverStoreActivity screen = Robolectric.buildActivity(WeMeetCoverStoreActivity.class, new Intent()).setup().get();
		// Runs the main looper's pending tasks so anything the screen posted during setup has run
		// before its views are read.
		ShadowLooper.idleMainLooper();
		RadioGroup tabs = (RadioGroup) screen.findViewById(R.id.tabs_radio_group);
		// The stored category is expected as the last child of the tab group.
		assertEquals("Scenery", ((TextView) tabs.getChildAt(tabs.getChildCount() - 1)).getText().toString());

		GridView grid = (GridView) screen.getSupportFragmentManager().getFragments().get(0).getView();
		assertEquals(1, grid.getCount());
		// performItemClick with a null view, position 0 and id 0 drives the grid's item click
		// listener for the first cell.
		grid.performItemClick(null, 0, 0);
		assertTrue(screen.isFinishing());
		assertEquals(Activity.RESULT_OK, Shadows.shadowOf(screen).getResultCode());
		assertEquals("lake", ((Cover) Shadows.shadowOf(screen).getResultIntent().getSerializableExtra("cover")).getImageId());
	}
}
