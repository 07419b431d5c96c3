/*
 * Exercises TalkChatInfoActivity against a stub backend, with stores reopened before each test.
 * The helper talk() registers Moon, logs Sun in, creates a talk on the server and saves it locally
 * with both members; it also fills the app, sun and moon fields, so every test calls it first.
 * info() opens the info screen for a talk and waits until its member grid reaches an expected cell
 * count. Each test acts through the screen and checks both the local group store and the server's
 * view through SearchApi. It then puts back the other user's stale local copy, logs that user in
 * and polls until that user's store shows the change.
 */
package com.lorvofen.wemeet.im.ui.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.lorvofen.wemeet.R;
import com.lorvofen.wemeet.base.ui.MainActivity;
import com.lorvofen.wemeet.im.core.api.GroupApi;
import com.lorvofen.wemeet.im.core.api.SearchApi;
import com.lorvofen.wemeet.im.core.entity.account.User;
import com.lorvofen.wemeet.im.core.entity.meet.Group;
import com.lorvofen.wemeet.im.core.entity.meet.Member;
import com.lorvofen.wemeet.im.core.store.MessageDao;
import com.lorvofen.wemeet.im.ui.im.chat.AddNewTalkMemberActivity;
import com.lorvofen.wemeet.im.ui.im.chat.ModifyTalkNameActivity;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;

import stubserver.BackendServer;

/** The talk group's info screen: rename, add and remove members (creator), quit (member), each on the server; the other members' devices are told. */
@RunWith(RobolectricTestRunner.class)
public class TalkChatInfoActivityTest {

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

	/**
	 * Set inside talk(); these stay null until a test has called it.
	 */
	private WeMeetApplication app;
	private User sun;
	private User moon;

	/** Sun makes a talk with Moon, as CreatTalkActivity keeps it; Sun stays logged in. */
	private Group talk() {
		app = (WeMeetApplication) RuntimeEnvironment.getApplication();
		moon = Users.register(app, "13800001342", "Moon");
		sun = Users.logIn(app, "13800001341", "Sun");
		Users.befriend(app, sun, moon);
		Group talk = new GroupApi(app).createMchat(String.valueOf(moon.getUid()), "Trip");
		Member creator = new Member(sun);
		creator.setRole(Member.Role.MEMBER_ROLE_CREATOR);
		Member member = new Member(moon);
		member.setRole(Member.Role.MEMBER_ROLE_NONE);
		talk.setMembers(Arrays.asList(creator, member));
		app.getCoreClient().getGroupDao().saveGroupWithMembers(talk);
		return talk;
	}

	/**
	 * Builds the screen with the talk's gid in the groupchat extra, then polls every 50 ms for up
	 * to 10 s until the grid adapter has at least the given number of cells, and requires exactly
	 * that many. With the two-member talk, the creator sees 4 cells and Moon sees 3.
	 */
	private TalkChatInfoActivity info(Group talk, int cells) throws InterruptedException {
		TalkChatInfoActivity info = Robolectric.buildActivity(TalkChatInfoActivity.class,
				new Intent().putExtra("com.lorvofen.wemeet.extra.groupchat", talk.getGid())).setup().get();
		GridView grid = (GridView) info.findViewById(R.id.meet_talk_mumber_gridview);
		for (long end = System.currentTimeMillis() + 10000; grid.getAdapter().getCount() < cells && System.currentTimeMillis() < end; Thread.sleep(50)) {
			ShadowLooper.idleMainLooper();
		}
		assertEquals(cells, grid.getAdapter().getCount());
		return info;
	}

