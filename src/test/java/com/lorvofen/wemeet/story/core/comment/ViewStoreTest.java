/*
 * Logs in uid 7, saves one story from friend 9 with 4 views, and records the same view by the
 * logged-in user twice. Both saves must return the same positive id. The stored feed's count must
 * rise from 4 to 5 exactly once, and its viewed flag must be set. The view list for feed 2001 must
 * hold one entry.
 */
package com.lorvofen.wemeet.story.core.comment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lorvofen.wemeet.im.core.AssetDatabaseHelper;
import com.lorvofen.wemeet.im.core.ImDatabaseHelper;
import com.lorvofen.wemeet.im.core.entity.account.User;
import com.lorvofen.wemeet.preference.WeMeetApplication;
import com.lorvofen.wemeet.search.core.SearchDatabase;
import com.lorvofen.wemeet.story.core.ProcessSingletons;
import com.lorvofen.wemeet.story.core.StoryDatabase;
import com.lorvofen.wemeet.story.core.entity.story.Feed;
import com.lorvofen.wemeet.story.core.entity.story.MediaItem;
import com.lorvofen.wemeet.story.core.entity.story.Views;
import com.lorvofen.wemeet.story.core.entity.user.StoryUser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Collections;

/**
 * Looking at a friend's story counts once per viewer and marks the story viewed.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = WeMeetApplication.class)
public class ViewStoreTest {

	@Before
	public void openOwnDatabases() {
		// Run before each test so these databases reopen under this test's application.
		ProcessSingletons.forget(StoryDatabase.class, SearchDatabase.class, ImDatabaseHelper.class, AssetDatabaseHelper.class);
	}

	@Test
	public void aRepeatedViewIsCountedOnce() {
		WeMeetApplication app = (WeMeetApplication) RuntimeEnvironment.getApplication();
		User me = new User();
		me.setUid(7L);
		me.setNickname("me");
		app.login(me);

		Feed feed = new Feed();
		feed.setFeedId("2001");
		feed.setDirection(1);
		feed.setAuthor(new StoryUser(9L, "friend"));
		// Starting at 4 makes a single increment show as 5. Counting the repeat view as well would
		// give 6.
		feed.setViews_count(4);
		feed.setMedia(new MediaItem());
		assertTrue(app.getStoryCore().getStoryFeedStore().saveFeeds(7L, Collections.singletonList(feed)));

		ViewStore views = app.getStoryCore().getViewStore();
		Views view = new Views();
		view.setViews_to("2001");
		view.setAuthor(StoryUser.copy(me));
		// Both calls use the same feed and viewer. The second must return the first call's id
		// rather than a new one.
		long first = views.saveView(view);
		long again = views.saveView(view);

		assertTrue(first > 0);
		assertEquals(first, again);
		// The feed is read back from the store so that the updated count and viewed flag can be
		// seen.
		Feed stored = app.getStoryCore().getStoryFeedStore().getFeedById("2001");
		assertEquals(5, stored.getViewsCount());
		assertTrue(stored.getViewed());
		assertEquals(1, views.getViewsList(7L, "2001").size());
	}
}
