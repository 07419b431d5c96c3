/*
 * Runs against the stub backend. Two users register, each connects to the message stream and adds
 * the other, and the friend publishes a story. The first user then logs in, befriends, and polls
 * the feed API until the list is not empty. The feeds are saved locally and the media host config
 * is refreshed. The story queue service is started, and the main looper is idled until the
 * friend's feed is ready locally. That feed must be the published story, with a file whose bytes
 * equal StoryBackend.JPEG.
 */
package com.lorvofen.wemeet.story.core.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.lorvofen.juweimi.Connection;
import com.lorvofen.juweimi.ConnectionConfiguration;
import com.lorvofen.wemeet.im.core.ImDatabaseHelper;
import com.lorvofen.wemeet.im.core.entity.account.User;
import com.lorvofen.wemeet.preference.WeMeetApplication;
import com.lorvofen.wemeet.story.core.ProcessSingletons;
import com.lorvofen.wemeet.story.core.QiniuConfigHolder;
import com.lorvofen.wemeet.story.core.StoryDatabase;
import com.lorvofen.wemeet.story.core.api.FeedApi;
import com.lorvofen.wemeet.story.core.entity.story.Feed;
import com.lorvofen.wemeet.story.ui.StoryBackend;
import com.lorvofen.wemeet.support.Users;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import stubserver.BackendServer;

/** Auto download: a story a friend publishes is synced and its photo fetched by the story queue without a tap. */
@RunWith(RobolectricTestRunner.class)
public class AutoDownloadTest {

	/**
	 * Kept so that connect can read the stream port.
	 */
	private static BackendServer server;

	@BeforeClass
	public static void startBackend() throws Exception {
		server = BackendServer.start();
	}

	@AfterClass
	public static void stopBackend() {
		BackendServer.stop();
	}

	@Before
	public void forgetDatabases() {
		// Only the story and IM database singletons are reset before this test.
		ProcessSingletons.forget(StoryDatabase.class, ImDatabaseHelper.class);
	}

	@Test
	public void friendsNewStoryIsDownloaded() throws Exception {
		WeMeetApplication app = (WeMeetApplication) RuntimeEnvironment.getApplication();
		User me = Users.register(app, "13900000209", "me");
		User friend = Users.register(app, "13900000210", "friend");
		// each asks the other on the message stream: the server makes them friends
		Connection mine = connect(me, friend);
		// Both connections stay open until the end of the test.
		Connection theirs = connect(friend, me);
		String story = StoryBackend.publish(friend);

		// Login comes after the friend has published, so from here on the app acts as me.
		app.login(me);
		Users.befriend(app, me, friend);
		// the story page's sync: my list from the server, and the media host
		FeedApi api = new FeedApi(app);
		// Polls every 100 ms for up to 10 seconds until the server lists at least one feed.
		List<Feed> feeds = api.listMyFeeds("0");
		for (long end = System.currentTimeMillis() + 10000; feeds.isEmpty() && System.currentTimeMillis() < end; Thread.sleep(100)) {
			feeds = api.listMyFeeds("0");
		}
		// Saved under my uid, so the queue started below finds the feeds in the local store.
		app.getStoryCore().getStoryFeedStore().saveFeeds(me.getUid(), feeds);
		QiniuConfigHolder.getInstance().refreshConfig(app);

		ServiceController<StoryQueueService> service = StoryBackend.startQueue(new Intent("com.lorvofen.wemeet.story.action.queue.start"));
		List<Feed> ready = app.getStoryCore().getStoryFeedStore().getFeedsByAuthor(friend.getUid(), false);
		// At most 200 passes of 50 ms each, about 10 seconds. Each pass runs the queued
		// main-looper tasks before checking the store again.
		for (int i = 0; ready.isEmpty() && i < 200; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
			ready = app.getStoryCore().getStoryFeedStore().getFeedsByAuthor(friend.getUid(), false);
		}
		assertEquals(1, ready.size());
		assertEquals(story, ready.get(0).getFeedId());
		// The whole downloaded file is read and compared byte for byte with the published image.
		assertArrayEquals(StoryBackend.JPEG, Files.readAllBytes(new File(ready.get(0).getMedia().getOriginalLocalUri()).toPath()));
		// The service is destroyed and both connections are closed so nothing is left running
		// after the test.
		service.destroy();
		mine.disconnect();
		theirs.disconnect();
	}

	private static Connection connect(User user, User other) throws Exception {
		ConnectionConfiguration config = new ConnectionConfiguration("127.0.0.1", server.getStreamPort(), "127.0.0.1");
		config.setReconnectionAllowed(false);
		Connection phone = new Connection(config);
		phone.login("127.0.0.1", String.valueOf(user.getUid()), user.getToken(), "android");
		phone.getRoster().createEntry(other.getUid() + "@127.0.0.1", "hello", other.getNickname(), null, null);
		return phone;
	}
}