	@Test
	public void creatorRenamesTheTalk() throws Exception {
		Group talk = talk();
		TalkChatInfoActivity info = info(talk, 4);
		// Tapping the name row must start ModifyTalkNameActivity, and that Intent is then used to
		// build the rename screen.
		info.findViewById(R.id.meet_talk_name_content).performClick();
		Intent next = Users.nextStarted(info);
		assertEquals(ModifyTalkNameActivity.class.getName(), next.getComponent().getClassName());

		ModifyTalkNameActivity modify = Robolectric.buildActivity(ModifyTalkNameActivity.class, next).setup().get();
		((EditText) modify.findViewById(R.id.change_talk_name)).setText(" Picnic ");
		// The name is typed with spaces around it; afterwards both the local store and the server
		// must hold the trimmed Picnic.
		modify.findViewById(R.id.change_name_sure).performClick();
		assertTrue(Users.awaitFinish(modify));
		assertEquals("Picnic", app.getCoreClient().getGroupDao().getGroup(talk.getGid()).getName());
		assertEquals("Picnic", new SearchApi(app).getGroupInfo(talk.getGid(), 2).getName());

		// Moon's own device still has the old name until the rename notice arrives
		app.getCoreClient().getGroupDao().updateGroupName(talk.getGid(), "Trip");
		// Moon logs in and comes online, and the loop polls Moon's group record every 50 ms for up
		// to 15 s for the new name.
		app.login(moon);
		Users.online(app);
		for (long end = System.currentTimeMillis() + 15000; !"Picnic".equals(app.getCoreClient().getGroupDao().getGroup(talk.getGid()).getName())
				&& System.currentTimeMillis() < end; Thread.sleep(50)) {
			ShadowLooper.idleMainLooper();
		}
		assertEquals("Picnic", app.getCoreClient().getGroupDao().getGroup(talk.getGid()).getName());
	}

	@Test
	public void creatorAddsAFriend() throws Exception {
		// Star is registered before talk() runs, so the application is fetched here directly,
		// because the app field is only set inside talk(); Sun still ends up as the logged-in
		// user.
		User star = Users.register((WeMeetApplication) RuntimeEnvironment.getApplication(), "13800001343", "Star");
		Group talk = talk();
		Users.befriend(app, sun, star);
		TalkChatInfoActivity info = info(talk, 4);
		GridView grid = (GridView) info.findViewById(R.id.meet_talk_mumber_gridview);
		// Grid position 2 is the cell that starts AddNewTalkMemberActivity, as the next assertion
		// checks; the view passed is null and the id is 0.
		grid.performItemClick(null, 2, 0);
		Intent next = Users.nextStarted(info);
		assertEquals(AddNewTalkMemberActivity.class.getName(), next.getComponent().getClassName());

		AddNewTalkMemberActivity add = Robolectric.buildActivity(AddNewTalkMemberActivity.class, next).setup().get();
		ListView friends = (ListView) add.findViewById(R.id.wowo_friends_list);
		View row = Users.row(friends, "Star");
		assertNotNull(row);
		int position = friends.getPositionForView(row);
		// Star's friend row is selected and confirmed; once that screen finishes, Star must be a
		// member locally and the server must count 3 members.
		friends.performItemClick(row, position, friends.getItemIdAtPosition(position));
		add.findViewById(R.id.wowo_sure).performClick();
		assertTrue(Users.awaitFinish(add));
		assertTrue(app.getCoreClient().getGroupDao().isMember(star.getUid(), talk.getGid()));
		assertEquals(3, new SearchApi(app).getGroupInfo(talk.getGid(), 2).getMemberNum());

		// the added friend is told: the talk shows in Star's conversation list
		app.login(star);
		Users.online(app);
		// recentOf polls Star's conversation list, so this passes once Star's store has a recent
		// row for the talk.
		assertTrue(recentOf(star, talk));
	}

