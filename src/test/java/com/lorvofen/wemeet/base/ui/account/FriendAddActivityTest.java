/*
 * Has Sun find Moon by telephone number on FriendAddActivity, follow the search result into
 * SearchFriendAddActivity and send a friend request. The request is confirmed on the backend
 * through FansApi, where Sun must be Moon's only follower. The app then switches to Moon, and
 * MyFansActivity must list Sun with both equal to "0".
 */
package com.lorvofen.wemeet.base.ui.account;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lorvofen.wemeet.R;
import com.lorvofen.wemeet.Start;
import com.lorvofen.wemeet.im.core.api.FansApi;
import com.lorvofen.wemeet.im.core.entity.account.User;
import com.lorvofen.wemeet.im.core.entity.meet.FansUser;
import com.lorvofen.wemeet.im.ui.im.MyFansActivity;
import com.lorvofen.wemeet.support.Users;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

/** Searching a user by telephone, sending the friend request, and the request showing among their fans. */
@RunWith(RobolectricTestRunner.class)
public class FriendAddActivityTest extends BackendTestCase {

	@Test
	public void searchedUserGetsMyRequestAndSeesMeAmongFans() throws Exception {
		// Moon is only registered; Sun logs in afterwards, so Sun is the app's current user for
		// the search and the request.
		User moon = Users.register(app, "13800000105", "Moon");
		User sun = Users.logIn(app, "13800000104", "Sun");
		Users.online(app);

		Activity add = Robolectric.buildActivity(FriendAddActivity.class).setup().get();
		((EditText) add.findViewById(R.id.search_keyword)).setText("13800000105");
		add.findViewById(R.id.search_button).performClick();
		Intent found = null;
		// Polls up to 10 seconds at 50 ms for the search to start its result screen; that intent
		// then builds the profile activity.
		for (long end = System.currentTimeMillis() + 10000; found == null && System.currentTimeMillis() < end; Thread.sleep(50)) {
			ShadowLooper.idleMainLooper();
			found = Shadows.shadowOf(add).getNextStartedActivity();
		}
		ActivityController<SearchFriendAddActivity> controller = Robolectric.buildActivity(SearchFriendAddActivity.class, found).setup();
		SearchFriendAddActivity profile = controller.get();
		Start.follow(profile);
		assertEquals("Moon", ((TextView) profile.findViewById(R.id.wowo_search_name)).getText().toString());

		profile.findViewById(R.id.wowo_add_friend_list).performClick();
		long end = System.currentTimeMillis() + 10000;
		List<FansUser> fans;
		// Rechecks Moon's followers every 100 ms for up to 10 seconds, since the request reaches
		// the backend asynchronously; a null or empty list keeps the loop going.
		do {
			ShadowLooper.idleMainLooper();
			Thread.sleep(100);
			fans = new FansApi(app).getFollowers(String.valueOf(moon.getUid()), "0", "30").getFollowers();
		} while ((fans == null || fans.isEmpty()) && System.currentTimeMillis() < end);
		assertEquals(1, fans.size());
		assertEquals(sun.getUid(), fans.get(0).getUid());
		// leaving the profile stops the wait for Moon's answer
		controller.pause();

		// Moon's fans list shows Sun, not yet followed back
		app.login(moon);
		Activity myFans = Robolectric.buildActivity(MyFansActivity.class).setup().get();
		Start.follow(myFans);
		ListView list = (ListView) myFans.findViewById(R.id.meet_friend_group_list);
		// Positions in a ListView's adapter include the header views, so the header count is the
		// index of the first real row.
		FansUser shown = (FansUser) list.getAdapter().getItem(list.getHeaderViewsCount());
		assertEquals("Sun", shown.getNickname());
		assertEquals("0", shown.getBoth());
	}
}
