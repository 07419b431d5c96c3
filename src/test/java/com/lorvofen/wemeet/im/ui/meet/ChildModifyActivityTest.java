/*
 * Tests ChildModifyActivity on a child that childOf creates through ChildApi and also saves
 * locally. rename opens the screen for the child's id, types a name and presses confirm, and the
 * caller then waits for the outcome. On success the screen must finish, and both the local store
 * and the backend must give "Timmy". In the refused case the child is first deleted on the
 * backend, so the screen shows the system-error toast, stays open and keeps "Tom" locally.
 */
package com.lorvofen.wemeet.im.ui.meet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.lorvofen.wemeet.R;
import com.lorvofen.wemeet.im.core.api.ChildApi;
import com.lorvofen.wemeet.im.core.api.GroupApi;
import com.lorvofen.wemeet.im.core.entity.meet.Child;
import com.lorvofen.wemeet.im.core.entity.meet.Group;
import com.lorvofen.wemeet.preference.WeMeetApplication;
import com.lorvofen.wemeet.support.Users;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import stubserver.BackendServer;

/** Renaming a family's child: kept on the backend and locally; a rename the backend refuses is not kept. */
@RunWith(RobolectricTestRunner.class)
public class ChildModifyActivityTest {

	@Before
	public void openFreshStores() {
		Users.freshStores();
	}

	@BeforeClass
	public static void startBackend() throws Exception {
		BackendServer.start();
	}

	@AfterClass
	public static void stopBackend() {
		BackendServer.stop();
	}

	@Test
	public void renamedChildKeepsTheNewName() throws Exception {
		WeMeetApplication app = (WeMeetApplication) RuntimeEnvironment.getApplication();
		Child child = childOf(app, "13800000371");
		Activity rename = rename(child, "Timmy");

		// Finishing is the success signal; the names are checked only after it.
		assertTrue(Users.awaitFinish(rename));
		assertEquals("Timmy", app.getCoreClient().getChildDao().findChild(child.getChildId()).getName());
		// Reads the child back from the backend with its id and its family's gid.
		assertEquals("Timmy", new ChildApi(app).getChild(child.getChildId(), child.getGroup().getGid()).getName());
	}

	@Test
	public void refusedRenameIsNotKept() throws Exception {
		WeMeetApplication app = (WeMeetApplication) RuntimeEnvironment.getApplication();
		Child child = childOf(app, "13800000372");
		// Deleted only on the backend, so the screen still finds the local child while the server
		// refuses the rename.
		new ChildApi(app).deleteChild(child.getGroup().getGid(), child.getChildId());
		Activity rename = rename(child, "Timmy");
		// Polls for up to 10 s until any toast appears; the latest toast is null before then.
		for (long end = System.currentTimeMillis() + 10000; ShadowToast.getTextOfLatestToast() == null && System.currentTimeMillis() < end; Thread.sleep(50)) {
			ShadowLooper.idleMainLooper();
		}

		assertEquals(rename.getString(R.string.meet_system_error), ShadowToast.getTextOfLatestToast());
		// A refused rename must leave the screen open.
		assertFalse(rename.isFinishing());
		assertEquals("Tom", app.getCoreClient().getChildDao().findChild(child.getChildId()).getName());
	}

	/** A child made in a new family on the backend and kept locally, as the child screen keeps it. */
	private static Child childOf(WeMeetApplication app, String telephone) {
		Users.logIn(app, telephone, "Gus");
		Group family = new GroupApi(app).createFamily("Nest");
		family.addCreator(app.getLoginUser());
		app.getCoreClient().getGroupDao().saveGroupWithMembers(family);
		Child child = new Child();
		child.setName("Tom");
		child.setGroup(family);
		// The returned child, carrying the backend's id, replaces the one built locally.
		child = new ChildApi(app).createChild(child);
		// The screen is opened with only the child id, so the child is also kept locally.
		app.getCoreClient().getChildDao().saveChild(child);
		return child;
	}

	private static Activity rename(Child child, String name) {
		Activity rename = Robolectric.buildActivity(ChildModifyActivity.class,
				new Intent().putExtra("com.lorvofen.wemeet.extra.child_id", child.getChildId())).setup().get();
		((EditText) rename.findViewById(R.id.meet_child_name)).setText(name);
		rename.findViewById(R.id.change_name_sure).performClick();
		return rename;
	}
}
