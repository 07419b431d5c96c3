/*
 * Checks the three group pickers used for event invites. Each must list only my groups of its kind
 * and return the earlier choice plus the picked group. picksItsKind stores one group of each type,
 * 0 to 2, with gids 501 to 503. It opens a picker with an earlier choice of 499 and waits for its
 * single row. It then picks that row, confirms, and checks the result code and the id list under
 * the picker's key.
 */
package com.lorvofen.wemeet.controller.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import com.lorvofen.wemeet.R;
import com.lorvofen.wemeet.im.core.entity.account.User;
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

/** The event invite's group pickers: each lists my groups of its kind and hands the chosen ids back. */
@RunWith(RobolectricTestRunner.class)
public class PublishToGroupPickersTest {

	/**
	 * Saves a group with status 1 whose only member is me as creator, so it counts as one of my
	 * groups.
	 */
	private static void group(WeMeetApplication app, User me, long gid, String name, int type) {
		Group group = new Group();
		group.setGid(gid);
		group.setName(name);
		group.setType(type);
		group.setStatus(1);
		Member member = new Member(me);
		member.setRole(Member.Role.MEMBER_ROLE_CREATOR);
		group.setMembers(Collections.singletonList(member));
		app.getCoreClient().getGroupDao().saveGroupWithMembers(group);
	}

	/** Stores one group of each kind, opens the picker with an earlier choice, picks its one row. */
	private static void picksItsKind(Class<? extends Activity> picker, int type, String key, int resultCode)
			throws Exception {
		// Each picker test starts from fresh stores, so only the three groups below exist.
		Users.freshStores();
		WeMeetApplication app = (WeMeetApplication) RuntimeEnvironment.getApplication();
		User me = new User();
		me.setUid(50001);
		me.setNickname("Eve");
		me.setLogin_status(1);
		app.login(me);
		// The gid is 501 plus the type, so a picker for type t should list only gid 501 + t.
		group(app, me, 501, "Home", 0);
		group(app, me, 502, "Club", 1);
		group(app, me, 503, "Trip", 2);

		// The "group" extra carries an earlier choice of 499, which no stored group has. The
		// result must keep it ahead of the new pick.
		Activity screen = Robolectric.buildActivity(picker,
				new Intent().putIntegerArrayListExtra("group", new ArrayList<Integer>(Arrays.asList(499)))).setup().get();
		ListView list = (ListView) screen.findViewById(R.id.meet_publis_togroup_list);
		// The list fills asynchronously; idle the looper for up to 10 seconds until a row appears.
		for (long end = System.currentTimeMillis() + 10000; list.getCount() == 0
				&& System.currentTimeMillis() < end; Thread.sleep(50)) {
			ShadowLooper.idleMainLooper();
		}
		// Three groups are stored but only one is of this picker's type.
		assertEquals(1, list.getCount());
		list.performItemClick(null, 0, 0);
		screen.findViewById(R.id.wemeet_group_select_ok).performClick();

		ShadowActivity shadow = Shadows.shadowOf(screen);
		assertTrue(screen.isFinishing());
		assertEquals(resultCode, shadow.getResultCode());
		// For example, the organize picker, type 1, must return [499, 502] under "org_group" with
		// result code 2.
		assertEquals(Arrays.asList(499, 501 + type), shadow.getResultIntent().getIntegerArrayListExtra(key));
	}

	@Test
	public void familyPicker() throws Exception {
		// The family picker handles type 0, returns its ids under "fam_group" and uses result code
		// 1.
		picksItsKind(PublishToFamilyActivity.class, 0, "fam_group", 1);
	}

	@Test
	public void organizePicker() throws Exception {
		// The organize picker handles type 1, returns its ids under "org_group" and uses result
		// code 2.
		picksItsKind(PublishToOrganizeAcitivity.class, 1, "org_group", 2);
	}

	@Test
	public void talkGroupPicker() throws Exception {
		// The talk group picker handles type 2, returns its ids under "talk_group" and uses result
		// code 3.
		picksItsKind(PublishToTalkGroupAcitivity.class, 2, "talk_group", 3);
	}
}
