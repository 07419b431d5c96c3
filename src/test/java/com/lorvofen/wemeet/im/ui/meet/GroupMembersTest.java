/*
 * Tests member management on family and organisation screens against the stub backend, each test
 * on fresh local stores with its own telephones. groupWith builds the setup: the creator makes the
 * group and an invite, the joiner joins on the backend, and the creator's store is filled. pick
 * drives the screens' shared edit flow: open the member menu, choose an action, select the first
 * grid item, then confirm. The tests then poll the local store, and check the backend through
 * invite or child calls whose answer codes they compare. Logins switch often, so the helpers log
 * the creator back in before returning.
 */
package com.lorvofen.wemeet.im.ui.meet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.AbsListView;

import com.lorvofen.wemeet.R;
import com.lorvofen.wemeet.base.ui.MainActivity;
import com.lorvofen.wemeet.im.core.api.ChildApi;
import com.lorvofen.wemeet.im.core.api.GroupApi;
import com.lorvofen.wemeet.im.core.api.InviteApi;
import com.lorvofen.wemeet.im.core.api.MemberApi;
import com.lorvofen.wemeet.im.core.entity.account.User;
import com.lorvofen.wemeet.im.core.entity.meet.Child;
import com.lorvofen.wemeet.im.core.entity.meet.Group;
import com.lorvofen.wemeet.im.core.entity.meet.Member;
import com.lorvofen.wemeet.im.core.service.WeMeetCoreService;
import com.lorvofen.wemeet.im.ui.im.GroupChatSetActivity;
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
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;

import stubserver.BackendServer;

/** Members of a family or organisation: admins made and unmade, a member or a child removed, a member leaving. */
@RunWith(RobolectricTestRunner.class)
public class GroupMembersTest {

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
	public void creatorMakesAMemberAdminAndUnmakesHim() throws Exception {
		WeMeetApplication app = (WeMeetApplication) RuntimeEnvironment.getApplication();
		User bob = Users.register(app, "13800000362", "Bob");
		// Type 1 with level 1: an organisation that Bob joins as a plain member, per groupWith.
		Group org = groupWith(app, Users.logIn(app, "13800000361", "Ann"), bob, 1, 1);
		Activity screen = Robolectric.buildActivity(OrganizeMemberActivity.class,
				new Intent().putExtra("com.lorvofen.wemeet.extra.group_id", org.getGid())).setup().get();

		// Bob, first in the member grid, is made admin through the editor action.
		pick(screen, R.id.meet_set_editor, (AbsListView) screen.findViewById(R.id.meet_group_member));
		awaitRole(app, bob, org, Member.Role.MEMBER_ROLE_ADMIN);
		// on the server too: only an admin may make an admin's invite code (else -5004)
		assertEquals(0, adminInvite(app, bob, org));
		// After the promotion Bob is first in the administrators' grid, where the cancel action
		// removes him.
		pick(screen, R.id.meet_cancle_editor, (AbsListView) screen.findViewById(R.id.meet_group_adminstrator));
		awaitRole(app, bob, org, Member.Role.MEMBER_ROLE_NONE);
		// Once the demotion reaches the server, the admin-only code is refused again.
		assertEquals(-5004, adminInvite(app, bob, org));
	}

