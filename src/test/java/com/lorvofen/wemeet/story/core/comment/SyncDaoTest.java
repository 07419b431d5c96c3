/*
 * Before each test, resets the databases and logs in uid 7, then works with the story_sync queue
 * through the story core's SyncDao. The first test queues a feed that has local media and checks
 * the service start intent. It saves the feed again, checks that one pending item of sync type 1
 * holds the feed's local row id, and marks that item done. The second test queues a download for
 * author 42 as type 6 and clears it.
 */
package com.lorvofen.wemeet.story.core.comment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.lorvofen.wemeet.im.core.AssetDatabaseHelper;
import com.lorvofen.wemeet.im.core.ImDatabaseHelper;
import com.lorvofen.wemeet.im.core.entity.account.User;
import com.lorvofen.wemeet.preference.WeMeetApplication;
import com.lorvofen.wemeet.search.core.SearchDatabase;
import com.lorvofen.wemeet.story.core.ProcessSingletons;
import com.lorvofen.wemeet.story.core.StoryDatabase;
import com.lorvofen.wemeet.story.core.entity.item.SyncItem;
import com.lorvofen.wemeet.story.core.entity.story.Feed;
import com.lorvofen.wemeet.story.core.entity.story.MediaItem;
import com.lorvofen.wemeet.story.core.entity.user.StoryUser;
import com.lorvofen.wemeet.story.core.service.StoryQueueService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;

/**
 * The story queue (story_sync): a published story waits as one pending row until the upload
 * marks it done, and the manual download queue can be dropped as a whole.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = WeMeetApplication.class)
public class SyncDaoTest {

	/**
	 * The owner uid for every queue call, and the uid logged in before each test.
	 */
	private static final long ME = 7L;

	private WeMeetApplication app;

	@Before
	public void logIn() {
		// The reset comes before login, so the databases opened from here on belong to this test's
		// application.
		ProcessSingletons.forget(StoryDatabase.class, SearchDatabase.class, ImDatabaseHelper.class, AssetDatabaseHelper.class);
		app = (WeMeetApplication) RuntimeEnvironment.getApplication();
		User me = new User();
		me.setUid(ME);
		me.setNickname("me");
		app.login(me);
	}

	@Test
	public void publishedStoryIsQueuedOnceUntilItsUploadIsDone() {
		SyncDao queue = app.getStoryCore().getSyncDao();
		Feed feed = new Feed();
		feed.setFeedId("1001");
		feed.setDirection(2);
		// Copied from the user that login set up, so the author is uid 7.
		feed.setAuthor(StoryUser.copy(app.getLoginUser()));
		MediaItem media = new MediaItem();
		// A local origin path, as a story still waiting for upload has.
		media.setOriginLocalUri("/sdcard/story.jpg");
		media.setTimeLength(3);
		feed.setMedia(media);

		assertTrue(queue.insertFeedSync(ME, feed));
		// Robolectric records started services instead of running them, so the start request can
		// be read back here.
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(StoryQueueService.class.getName(), started.getComponent().getClassName());
		assertEquals("com.lorvofen.wemeet.story.action.queue.start", started.getAction());

		// saving the same story again keeps one row per (story, type, user)
		assertTrue(queue.insertFeedSyncOnly(ME, feed));
		List<SyncItem> pending = queue.getPendingMediaSyncItems(ME);
		assertEquals(1, pending.size());
		SyncItem item = pending.get(0);
		assertEquals(1, item.getSyncType());
		// The sync id is the feed's local row id as text, not the server feed id "1001".
		assertEquals(String.valueOf(app.getStoryCore().getStoryFeedStore().getLocalIdByFeedId("1001")), item.getSyncId());
		// A newly queued item starts with its counter at 0.
		assertEquals(0, item.getSyncCounter());

		// the upload thread marks it done (status 2) and raises the counter
		queue.updateSyncStatus(item.getId(), 2, item.getSyncCounter() + 1);
		// Status 2 drops the item from the pending list. A lookup by owner, type 1 and sync id now
		// returns 2.
		assertTrue(queue.getPendingMediaSyncItems(ME).isEmpty());
		assertEquals(2, queue.getSyncStatus(ME, 1, item.getSyncId()));
	}

	@Test
	public void manualDownloadQueueOfAnAuthorIsDroppedAsAWhole() {
		SyncDao queue = app.getStoryCore().getSyncDao();
		// 42 is queued as the author, becoming an item of type 6 whose sync id is "42".
		assertTrue(queue.addSyncTask(ME, 42L));
		List<SyncItem> downloads = queue.getDeleteSyncItems(ME);
		assertEquals(1, downloads.size());
		assertEquals(6, downloads.get(0).getSyncType());
		assertEquals("42", downloads.get(0).getSyncId());

		// outside mode over mobile data ends the manual download queue
		assertTrue(queue.clearDeleteSyncs(ME));
		// After clearing, no type-6 items are left for this owner.
		assertTrue(queue.getDeleteSyncItems(ME).isEmpty());
	}
}
