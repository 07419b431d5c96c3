package com.lorvofen.wemeet.story.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.content.Intent;

import com.lorvofen.wemeet.IntentHelper;
import com.lorvofen.wemeet.R;
import com.lorvofen.wemeet.im.core.ImDatabaseHelper;
import com.lorvofen.wemeet.im.core.entity.account.User;
import com.lorvofen.wemeet.preference.WeMeetApplication;
import com.lorvofen.wemeet.story.core.ProcessSingletons;
import com.lorvofen.wemeet.support.Users;
import com.lorvofen.wemeet.story.core.StoryDatabase;
import com.lorvofen.wemeet.story.core.entity.story.Feed;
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

/** A friend's stories: the unseen ones are the pages of the recent screen, the seen ones (also those just watched there) those of the all-stories screen. */
@RunWith(RobolectricTestRunner.class)
public class FriendStoryDetailsActivityTest {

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
	public void unseenStoriesAreRecentAndSeenOnesAreInAll() throws Exception {
		WeMeetApplication app = (WeMeetApplication) RuntimeEnvironment.getApplication();
		User me = Users.register(app, "13900000202", "me");
		User friend = Users.register(app, "13900000203", "friend");
		app.login(me);
		String first = StoryBackend.publish(friend);
		String second = StoryBackend.publish(friend);
		String seen = StoryBackend.publish(friend);
		long now = app.getRunningTime();
		app.getStoryCore().getStoryFeedStore().upsertFeed(me.getUid(), StoryBackend.localStory(app, friend, first, now - 3000));
		app.getStoryCore().getStoryFeedStore().upsertFeed(me.getUid(), StoryBackend.localStory(app, friend, second, now - 2000));
		Feed viewed = StoryBackend.localStory(app, friend, seen, now - 1000);
		viewed.setViewed(true);
		app.getStoryCore().getStoryFeedStore().upsertFeed(me.getUid(), viewed);

		// the intents the story page builds for a row of the friend
		Intent allIntent = new IntentHelper.IntentBuilder(app, AllStoryDetailsActivity.class).withFriendInfoId(friend.getUid()).build();
		Intent recentIntent = new IntentHelper.IntentBuilder(app, LastUpdateStoryDetailsActivity.class).withFriendInfoId(friend.getUid()).build();
		assertEquals(1, pages(Robolectric.buildActivity(AllStoryDetailsActivity.class, allIntent).setup().get()));
		assertEquals(2, pages(Robolectric.buildActivity(LastUpdateStoryDetailsActivity.class, recentIntent).setup().get()));
		// the recent screen's first page has now been seen: it is in all stories too
		assertEquals(2, pages(Robolectric.buildActivity(AllStoryDetailsActivity.class, allIntent).setup().get()));
	}

	private static int pages(Activity screen) {
		assertFalse(screen.isFinishing());
		return ((NoScrollViewPager) screen.findViewById(R.id.wemeet_map_stroage)).getAdapter().getCount();
	}
}
