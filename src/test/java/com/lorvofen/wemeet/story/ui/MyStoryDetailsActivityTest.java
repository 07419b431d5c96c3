/*
 * Robolectric tests check that the own-stories details screen shows one pager page for each of the
 * logged-in user's locally stored stories stamped within the last day, and no pages when there are
 * none. A stub backend runs once for the whole class. Each test logs a user in and seeds the local
 * feed store first, because the screen reads that store when it is built. The activity is then
 * taken through its full lifecycle, and the pager adapter's count is read.
 */
package com.lorvofen.wemeet.story.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.lorvofen.wemeet.R;
import com.lorvofen.wemeet.im.core.ImDatabaseHelper;
import com.lorvofen.wemeet.im.core.entity.account.User;
import com.lorvofen.wemeet.preference.WeMeetApplication;
import com.lorvofen.wemeet.story.core.ProcessSingletons;
import com.lorvofen.wemeet.support.Users;
import com.lorvofen.wemeet.story.core.StoryDatabase;
import com.lorvofen.wemeet.story.widget.NoScrollViewPager;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.BackendServer;

/** My stories: each of my own stories of the last day is one page of the details screen; older ones are not. */
@RunWith(RobolectricTestRunner.class)
public class MyStoryDetailsActivityTest {

	@BeforeClass
	public static void startBackend() throws Exception {
		BackendServer.start();
	}

	@AfterClass
	public static void stopBackend() {
		BackendServer.stop();
	}

	/** Each test has its own application and data folder: the database singletons must not keep the last one. */
	@Before
	public void forgetDatabases() {
		ProcessSingletons.forget(StoryDatabase.class, ImDatabaseHelper.class);
	}

	@Test
	public void ownStoriesOfTheLastDayAreThePages() throws Exception {
		WeMeetApplication app = (WeMeetApplication) RuntimeEnvironment.getApplication();
		User me = Users.register(app, "13900000204", "me");
		app.login(me);
		// Both stories get backend ids the same way; only the local timestamps given below tell
		// them apart.
		String today = StoryBackend.publish(me);
		String old = StoryBackend.publish(me);
		// This story is stamped 1000 ms before the application's running time, so it falls inside
		// the day window.
		app.getStoryCore().getStoryFeedStore().upsertFeed(me.getUid(), StoryBackend.localStory(app, me, today, app.getRunningTime() - 1000));
		// 2 * 86400000 ms is two days back, outside the day window, so only the first story should
		// become a page.
		app.getStoryCore().getStoryFeedStore().upsertFeed(me.getUid(), StoryBackend.localStory(app, me, old, app.getRunningTime() - 2 * 86400000L));

		// setup() runs create through resume, so the pager is filled before it is read.
		MyStoryDetailsActivity screen = Robolectric.buildActivity(MyStoryDetailsActivity.class).setup().get();

		NoScrollViewPager pager = (NoScrollViewPager) screen.findViewById(R.id.wemeet_map_stroage);
		assertEquals(1, pager.getAdapter().getCount());
		assertFalse(screen.isFinishing());
	}

	@Test
	public void withNoStoryOfTheLastDayTheScreenOpensEmpty() throws Exception {
		WeMeetApplication app = (WeMeetApplication) RuntimeEnvironment.getApplication();
		// This user is never registered or given stories, so the local feed store holds nothing
		// for uid 205.
		User me = new User();
		me.setUid(205L);
		app.login(me);

		MyStoryDetailsActivity screen = Robolectric.buildActivity(MyStoryDetailsActivity.class).setup().get();

		NoScrollViewPager pager = (NoScrollViewPager) screen.findViewById(R.id.wemeet_map_stroage);
		// The adapter still exists with no stories, and its count is zero.
		assertEquals(0, pager.getAdapter().getCount());
	}
}