	@Test
	public void creatorRemovesAMember() throws Exception {
		Group talk = talk();
		TalkChatInfoActivity info = info(talk, 4);
		GridView grid = (GridView) info.findViewById(R.id.meet_talk_mumber_gridview);
		// Position 3 is tapped first; Moon's cell is then picked by comparing the adapter's item
		// id at 0 with Moon's uid, giving 0 or 1, and its meet_group_member_editor child is
		// clicked.
		grid.performItemClick(null, 3, 0);
		int moonCell = grid.getAdapter().getItemId(0) == moon.getUid() ? 0 : 1;
		View cell = grid.getAdapter().getView(moonCell, null, grid);
		cell.findViewById(R.id.meet_group_member_editor).performClick();
		// Waits up to 10 s for the grid to shrink from 4 to 3 cells; after that Moon is gone
		// locally and the server counts 1 member.
		for (long end = System.currentTimeMillis() + 10000; grid.getAdapter().getCount() > 3 && System.currentTimeMillis() < end; Thread.sleep(50)) {
			ShadowLooper.idleMainLooper();
		}
		assertFalse(app.getCoreClient().getGroupDao().isMember(moon.getUid(), talk.getGid()));
		assertEquals(3, grid.getAdapter().getCount());
		assertEquals(1, new SearchApi(app).getGroupInfo(talk.getGid(), 2).getMemberNum());

		// Moon's own device still has the membership until the kick notice arrives
		Member stillThere = new Member(moon);
		stillThere.setRole(Member.Role.MEMBER_ROLE_NONE);
		app.getCoreClient().getGroupDao().addMembers(talk.getGid(), Arrays.asList(stillThere));
		app.login(moon);
		Users.online(app);
		String kicked = app.getString(R.string.meet_chat_msg_notify_system_talk_kick_member);
		boolean told = false;
		// Every 50 ms for up to 15 s, Moon's talk messages are scanned for one whose text equals
		// the kick-member notice string; afterwards Moon must no longer be a member in the local
		// store.
		for (long end = System.currentTimeMillis() + 15000; !told && System.currentTimeMillis() < end; Thread.sleep(50)) {
			ShadowLooper.idleMainLooper();
			Cursor messages = app.getCoreClient().getMessageDao().queryGroupEventMessages(moon.getUid(), talk.getGid(), 0, 20, Long.MAX_VALUE);
			while (messages.moveToNext()) {
				told |= kicked.equals(MessageDao.toGroupMessage(messages).getMessage());
			}
			messages.close();
		}
		assertTrue(told);
		assertFalse(app.getCoreClient().getGroupDao().isMember(moon.getUid(), talk.getGid()));
	}

	/** Waits (15 s at most) until the user's conversation list has a row for the talk. */
	private boolean recentOf(User user, Group talk) throws InterruptedException {
		// Each 50 ms round runs the main looper, reads the detailed recents and compares every
		// row's group_id column with the gid; it returns true as soon as one matches, or false
		// after 15 s.
		for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; Thread.sleep(50)) {
			ShadowLooper.idleMainLooper();
			Cursor recents = app.getCoreClient().getRosterStore().queryRecentsDetailed(user.getUid());
			boolean found = false;
			while (recents.moveToNext()) {
				found |= recents.getLong(recents.getColumnIndex("group_id")) == talk.getGid();
			}
			recents.close();
			if (found) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void memberQuitsTheTalk() throws Exception {
		Group talk = talk();
		// Moon is logged in before the screen opens, so the grid shows Moon's view with 3 cells.
		app.login(moon);
		TalkChatInfoActivity info = info(talk, 3);
		// The exit button opens a dialog whose quit button must start MainActivity; after that
		// Moon is not a member locally and, seen as Sun, the server counts 1 member.
		info.findViewById(R.id.talk_exit).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.wowo_dialog_quit_group).performClick();
		Intent next = Users.nextStarted(info);
		assertNotNull(next);
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertFalse(app.getCoreClient().getGroupDao().isMember(moon.getUid(), talk.getGid()));
		app.login(sun);
		assertEquals(1, new SearchApi(app).getGroupInfo(talk.getGid(), 2).getMemberNum());

		// the creator's device still lists Moon until the exit notice arrives
		Member stillThere = new Member(moon);
		stillThere.setRole(Member.Role.MEMBER_ROLE_NONE);
		app.getCoreClient().getGroupDao().addMembers(talk.getGid(), Arrays.asList(stillThere));
		// Sun comes online, and the loop waits up to 15 s for Moon's membership to leave Sun's
		// store.
		Users.online(app);
		for (long end = System.currentTimeMillis() + 15000; app.getCoreClient().getGroupDao().isMember(moon.getUid(), talk.getGid())
				&& System.currentTimeMillis() < end; Thread.sleep(50)) {
			ShadowLooper.idleMainLooper();
		}
		assertFalse(app.getCoreClient().getGroupDao().isMember(moon.getUid(), talk.getGid()));
	}
}
