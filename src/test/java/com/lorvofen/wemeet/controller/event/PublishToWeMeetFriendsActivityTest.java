/*
 * Checks the friends invite screen. It must list friends under letter headings and record the one
 * clicked, and it must show families chosen through the family picker in its grid. The test syncs
 * one mutual friend with letter A and saves one group with me as creator. It then opens the screen
 * with an event and waits for the list. After clicking the friend, it opens the family picker and
 * feeds back the picker's result. The grid must then show that group's name.
 */
package com.lorvofen.wemeet.controller.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.lorvofen.juweimi.packet.RosterPacket;
import com.lorvofen.wemeet.R;
import com.lorvofen.wemeet.im.core.entity.account.Friend;
import com.lorvofen.wemeet.im.core.entity.account.User;
import com.lorvofen.wemeet.im.core.entity.event.Event;
import com.lorvofen.wemeet.im.core.entity.meet.Group;
import com.lorvofen.wemeet.im.core.entity.meet.Member;
import com.lorvofen.wemeet.preference.WeMeetApplication;
import com.lorvofen.wemeet.support.Users;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

/** The event invite to friends: friends listed by letter and chosen; families chosen through their picker show in the grid. */
@RunWith(RobolectricTestRunner.class)
public class PublishToWeMeetFriendsActivityTest {

	@Test
	public void friendsAndChosenFamiliesAreShown() throws Exception {
		Users.freshStores();
		WeMeetApplication app = (WeMeetApplication) RuntimeEnvironment.getApplication();
		User me = new User();
		me.setUid(51001);
		me.setLogin_status(1);
		app.login(me);
		Friend ann = new Friend();
		ann.setUid(51002);
		ann.setNickname("Ann");
		ann.setLetter("A");
		// The ordinal of RosterPacket.ItemType.both marks Ann as a mutual friend, and the letter
		// "A" gives her section heading.
		ann.setStatusType(RosterPacket.ItemType.both.ordinal());
		app.getCoreClient().getRosterStore().syncRoster(51001, Collections.singletonList(ann));
		// Gid 511 is saved with me as creator. Its id is the one returned from the picker below,
		// and its name is what the grid must show.
		Group home = new Group();
		home.setGid(511);
		home.setName("Home");
		home.setStatus(1);
		Member member = new Member(me);
		member.setRole(Member.Role.MEMBER_ROLE_CREATOR);
		home.setMembers(Collections.singletonList(member));
		app.getCoreClient().getGroupDao().saveGroupWithMembers(home);
		Event picnic = new Event();
		picnic.setTitle("Picnic");

		PublishToWeMeetFriendsActivity screen = Robolectric.buildActivity(PublishToWeMeetFriendsActivity.class,
				new Intent().putExtra("com.lorvofen.wemeet.extra.event", picnic)).setup().get();
		ListView list = (ListView) screen.findViewById(R.id.wowo_friends);
		// Friends load asynchronously; wait until the list holds three rows: the header, the
		// letter row and Ann.
		for (long end = System.currentTimeMillis() + 10000; list.getCount() < 3
				&& System.currentTimeMillis() < end; Thread.sleep(50)) {
			ShadowLooper.idleMainLooper();
		}
		// header, letter A, Ann
		assertEquals("A", ((java.util.Map) list.getItemAtPosition(1)).get("group"));
		assertEquals("Ann", ((User) list.getItemAtPosition(2)).getNickname());
		list.performItemClick(null, 2, 0);
		// Clicking Ann's row puts her uid, 51002, as a long into selectedIds.
		assertEquals(Arrays.asList(51002L), screen.selectedIds);

		screen.findViewById(R.id.meet_publish_to_family).performClick();
		ShadowActivity shadow = Shadows.shadowOf(screen);
		// The family button starts its picker for a result, so the request code can be checked.
		ShadowActivity.IntentForResult picker = shadow.getNextStartedActivityForResult();
		assertNotNull(picker);
		assertEquals(PublishToFamilyActivity.class.getName(), picker.intent.getComponent().getClassName());
		assertEquals(1, picker.requestCode);
		// Result code 1 and the "fam_group" key match what PublishToFamilyActivity returns in
		// PublishToGroupPickersTest.
		shadow.receiveResult(picker.intent, 1,
				new Intent().putIntegerArrayListExtra("fam_group", new ArrayList<Integer>(Arrays.asList(511))));
		GridView grid = (GridView) screen.findViewById(R.id.meet_select_group);
		assertEquals(1, grid.getAdapter().getCount());
		// The grid cell is built straight from the adapter, so the name can be read without laying
		// out the grid.
		View cell = grid.getAdapter().getView(0, null, grid);
		assertEquals("Home", ((TextView) cell.findViewById(R.id.juweimi_circle_friend_name)).getText().toString());
	}
}
