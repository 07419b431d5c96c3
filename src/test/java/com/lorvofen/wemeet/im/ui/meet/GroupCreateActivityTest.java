/*
 * Runs the family create and rename screens under Robolectric, with one stub backend per class and
 * the local stores reset for each test. Creation goes entirely through the UI and is checked in
 * the started GroupActivity intent and the local group store. Renaming starts from a family made
 * through GroupApi and saved locally, so only the rename step goes through the screen. A third
 * test gives the rename screen an id that was never saved and expects it to be finishing right
 * after setup.
 */
package com.lorvofen.wemeet.im.ui.meet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.lorvofen.wemeet.R;
import com.lorvofen.wemeet.im.core.api.GroupApi;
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

import stubserver.BackendServer;

/** Creating and renaming a family on the backend replacement. */
@RunWith(RobolectricTestRunner.class)
public class GroupCreateActivityTest {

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
	public void createdFamilyOpensItsGroupScreen() throws Exception {
		WeMeetApplication app = (WeMeetApplication) RuntimeEnvironment.getApplication();
		// Only a logged-in user is prepared here; the family itself must come from the create
		// screen.
		Users.logIn(app, "13800000301", "Ann");

		// Group type 0 is passed in and is expected back on the stored group at the end; the other
		// tests in this package use the same value for a family.
		Activity create = Robolectric.buildActivity(GroupCreateActivity.class,
				new Intent().putExtra("com.lorvofen.wemeet.extra.group_type", 0)).setup().get();
		((EditText) create.findViewById(R.id.meet_create_group_name)).setText("Home");
		create.findViewById(R.id.meet_create_success).performClick();

		Intent opened = Users.nextStarted(create);
		assertNotNull(opened);
		assertEquals(GroupActivity.class.getName(), opened.getComponent().getClassName());
		// The group id travels as a long extra that defaults to 0 and is looked up in the local
		// store, which proves the family was saved with the typed name and type.
		Group group = app.getCoreClient().getGroupDao().getGroup(opened.getLongExtra("com.lorvofen.wemeet.extra.group_id", 0));
		assertNotNull(group);
		assertEquals("Home", group.getName());
		assertEquals(0, group.getType());
	}

	@Test
	public void renamedFamilyKeepsTheNewName() throws Exception {
		WeMeetApplication app = (WeMeetApplication) RuntimeEnvironment.getApplication();
		Users.logIn(app, "13800000302", "Ben");
		// The family is created and saved with its creator before the rename screen opens, so only
		// the rename goes through the UI.
		Group family = new GroupApi(app).createFamily("Old");
		family.addCreator(app.getLoginUser());
		app.getCoreClient().getGroupDao().saveGroupWithMembers(family);

		Activity rename = Robolectric.buildActivity(GroupModifyNameActivity.class, new Intent()
				.putExtra("com.lorvofen.wemeet.extra.group_id", family.getGid())
				.putExtra("com.lorvofen.wemeet.extra.group_type", 0)).setup().get();
		((EditText) rename.findViewById(R.id.change_group_name)).setText("New");
		rename.findViewById(R.id.change_name_sure).performClick();

		// The name is read from the store after the screen finishes, so the new name must be saved
		// locally and not only shown.
		assertTrue(Users.awaitFinish(rename));
		assertEquals("New", app.getCoreClient().getGroupDao().getGroup(family.getGid()).getName());
	}

	@Test
	public void renameOfAGroupNotInTheStoreCloses() throws Exception {
		Users.logIn((WeMeetApplication) RuntimeEnvironment.getApplication(), "13800000303", "Cal");
		// 987654L is an id that no test saves, and no group type extra is given.
		Activity rename = Robolectric.buildActivity(GroupModifyNameActivity.class, new Intent()
				.putExtra("com.lorvofen.wemeet.extra.group_id", 987654L)).setup().get();
		assertTrue(rename.isFinishing());
	}
}
