/*
 * Drives the friend info screen through the app field inherited from BackendTestCase, with the
 * friend registered first and the viewer logged in second through Users. Both tests sync a single
 * mutual roster entry for the friend under the logged-in user's uid, then build FriendInfoActivity
 * from an IntentHelper intent that carries the friend's uid. The first test walks from info to
 * settings to remark, reaching each next screen through Start.follow, and checks that the info
 * screen shows the remark once it resumes. The second test follows the phone row through its
 * dialog to the intent the screen starts.
 */
package com.lorvofen.wemeet.base.ui.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.lorvofen.juweimi.packet.RosterPacket;
import com.lorvofen.wemeet.IntentHelper;
import com.lorvofen.wemeet.R;
import com.lorvofen.wemeet.Start;
import com.lorvofen.wemeet.im.core.entity.account.Friend;
import com.lorvofen.wemeet.im.core.entity.account.User;
import com.lorvofen.wemeet.support.Users;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;

/** A friend's info page: the profile from the backend, and a remark set through its settings. */
@RunWith(RobolectricTestRunner.class)
public class FriendInfoActivityTest extends BackendTestCase {

	@Test
	public void remarkSetInTheSettingsBecomesTheFriendsName() throws Exception {
		User moon = Users.register(app, "13800000107", "Moon");
		// Logging in after registering leaves Sun as the current user, so the roster below is
		// synced under Sun's uid and Moon is the friend being viewed.
		User sun = Users.logIn(app, "13800000106", "Sun");
		Friend roster = new Friend();
		roster.setUid(moon.getUid());
		// The ordinal of ItemType.both marks the entry as a mutual subscription, the state in
		// which the screen treats Moon as a friend.
		roster.setStatusType(RosterPacket.ItemType.both.ordinal());
		app.getCoreClient().getRosterStore().syncRoster(sun.getUid(), Collections.singletonList(roster));

		Intent show = new IntentHelper.IntentBuilder(app, FriendInfoActivity.class).withFriendInfoId(moon.getUid()).build();
		// The controller is kept so the screen can be paused and resumed later, which makes it
		// re-read the stored name.
		ActivityController<FriendInfoActivity> controller = Robolectric.buildActivity(FriendInfoActivity.class, show).setup();
		FriendInfoActivity info = controller.get();
		Start.follow(info);
		// the backend's profile is fetched and saved with the roster entry
		assertEquals("Moon", ((TextView) info.findViewById(R.id.wowo_friend_name)).getText().toString());
		// The phone number row is visible for this mutual friend.
		assertEquals(View.VISIBLE, info.findViewById(R.id.meet_friends_phonenumber_rela).getVisibility());

		info.findViewById(R.id.wowo_friend_info_set).performClick();
		// The Activity that Start.follow returns is used as the next screen in the chain, here the
		// friend settings.
		Activity settings = Start.follow(info);
		settings.findViewById(R.id.wowo_friend_name).performClick();
		Activity remark = Start.follow(settings);
		((EditText) remark.findViewById(R.id.friend_new_comment_name)).setText("Old Moon");
		remark.findViewById(R.id.change_name_sure).performClick();
		Start.follow(remark);
		// Confirming the new name finishes the remark screen instead of leaving it open.
		assertTrue(remark.isFinishing());

		// Pausing and resuming makes the info screen refresh, so the remark is read back from the
		// store rather than from the old views.
		controller.pause().resume();
		assertEquals("Old Moon", ((TextView) info.findViewById(R.id.wowo_friend_name)).getText().toString());
		// The backend nickname moves to the second line behind a fixed prefix, for example the
		// prefix string followed by "Moon".
		assertEquals(info.getString(R.string.meet_chat_friend_nickname) + "Moon",
				((TextView) info.findViewById(R.id.wowo_home_trueName)).getText().toString());
	}

	@Test
	public void callWithoutThePhonePermissionOpensTheDialer() throws Exception {
		User moon = Users.register(app, "13800000109", "Moon");
		User sun = Users.logIn(app, "13800000108", "Sun");
		Friend roster = new Friend();
		roster.setUid(moon.getUid());
		roster.setStatusType(RosterPacket.ItemType.both.ordinal());
		// Unlike the first test, this roster entry carries permission 1 before it is synced.
		roster.setPermission(1);
		app.getCoreClient().getRosterStore().syncRoster(sun.getUid(), Collections.singletonList(roster));

		FriendInfoActivity info = Robolectric.buildActivity(FriendInfoActivity.class,
				new IntentHelper.IntentBuilder(app, FriendInfoActivity.class).withFriendInfoId(moon.getUid()).build()).setup().get();
		info.findViewById(R.id.meet_call_friends_phonenumber).performClick();
		// Tapping the number opens a dialog, and its call button is what starts the phone action.
		ShadowDialog.getLatestDialog().findViewById(R.id.meet_call_phone).performClick();
		// CALL_PHONE is not granted: a direct call would throw, so the dialer opens
		Intent dial = Shadows.shadowOf(info).getNextStartedActivity();
		// The started intent is ACTION_DIAL with a tel URI, so nothing is called until the user
		// confirms in the dialer.
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel", dial.getData().getScheme());
	}
}
