/*
 * Runs hot-channel scenarios under Robolectric against a stub backend that is started once for the
 * class, forgetting the story and IM database singletons before each test. The first test
 * registers a channel, makes it a system account, publishes a story and logs in a reader. It then
 * hosts MainStoryFragment and follows the channel tile from a fetch through StoryQueueService to
 * HotSpotActivity. The second test checks that saving system accounts notifies
 * StoryFeedStore.allUri.
 */
package com.lorvofen.wemeet.story.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;

import com.lorvofen.wemeet.R;
import com.lorvofen.wemeet.base.ui.MainStoryFragment;
import com.lorvofen.wemeet.im.core.ImDatabaseHelper;
import com.lorvofen.wemeet.im.core.entity.account.User;
import com.lorvofen.wemeet.preference.WeMeetApplication;
import com.lorvofen.wemeet.story.core.ProcessSingletons;
import com.lorvofen.wemeet.story.core.StoryDatabase;
import com.lorvofen.wemeet.story.core.comment.StoryFeedStore;
import com.lorvofen.wemeet.story.core.entity.story.Story;
import com.lorvofen.wemeet.story.core.entity.story.SystemAccount;
import com.lorvofen.wemeet.story.core.service.StoryQueueService;
import com.lorvofen.wemeet.story.widget.NoScrollViewPager;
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

import java.util.Collections;

import stubserver.BackendServer;

/** Hot channels: a system account's story is listed on the story page, fetched on the first tap and played on the next. */
@RunWith(RobolectricTestRunner.class)
public class HotSpotActivityTest {

	/**
	 * The backend is shared by both tests, so numbers registered in one stay registered for the
	 * rest of the class.
	 */
	@BeforeClass
	public static void startBackend() throws Exception {
		BackendServer.start();
	}

	@AfterClass
	public static void stopBackend() {
		BackendServer.stop();
	}

	@Before
	public void forgetDatabases() {
		ProcessSingletons.forget(StoryDatabase.class, ImDatabaseHelper.class);
	}

	@Test
	public void systemAccountsStoryIsListedAndOpens() throws Exception {
		WeMeetApplication app = (WeMeetApplication) RuntimeEnvironment.getApplication();
		User channel = Users.register(app, "13900001501", "news");
		BackendServer.makeSystemAccount(channel.getUid());
		String story = StoryBackend.publish(channel);
		Users.logIn(app, "13900001502", "reader");

		// A bare FragmentActivity hosts the story page, so no MainActivity is involved.
		FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		MainStoryFragment page = new MainStoryFragment();
		host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, page).commit();
		// Running the pending transaction at once makes page.getView() non-null on the next line.
		host.getSupportFragmentManager().executePendingTransactions();
		final ViewGroup row = (ViewGroup) ((ViewGroup) page.getView().findViewById(R.id.meet_hot_channel)).getChildAt(0);
		// Waits until the row shows exactly one tile and that tile carries a story under
		// story_story_id.
		StoryBackend.waitFor(() -> row.getChildCount() == 1 && row.getChildAt(0).getTag(R.id.story_story_id) != null);

		// first tap: the story is not on the phone yet, the story queue is asked to fetch it
		shadowOf(app).clearStartedServices();
		// Clearing started services first ensures the next started service is the one this click
		// starts.
		row.getChildAt(0).performClick();
		Intent start = shadowOf(app).getNextStartedService();
		assertEquals(StoryQueueService.class.getName(), start.getComponent().getClassName());
		// The controller is kept so the queue service can be destroyed at the end of the test.
		ServiceController<StoryQueueService> queue = StoryBackend.startQueue(start);
		// Polls up to 200 times, idling the main looper and sleeping 50 ms each time (about 10 s),
		// until the tile's story reports the published id as loaded.
		for (int i = 0; !story.equals(((Story) row.getChildAt(0).getTag(R.id.story_story_id)).getFeedLoadedID()); i++) {
			assertTrue("not fetched", i < 200);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}

		// next tap plays the channel
		row.getChildAt(0).performClick();
		// The started activity is read from the host, since the fragment starts activities through
		// it.
		Intent open = shadowOf(host).getNextStartedActivity();
		assertEquals(HotSpotActivity.class.getName(), open.getComponent().getClassName());
		// Robolectric does not launch started activities itself, so the recorded intent is built
		// into a new HotSpotActivity.
		HotSpotActivity screen = Robolectric.buildActivity(HotSpotActivity.class, open).setup().get();
		// The channel has one story, so the pager holds one page.
		assertEquals(1, ((NoScrollViewPager) screen.findViewById(R.id.wemeet_map_stroage)).getAdapter().getCount());
		assertFalse(screen.isFinishing());
		assertTrue(((View) screen.findViewById(R.id.meet_story_photo)).isShown());
		queue.destroy();
	}

	/** Channel accounts saved after their stories: the story page's story cursors (allUri) reload and find them. */
	@Test
	public void savedChannelAccountsReloadTheStoryCursors() {
		WeMeetApplication app = (WeMeetApplication) RuntimeEnvironment.getApplication();
		User me = new User();
		me.setUid(7L);
		// The user is logged in locally with no backend, and uid 7 is the owner id passed to
		// saveSystemAccounts.
		app.login(me);
		SystemAccount channel = new SystemAccount();
		channel.setUid("9");
		channel.setNickname("news");
		assertTrue(app.getStoryCore().getStoryFeedStore().saveSystemAccounts(7L, Collections.singletonList(channel)));
		// The shadow content resolver records every notified URI, and allUri must be among them.
		assertTrue(shadowOf(app.getContentResolver()).getNotifiedUris().stream().anyMatch(n -> n.uri.equals(StoryFeedStore.allUri)));
	}
}
