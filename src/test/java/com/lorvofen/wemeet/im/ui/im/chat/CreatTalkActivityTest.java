/*
 * Runs the create-talk screen end to end against the stub backend. Three accounts are set up so
 * that the logged-in one has two friends. The friend list is then polled, laid out and scanned
 * until its friend rows can be clicked, and the confirm button is pressed. The started intent must
 * target the talk chat screen, and the group id it carries is looked up in the local group store.
 * The backend runs once for the whole class.
 */
package com.lorvofen.wemeet.im.ui.im.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.lorvofen.wemeet.R;
import com.lorvofen.wemeet.im.core.entity.account.User;
import com.lorvofen.wemeet.im.core.entity.meet.Group;
import com.lorvofen.wemeet.im.core.entity.meet.Member;
import com.lorvofen.wemeet.preference.WeMeetApplication;
import com.lorvofen.wemeet.support.Users;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import stubserver.BackendServer;

/** Picking two friends and confirming creates a talk group on the server and opens its chat. */
@RunWith(RobolectricTestRunner.class)
public class CreatTalkActivityTest {

	/**
	 * Started before any test in the class runs, because the register, log-in and befriend calls
	 * in the test need it.
	 */
	@BeforeClass
	public static void startBackend() throws Exception {
		BackendServer.start();
	}

	@AfterClass
	public static void stopBackend() {
		BackendServer.stop();
	}

	@Test
	public void twoFriendsMakeATalkGroup() throws Exception {
		WeMeetApplication app = (WeMeetApplication) RuntimeEnvironment.getApplication();
		User moon = Users.register(app, "13800000542", "Moon");
		User star = Users.register(app, "13800000543", "Star");
		// Sun is logged in after the two registrations, and the group's members are read under
		// Sun's uid at the end.
		User sun = Users.logIn(app, "13800000541", "Sun");
		Users.befriend(app, sun, moon);
		Users.befriend(app, sun, star);

		// setup() takes the activity through create, start and resume, so the friend list is
		// already loading when the polling begins.
		CreatTalkActivity create = Robolectric.buildActivity(CreatTalkActivity.class).setup().get();
		ListView friends = (ListView) create.findViewById(R.id.wowo_friends_list);
		// Counts the clicked friend rows. The loop stops after the first pass that clicks any row,
		// so both friends must show up in the same pass for picked to reach 2.
		int picked = 0;
		for (long end = System.currentTimeMillis() + 10000; picked == 0 && System.currentTimeMillis() < end; Thread.sleep(50)) {
			// Runs the main-looper tasks queued so far, so anything posted to the list reaches its
			// adapter.
			ShadowLooper.idleMainLooper();
			// A ListView creates its child rows only during layout, so it is measured and laid out
			// by hand. The 4000-pixel height leaves room for every row.
			friends.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
			friends.layout(0, 0, 480, 4000);
			for (int i = 0; i < friends.getChildCount(); i++) {
				View row = friends.getChildAt(i);
				// Rows without a User tag under this id are skipped.
				if (row.getTag(R.id.phone_contact_id) instanceof User) {
					// The child index counts from the first visible row. For example, with first
					// visible position 0, child 1 is adapter position 1.
					int position = friends.getFirstVisiblePosition() + i;
					friends.performItemClick(row, position, friends.getItemIdAtPosition(position));
					picked++;
				}
			}
		}
		assertEquals(2, picked);
		create.findViewById(R.id.wowo_sure).performClick();

		Intent talk = Users.nextStarted(create);
		assertNotNull(talk);
		assertEquals(TalkChatActivity.class.getName(), talk.getComponent().getClassName());
		// The group id arrives as a serialized Long; unboxing it throws if the extra is missing.
		long gid = (Long) talk.getSerializableExtra("com.lorvofen.wemeet.extra.groupchat");
		Group group = app.getCoreClient().getGroupDao().getGroup(gid);
		assertNotNull(group);
		// the group the server made is kept with both friends as members
		assertEquals(2, app.getCoreClient().getGroupDao().getMembers(sun.getUid(), gid, Member.Role.MEMBER_ROLE_NONE, 0).size());
	}
}