	@Test
	public void creatorRemovesAFamilyMember() throws Exception {
		WeMeetApplication app = (WeMeetApplication) RuntimeEnvironment.getApplication();
		User bob = Users.register(app, "13800000364", "Bob");
		// Bob joins with the family's own code (level 0, as InviteGenActivity makes it)
		Group family = groupWith(app, Users.logIn(app, "13800000363", "Ann"), bob, 0, 0);
		// Ann's store takes Bob and his role from the server's member list once she is online
		ServiceController<WeMeetCoreService> core = Users.online(app);
		Activity screen = Robolectric.buildActivity(FamilyMemberActivity.class,
				new Intent().putExtra("com.lorvofen.wemeet.extra.group_id", family.getGid())).setup().get();

		// the adults' grid shows Bob; the creator removes him
		pick(screen, R.id.meet_cancle_group, (AbsListView) screen.findViewById(R.id.meet_group_adminstrator));
		// Polls for up to 10 s until Bob's member row disappears from the local store.
		for (long end = System.currentTimeMillis() + 10000; app.getCoreClient().getGroupDao().getMember(bob.getUid(), family.getGid()) != null
				&& System.currentTimeMillis() < end; Thread.sleep(50)) {
			ShadowLooper.idleMainLooper();
		}
		assertNull(app.getCoreClient().getGroupDao().getMember(bob.getUid(), family.getGid()));
		// The service is destroyed before the login switch; Bob then asks the backend himself.
		core.destroy();
		app.login(bob);
		// no longer a member on the server either
		assertEquals(-4004, new InviteApi(app).getInviteCodesByGroup(family.getGid(), 0).getCode());
	}

	@Test
	public void memberLeavesTheOrganisation() throws Exception {
		WeMeetApplication app = (WeMeetApplication) RuntimeEnvironment.getApplication();
		User bob = Users.register(app, "13800000366", "Bob");
		// groupWith logs the creator in itself, so Ann only needs to be registered.
		Group org = groupWith(app, Users.register(app, "13800000365", "Ann"), bob, 1, 1);
		// Bob is the one leaving, so the settings screen is opened as him.
		app.login(bob);
		Activity set = Robolectric.buildActivity(GroupChatSetActivity.class, new Intent()
				.putExtra("com.lorvofen.wemeet.extra.group_id", org.getGid())).setup().get();
		set.findViewById(R.id.group_exit).performClick();
		// The quit button is in the confirmation dialog that the exit click opened.
		ShadowDialog.getLatestDialog().findViewById(R.id.wowo_dialog_quit_group).performClick();

		// Leaving sends the user to MainActivity.
		Intent main = Users.nextStarted(set);
		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
		assertNull(app.getCoreClient().getGroupDao().getMember(bob.getUid(), org.getGid()));
		// After leaving, Bob's request for the organisation's invite codes must return -3003.
		assertEquals(-3003, new InviteApi(app).getInviteCodesByGroup(org.getGid(), 1).getCode());
	}

	@Test
	public void creatorDeletesAChild() throws Exception {
		WeMeetApplication app = (WeMeetApplication) RuntimeEnvironment.getApplication();
		Users.logIn(app, "13800000367", "Ann");
		Group family = new GroupApi(app).createFamily("Nest");
		family.addCreator(app.getLoginUser());
		app.getCoreClient().getGroupDao().saveGroupWithMembers(family);
		Child child = new Child();
		child.setName("Tom");
		child.setGroup(family);
		// The child exists only on the backend until the screen syncs it.
		child = new ChildApi(app).createChild(child);
		Activity screen = Robolectric.buildActivity(FamilyMemberActivity.class,
				new Intent().putExtra("com.lorvofen.wemeet.extra.group_id", family.getGid())).setup().get();

		// the screen syncs the family's children from the server, then the creator deletes Tom
		pick(screen, R.id.meet_cancle_group, (AbsListView) screen.findViewById(R.id.meet_group_member));
		// Polls for up to 10 s until the local store holds no child of the family.
		for (long end = System.currentTimeMillis() + 10000; children(app, family) > 0 && System.currentTimeMillis() < end; Thread.sleep(50)) {
			ShadowLooper.idleMainLooper();
		}
		assertEquals(0, children(app, family));
		// The backend must now answer -3005 for the deleted child.
		assertEquals(-3005, new ChildApi(app).getChild(child.getChildId(), family.getGid()).getCode());
	}

	/** The server's answer when the user asks it for an admin's (level 2) invite code of the group; the creator is logged in again after. */
	private static int adminInvite(WeMeetApplication app, User user, Group group) {
		// Remembers the current login, so it can be restored after asking as the other user.
		User creator = app.getLoginUser();
		app.login(user);
		// Type 1 with level 2, the admin level named in the comment above.
		int code = new InviteApi(app).createInvite(group.getGid(), 1, 2, 3600).getCode();
		app.login(creator);
		return code;
	}

