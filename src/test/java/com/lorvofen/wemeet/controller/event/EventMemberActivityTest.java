/*
 * Checks the older event member screen, which puts the event's creator in a header and lists the
 * stored members below it. The test logs in, syncs two mutual friends into the roster, and stores
 * one event created by Ann under group 5. It then writes the event's member rows straight into the
 * relation table, opens the screen with the event id, and waits for both members to load. Clicking
 * Bob's row must open the user info screen for Bob's uid.
 */
package com.lorvofen.wemeet.controller.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.widget.ListView;
import android.widget.TextView;

import com.lorvofen.juweimi.packet.RosterPacket;
import com.lorvofen.wemeet.R;
import com.lorvofen.wemeet.base.ui.account.UserInfoActivity;
import com.lorvofen.wemeet.im.core.ImDatabaseHelper;
import com.lorvofen.wemeet.im.core.entity.account.Friend;
import com.lorvofen.wemeet.im.core.entity.account.User;
import com.lorvofen.wemeet.im.core.entity.event.Event;
import com.lorvofen.wemeet.preference.WeMeetApplication;
import com.lorvofen.wemeet.support.Users;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.Collections;

/** The older event member list: the creator on top, the members the store links to the event below. */
@RunWith(RobolectricTestRunner.class)
public class EventMemberActivityTest {

	/**
	 * Builds a roster entry whose status type is the ordinal of RosterPacket.ItemType.both, so the
	 * friend is mutual; the members shown are read back from this roster.
	 */
	private static Friend friend(long uid, String nickname) {
		Friend friend = new Friend();
		friend.setUid(uid);
		friend.setNickname(nickname);
		friend.setStatusType(RosterPacket.ItemType.both.ordinal());
		return friend;
	}

	@Test
	public void membersAreListedAndTheCreatorOpens() throws Exception {
		Users.freshStores();
		WeMeetApplication app = (WeMeetApplication) RuntimeEnvironment.getApplication();
		User me = new User();
		me.setUid(30001);
		me.setLogin_status(1);
		app.login(me);
		Friend ann = friend(30002, "Ann");
		// The roster is synced under my uid, 30001, which is the user logged in above.
		app.getCoreClient().getRosterStore().syncRoster(30001, Arrays.asList(ann, friend(30003, "Bob")));

		Event picnic = new Event();
		picnic.setEventId(81);
		picnic.setTitle("Picnic");
		picnic.setStatus(0);
		// Ann is both the creator and a member, so she shows in the header and in the list.
		picnic.setCreateUser(ann);
		// The event is stored under group 5. That number only has to be shared with nothing else
		// in this test.
		app.getCoreClient().getEventDao().replaceGroupEvents(5, Collections.singletonList(picnic));
		// Membership has no store call here, so the member rows go straight into wowo_event_rel
		// through the writable database.
		SQLiteDatabase db = ImDatabaseHelper.getInstance(app).getWritableDb().getDatabase();
		for (long uid : new long[] { 30002, 30003 }) {
			ContentValues rel = new ContentValues();
			rel.put("uid", uid);
			rel.put("event_id", 81);
			// The dateline is set to the uid so the two rows get different values, Ann's 30002
			// below Bob's 30003. The test expects Ann listed before Bob.
			rel.put("dateline", uid);
			db.insert("wowo_event_rel", null, rel);
		}

		// The event id extra is 81, the same id as the stored event and its relation rows.
		EventMemberActivity screen = Robolectric.buildActivity(EventMemberActivity.class,
				new Intent().putExtra("com.lorvofen.wemeet.extra.event_id", 81)).setup().get();
		// Members load off the main thread, so the looper is idled until the screen's members list
		// holds both users or 10 seconds pass.
		for (long end = System.currentTimeMillis() + 10000; screen.members.size() < 2
				&& System.currentTimeMillis() < end; Thread.sleep(50)) {
			ShadowLooper.idleMainLooper();
		}
		assertEquals("Ann", ((TextView) screen.findViewById(R.id.meet_event_creator_name)).getText().toString());
		ListView list = (ListView) screen.findViewById(R.id.event_list);
		// List positions count header views first, so the first member sits at the header count
		// and not at 0.
		int first = list.getHeaderViewsCount();
		assertEquals("Ann", ((User) list.getItemAtPosition(first)).getNickname());
		assertEquals("Bob", ((User) list.getItemAtPosition(first + 1)).getNickname());

		// Position first + 1 is Bob. A null view is enough because the click only passes the
		// position to the item listener.
		list.performItemClick(null, first + 1, 0);
		Intent opened = Users.nextStarted(screen);
		assertNotNull(opened);
		assertEquals(UserInfoActivity.class.getName(), opened.getComponent().getClassName());
		// Bob's uid 30003 travels in the friend_info extra as a long, so it is read with
		// getLongExtra and compared with 30003L.
		assertEquals(30003L, opened.getLongExtra("com.lorvofen.wemeet.extra.view.friend_info", 0));
	}
}
