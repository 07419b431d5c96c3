/*
 * Logs in uid 7 and saves four inbox messages from user 9 through the message helper. It reads the
 * unread counts per category into a map, marks category 2 as read, and reads the counts again.
 * Category 1 holds two type-5 notices on different feeds and counts as 1. Category 2 holds a
 * type-0 and a type-3 message and counts as 2.
 */
package com.lorvofen.wemeet.story.core.comment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import com.lorvofen.wemeet.im.core.AssetDatabaseHelper;
import com.lorvofen.wemeet.im.core.ImDatabaseHelper;
import com.lorvofen.wemeet.im.core.entity.account.User;
import com.lorvofen.wemeet.preference.WeMeetApplication;
import com.lorvofen.wemeet.search.core.SearchDatabase;
import com.lorvofen.wemeet.story.core.ProcessSingletons;
import com.lorvofen.wemeet.story.core.StoryDatabase;
import com.lorvofen.wemeet.story.core.entity.message.RecentMessage;
import com.lorvofen.wemeet.story.core.entity.user.StoryFriend;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.HashMap;
import java.util.Map;

/**
 * The story inbox: new-story notices (type 5) keep one row, comments add up, and the unread
 * counts go per category until that category is read.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = WeMeetApplication.class)
public class RecentMessageStoreTest {

	@Before
	public void openOwnDatabases() {
		// Run before each test so these databases reopen under this test's application.
		ProcessSingletons.forget(StoryDatabase.class, SearchDatabase.class, ImDatabaseHelper.class, AssetDatabaseHelper.class);
	}

	@Test
	public void unreadCountsArePerCategoryAndClearedWhenRead() {
		WeMeetApplication app = (WeMeetApplication) RuntimeEnvironment.getApplication();
		User me = new User();
		me.setUid(7L);
		app.login(me);
		RecentMessageStore inbox = app.getStoryCore().getRecentMessageStore();

		// Both notices are type 5 in category 1, on feeds 3001 and 3002. The expected count of 1
		// shows that the second notice adds no unread row, even though its feed id differs.
		assertTrue(inbox.saveRecentMessage(7L, message(5, 1, "3001", 100L)));
		assertTrue(inbox.saveRecentMessage(7L, message(5, 1, "3002", 200L)));
		// These two messages are in category 2, on feed 3001, with types 0 and 3. Both count,
		// giving 2.
		assertTrue(inbox.saveRecentMessage(7L, message(0, 2, "3001", 300L)));
		assertTrue(inbox.saveRecentMessage(7L, message(3, 2, "3001", 400L)));

		Map<Integer, Integer> unread = unread(inbox.queryUnreadCategoryCounts(7L));
		assertEquals(Integer.valueOf(1), unread.get(1));
		assertEquals(Integer.valueOf(2), unread.get(2));

		// Afterwards category 2 is absent from the cursor, so get returns null rather than 0.
		// Category 1 keeps its 1.
		inbox.markReadByCategory(7L, 2);
		unread = unread(inbox.queryUnreadCategoryCounts(7L));
		assertEquals(Integer.valueOf(1), unread.get(1));
		assertEquals(null, unread.get(2));
	}

	/**
	 * Only type, category, feed and time vary. The sender is always uid 9, the delivery status 1
	 * and the text empty, and the timestamp is stored as decimal text.
	 */
	private static RecentMessage message(int type, int category, String feedId, long time) {
		RecentMessage m = new RecentMessage();
		m.setType(type);
		m.setCategory(category);
		m.setFeedId(feedId);
		m.setDeliveryStatus(1);
		m.setMessage("");
		m.setTimestamp(String.valueOf(time));
		StoryFriend from = new StoryFriend();
		from.setUid(9L);
		m.setFromUser(from);
		return m;
	}

	/**
	 * Reads fm_category and num from each row and closes the cursor. A category with no row has no
	 * key in the map.
	 */
	private static Map<Integer, Integer> unread(Cursor c) {
		Map<Integer, Integer> counts = new HashMap<Integer, Integer>();
		while (c.moveToNext()) {
			counts.put(c.getInt(c.getColumnIndex("fm_category")), c.getInt(c.getColumnIndex("num")));
		}
		c.close();
		return counts;
	}
}