	private static int children(WeMeetApplication app, Group family) {
		Cursor cursor = app.getCoreClient().getChildDao().queryGroupChildren(family.getGid());
		// The count is read before the cursor is closed.
		int count = cursor.getCount();
		cursor.close();
		return count;
	}

	/**
	 * The creator's family (type 0) or organisation (type 1) that the other user joined by an
	 * invite code of the level given; an organisation is kept in the store as the member list sync
	 * keeps it, a family with its creator only (the sync brings the joiner). The creator is logged
	 * in at the end.
	 */
	private static Group groupWith(WeMeetApplication app, User creator, User joiner, int type, int level) {
		// Logged in as the creator, who owns the new group and its invite.
		app.login(creator);
		Group group = type == 0 ? new GroupApi(app).createFamily("Nest") : new GroupApi(app).createOrg("Club", 0);
		// The invite carries the group's type and the requested level, so the joiner's role
		// follows from the level.
		String code = new InviteApi(app).createInvite(group.getGid(), type, level, 864000).getInviteCode();
		// The joiner must be the logged-in user to join; the join's answer is not checked here.
		app.login(joiner);
		if (type == 0) {
			new MemberApi(app).joinFamily(code, group.getGid());
		} else {
			new MemberApi(app).joinOrgByCode(code, group.getGid());
		}
		// The creator is logged in again for the local setup and for the caller.
		app.login(creator);
		group.addCreator(creator);
		// Level 2 adds the joiner as admin, and an organisation otherwise adds them as member. A
		// family below level 2 keeps only its creator: (type 0, level 0) saves Ann alone, while
		// (type 1, level 1) saves Ann and Bob.
		if (level == 2) {
			group.addAdministrator(joiner);
		} else if (type == 1) {
			group.addMember(joiner);
		}
		app.getCoreClient().getGroupDao().saveGroupWithMembers(group);
		// Passes the members built above, with an empty list as the last argument.
		app.getCoreClient().getGroupDao().syncMembers(group.getGid(), group.getMembers(), new ArrayList<Member>());
		return group;
	}

	/** Opens the members' menu, takes the action, marks the first one in the grid and confirms. */
	private static void pick(Activity screen, int action, AbsListView grid) throws InterruptedException {
		// Waits up to 10 s for the grid to load, since the click below targets its first item.
		for (long end = System.currentTimeMillis() + 10000; grid.getCount() == 0 && System.currentTimeMillis() < end; Thread.sleep(50)) {
			ShadowLooper.idleMainLooper();
		}
		screen.findViewById(R.id.meet_group_member_set).performClick();
		// The action button is looked up through the dialog's decor view.
		ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewById(action).performClick();
		// A list view has no child views until it is laid out, so without this getChildAt(0) would
		// be null.
		draw(grid);
		grid.performItemClick(grid.getChildAt(0), 0, grid.getItemIdAtPosition(0));
		// Laid out again after the click, so the rows match the adapter before finish is pressed.
		draw(grid);
		screen.findViewById(R.id.meet_group_management_finish).performClick();
	}

	private static void draw(View grid) {
		// An exact 480 by 2000 size, large enough for the first rows to be created.
		grid.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
		grid.layout(0, 0, 480, 2000);
	}

	private static void awaitRole(WeMeetApplication app, User user, Group group, Member.Role role) throws InterruptedException {
		// getMember must return a row for the user throughout, since getRole is called on it. The
		// loop polls for up to 10 s until the role matches.
		for (long end = System.currentTimeMillis() + 10000; app.getCoreClient().getGroupDao().getMember(user.getUid(), group.getGid()).getRole() != role
				&& System.currentTimeMillis() < end; Thread.sleep(50)) {
			ShadowLooper.idleMainLooper();
		}
		assertEquals(role, app.getCoreClient().getGroupDao().getMember(user.getUid(), group.getGid()).getRole());
	}
}
