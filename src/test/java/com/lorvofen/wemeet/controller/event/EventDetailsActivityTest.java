/*
 * Sets up the older event details screen from local data only. That data is a logged-in user, two
 * mutual friends in the roster, an event created by one of them and stored under group 9, and two
 * participant rows written straight into the event relation table. The screen is opened by event
 * id, shows the title and content at once, and offers sign-up to this viewer. The participant
 * count fills in later, so the test polls for up to ten seconds for it. It then checks the grid,
 * and checks that clicking a participant opens the member list for the same event.
 */
package com.lorvofen.wemeet.controller.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.lorvofen.juweimi.packet.RosterPacket;
import com.lorvofen.wemeet.R;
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

/** The older event details: a stored open event of someone else, its participants, sign-up offered; a participant opens the member list. */
@RunWith(RobolectricTestRunner.class)
public class EventDetailsActivityTest {

	/**
	 * Every friend built here has type both, the mutual relation.
	 */
	private static Friend friend(long uid, String nickname) {
		Friend friend = new Friend();
		friend.setUid(uid);
		friend.setNickname(nickname);
		friend.setStatusType(RosterPacket.ItemType.both.ordinal());
		return friend;
	}

	@Test
	public void storedEventShownWithParticipants() throws Exception {
		Users.freshStores();
		WeMeetApplication app = (WeMeetApplication) RuntimeEnvironment.getApplication();
		User me = new User();
		me.setUid(56001);
		me.setLogin_status(1);
		app.login(me);
		Friend ann = friend(56002, "Ann");
		app.getCoreClient().getRosterStore().syncRoster(56001, Arrays.asList(ann, friend(56003, "Bob")));
		Event match = new Event();
		match.setEventId(86);
		match.setTitle("Match");
		match.setContent("Bring shoes");
		match.setCategory(4);
		match.setStatus(0);
		match.setCreateUser(ann);
		// The event is stored as the only one of group 9; the screen below is given only its id,
		// 86.
		app.getCoreClient().getEventDao().replaceGroupEvents(9, Collections.singletonList(match));
		SQLiteDatabase db = ImDatabaseHelper.getInstance(app).getWritableDb().getDatabase();
		// Each relation row links one friend to event 86, and its dateline is simply set to the
		// uid.
		for (long uid : new long[] { 56002, 56003 }) {
			ContentValues rel = new ContentValues();
			rel.put("uid", uid);
			rel.put("event_id", 86);
			rel.put("dateline", uid);
			db.insert("wowo_event_rel", null, rel);
		}

		EventDetailsActivity screen = Robolectric.buildActivity(EventDetailsActivity.class,
				new Intent().putExtra("com.lorvofen.wemeet.extra.event_id", 86)).setup().get();
		assertEquals("Match", ((TextView) screen.findViewById(R.id.meet_event_title)).getText().toString());
		assertEquals("Bring shoes", ((TextView) screen.findViewById(R.id.meet_event_deatails_info)).getText().toString());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.meet_event_details_sign_up).getVisibility());
		TextView number = (TextView) screen.findViewById(R.id.meet_event_participant_number);
		// Polls until the label starts with " (2/", meaning two participants are counted, or until
		// ten seconds pass.
		for (long end = System.currentTimeMillis() + 10000; !number.getText().toString().startsWith(" (2/")
				&& System.currentTimeMillis() < end; Thread.sleep(50)) {
			ShadowLooper.idleMainLooper();
		}
		// Two participants are counted from the two relation rows; the figure after the slash is 0
		// for this event.
		assertEquals(" (2/0)", number.getText().toString());
		GridView participants = (GridView) screen.findViewById(R.id.meet_event_participant_gridview);
		assertEquals(2, participants.getAdapter().getCount());

		// A null view is passed to performItemClick; position 1 is the second participant, yet the
		// started intent carries the event id rather than that participant's id.
		participants.performItemClick(null, 1, 0);
		Intent opened = Users.nextStarted(screen);
		assertNotNull(opened);
		assertEquals(EventMemberActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals(86, opened.getIntExtra("com.lorvofen.wemeet.extra.event_id", 0));
	}
}
