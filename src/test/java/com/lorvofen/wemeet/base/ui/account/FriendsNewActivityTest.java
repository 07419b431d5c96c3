/*
 * Registers Moon, logs in Sun, and has Moon send a roster request over a separate Connection to
 * the server's stream port. The test waits until Sun's apply list records the request with status
 * 1, then accepts it from the first row of FriendsNewActivity and waits for status 2. Last, it
 * checks through FansApi that Moon follows Sun with both equal to "1".
 */
package com.lorvofen.wemeet.base.ui.account;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;
import android.view.View;
import android.widget.ListView;

import com.lorvofen.juweimi.Connection;
import com.lorvofen.juweimi.ConnectionConfiguration;
import com.lorvofen.wemeet.R;
import com.lorvofen.wemeet.Start;
import com.lorvofen.wemeet.im.core.api.FansApi;
import com.lorvofen.wemeet.im.core.entity.account.User;
import com.lorvofen.wemeet.im.core.entity.meet.FansUser;
import com.lorvofen.wemeet.preference.WeMeetApplication;
import com.lorvofen.wemeet.support.Users;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

/** A friend request that arrives over the message stream is accepted from the new-friends list. */
@RunWith(RobolectricTestRunner.class)
public class FriendsNewActivityTest extends BackendTestCase {

	/**
	 * Scans every row of my apply list and returns the apply_status of the last row whose
	 * friend_uid equals from, or -1 when none matches; the cursor is closed before returning.
	 */
	private static int applyStatus(WeMeetApplication app, long my, long from) {
		Cursor c = app.getCoreClient().getApplyDao().getApplyList(my);
		int status = -1;
		while (c.moveToNext()) {
			if (c.getLong(c.getColumnIndex("friend_uid")) == from) {
				status = c.getInt(c.getColumnIndex("apply_status"));
			}
		}
		c.close();
		return status;
	}

	@Test
	public void incomingRequestIsAcceptedAndBothAreFriends() throws Exception {
		User moon = Users.register(app, "13800000109", "Moon");
		User sun = Users.logIn(app, "13800000108", "Sun");
		Users.online(app);

		// Moon, on another phone, asks Sun to be friends
		ConnectionConfiguration config = new ConnectionConfiguration("127.0.0.1", server.getStreamPort(), "127.0.0.1");
		// Reconnection is turned off, so the extra connection ends for good at disconnect.
		config.setReconnectionAllowed(false);
		Connection moonPhone = new Connection(config);
		moonPhone.login("127.0.0.1", String.valueOf(moon.getUid()), moon.getToken(), "android");
		moonPhone.getRoster().createEntry(sun.getUid() + "@127.0.0.1", "hello, I am Moon", "Sun", null, null);
		for (long end = System.currentTimeMillis() + 10000; applyStatus(app, sun.getUid(), moon.getUid()) != 1
				&& System.currentTimeMillis() < end; Thread.sleep(100)) {
			ShadowLooper.idleMainLooper();
		}
		assertEquals(1, applyStatus(app, sun.getUid(), moon.getUid()));

		FriendsNewActivity list = Robolectric.buildActivity(FriendsNewActivity.class).setup().get();
		Start.follow(list);
		ListView rows = (ListView) list.findViewById(R.id.wowo_listViewnewfrieds);
		// getView builds row 0 straight from the adapter, without the list being laid out.
		View row = rows.getAdapter().getView(0, null, rows);
		View accept = row.findViewById(R.id.wowo_add_button);
		assertEquals(View.VISIBLE, accept.getVisibility());
		accept.performClick();
		// Polls every 100 ms, up to 10 seconds, for the accept to change the stored status from 1
		// to 2.
		for (long end = System.currentTimeMillis() + 10000; applyStatus(app, sun.getUid(), moon.getUid()) != 2
				&& System.currentTimeMillis() < end; Thread.sleep(100)) {
			ShadowLooper.idleMainLooper();
		}
		assertEquals(2, applyStatus(app, sun.getUid(), moon.getUid()));
		List<FansUser> fans = new FansApi(app).getFollowers(String.valueOf(sun.getUid()), "0", "30").getFollowers();
		assertEquals(moon.getUid(), fans.get(0).getUid());
		assertEquals("1", fans.get(0).getBoth());
		moonPhone.disconnect();
	}
}
