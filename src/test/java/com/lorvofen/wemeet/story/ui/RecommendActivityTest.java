package com.lorvofen.wemeet.story.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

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

/** A promoted author's story opens in the recommend screen, and plays again once it has been seen. */
@RunWith(RobolectricTestRunner.class)
public class RecommendActivityTest {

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
	public void seenPromotedStoryStillPlays() throws Exception {
		WeMeetApplication app = (WeMeetApplication) RuntimeEnvironment.getApplication();
		User me = Users.register(app, "13900000207", "me");
		User star = Users.register(app, "13900000208", "star");
		app.login(me);
		Feed seen = StoryBackend.localStory(app, star, StoryBackend.publish(star), app.getRunningTime() - 1000);
		seen.setViewed(true);
		app.getStoryCore().getStoryFeedStore().upsertFeed(me.getUid(), seen);

		// the intent the story page builds for the promoted row
		Intent intent = new IntentHelper.IntentBuilder(app, RecommendActivity.class).withFriendInfoId(star.getUid()).build();
		RecommendActivity screen = Robolectric.buildActivity(RecommendActivity.class, intent).setup().get();

		assertEquals(1, ((NoScrollViewPager) screen.findViewById(R.id.wemeet_map_stroage)).getAdapter().getCount());
		assertFalse(screen.isFinishing());
	}
}
