/*
 * Registers a real account on the running backend over HTTP, logs it in and drives
 * StoryQueueService by hand. A sync record is inserted, the start intent the app fired is taken
 * from the shadow application and passed to startCommand, and runQueue polls the record until its
 * status is 2. publish does this for a feed, and the comment and delete tests publish a story
 * first before queueing their own item. A separate test serves a chunked file from a local JDK
 * HttpServer to check that HttpUtils keeps a download that has no Content-Length.
 */
package com.lorvofen.wemeet.story.core.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.lorvofen.wemeet.im.core.AssetDatabaseHelper;
import com.lorvofen.wemeet.im.core.ImDatabaseHelper;
import com.lorvofen.wemeet.im.core.entity.account.User;
import com.lorvofen.wemeet.preference.WeMeetApplication;
import com.lorvofen.wemeet.search.core.SearchDatabase;
import com.lorvofen.wemeet.story.core.ProcessSingletons;
import com.lorvofen.wemeet.story.core.StoryDatabase;
import com.lorvofen.wemeet.story.core.api.FeedApi;
import com.lorvofen.wemeet.story.core.comment.SyncDao;
import com.lorvofen.wemeet.story.core.entity.qiniu.QiniuUploader;
import com.lorvofen.wemeet.story.core.entity.story.Comment;
import com.lorvofen.wemeet.story.core.entity.story.Feed;
import com.lorvofen.wemeet.story.core.entity.story.MediaItem;
import com.lorvofen.wemeet.story.core.entity.user.StoryUser;
import com.lorvofen.wemeet.utils.HttpUtils;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import stubserver.BackendServer;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The story queue against the backend replacement: a queued story is uploaded through the qiniu
 * SDK and takes the server's id, a comment on it is sent once the story is there, and a deleted
 * story is hidden at once and then removed from the server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = WeMeetApplication.class)
public class StoryQueueServiceTest {

	@Before
	public void openOwnDatabases() {
		// The listed singletons are forgotten so each test opens its databases anew, and the
		// static uploadManager is cleared so it holds nothing from an earlier test.
		ProcessSingletons.forget(StoryDatabase.class, SearchDatabase.class, ImDatabaseHelper.class, AssetDatabaseHelper.class);
		QiniuUploader.uploadManager = null;
	}

	/**
	 * Kept from startServer so post can read the backend's HTTP port.
	 */
	private static BackendServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		server = BackendServer.start();
	}

	@AfterClass
	public static void stopServer() {
		BackendServer.stop();
	}

	@Test
	public void queuedStoryIsUploadedAndMarkedDone() throws Exception {
		WeMeetApplication app = (WeMeetApplication) RuntimeEnvironment.getApplication();
		User me = register();
		app.login(me);
		ServiceController<StoryQueueService> service = Robolectric.buildService(StoryQueueService.class).create();

		Feed feed = newStory(app, me);
		String localId = publish(app, service, feed);

		// Type 1 is the feed record that publish inserted, and status 2 means the queue finished
		// it.
		assertEquals(2, app.getStoryCore().getSyncDao().getSyncStatus(me.getUid(), 1, localId));
		Feed published = app.getStoryCore().getStoryFeedStore().getFeedByLocalId(Long.parseLong(localId));
		assertNotNull(published);
		// The feed was queued with the running time as its id. A different id after upload shows
		// the stored feed took the id the server returned.
		assertTrue(!feed.getFeedId().equals(published.getFeedId()));
		service.destroy();
	}

	@Test
	public void commentOnAPublishedStoryIsSentAndTakesTheServerId() throws Exception {
		WeMeetApplication app = (WeMeetApplication) RuntimeEnvironment.getApplication();
		User me = register();
		app.login(me);
		ServiceController<StoryQueueService> service = Robolectric.buildService(StoryQueueService.class).create();
		String feedLocalId = publish(app, service, newStory(app, me));

		Comment comment = new Comment();
		// Direction 2 and a local target of the feed's local id tie the comment to the story
		// published above. The local_comment_ prefix marks the id as not yet from the server.
		comment.setAuthor(StoryUser.copy(me));
		comment.setStatus(0);
		comment.setCommentDirection(2);
		comment.setCommentLocalTo(Long.parseLong(feedLocalId));
		comment.setContent("nice");
		comment.setId("local_comment_" + app.getRunningTime());
		SyncDao queue = app.getStoryCore().getSyncDao();
		assertTrue(queue.insertCommentSync(me.getUid(), comment));
		// The story's own record is already done, so the comment is taken as the first pending
		// item.
		String commentLocalId = queue.getPendingSyncItems(me.getUid()).get(0).getSyncId();
		// The comment's record is type 2.
		runQueue(service, shadowOf(app).getNextStartedService(), queue, me.getUid(), 2, commentLocalId);

		assertEquals(2, queue.getSyncStatus(me.getUid(), 2, commentLocalId));
		Comment sent = app.getStoryCore().getCommentDao().getCommentByLocalId(commentLocalId);
		assertEquals("nice", sent.getContent());
		assertTrue(!sent.getCommentId().startsWith("local_comment_"));
		service.destroy();
	}

	@Test
	public void deletedStoryIsHiddenAndRemovedFromTheServer() throws Exception {
		WeMeetApplication app = (WeMeetApplication) RuntimeEnvironment.getApplication();
		User me = register();
		app.login(me);
		ServiceController<StoryQueueService> service = Robolectric.buildService(StoryQueueService.class).create();
		String localId = publish(app, service, newStory(app, me));
		Feed published = app.getStoryCore().getStoryFeedStore().getFeedByLocalId(Long.parseLong(localId));

		SyncDao queue = app.getStoryCore().getSyncDao();
		// The delete record is keyed by both the server feed id and the local id.
		assertTrue(queue.insertSyncRecord(me.getUid(), published.getFeedId(), Long.parseLong(localId)));
		// hidden at once, before the server hears of it
		assertEquals(1, app.getStoryCore().getStoryFeedStore().getFeedByLocalId(Long.parseLong(localId)).getStatus());
		// Type 4 is the delete record.
		runQueue(service, shadowOf(app).getNextStartedService(), queue, me.getUid(), 4, localId);

		assertEquals(2, queue.getSyncStatus(me.getUid(), 4, localId));
		// the server answers an error envelope for a story it no longer has
		assertTrue(new FeedApi(app).getFeed(published.getFeedId()).getCode() != 0);
		service.destroy();
	}

	@Test
	public void storyFileSentWithoutContentLengthIsKept() throws Exception {
		// a chunked answer, as a CDN gives, has no Content-Length
		HttpServer cdn = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		cdn.createContext("/", ex -> {
			// A length of 0 in sendResponseHeaders makes the JDK server use chunked encoding, so
			// the three bytes arrive with no Content-Length header.
			ex.sendResponseHeaders(200, 0);
			ex.getResponseBody().write(new byte[]{1, 2, 3});
			ex.close();
		});
		cdn.start();
		try {
			File local = new File(RuntimeEnvironment.getApplication().getFilesDir(), "story.mp4");
			// Called with a null third argument. The download must be reported good, and the file
			// must hold exactly the three bytes sent.
			assertTrue(HttpUtils.downloadFileVerified("http://127.0.0.1:" + cdn.getAddress().getPort() + "/v.mp4",
					local.getPath(), null));
			assertEquals(3, local.length());
		} finally {
			cdn.stop(0);
		}
	}

	private static Feed newStory(WeMeetApplication app, User me) throws Exception {
		File photo = new File(app.getFilesDir(), "story.jpg");
		OutputStream out = new FileOutputStream(photo);
		// A few bytes are written to story.jpg so the media has a local file to upload. Its
		// content is never checked.
		out.write(new byte[]{(byte) 0xff, (byte) 0xd8, 1, 2, 3, (byte) 0xff, (byte) 0xd9});
		out.close();
		Feed feed = new Feed();
		// The running time serves as the feed's provisional id, which the first test expects the
		// server's id to replace.
		feed.setFeedId(String.valueOf(app.getRunningTime()));
		feed.setDirection(2);
		feed.setAuthor(StoryUser.copy(me));
		MediaItem media = new MediaItem();
		media.setOriginLocalUri(photo.getAbsolutePath());
		media.setTimeLength(3);
		feed.setMedia(media);
		return feed;
	}

	/** Queues the story as the camera screens do and runs the queue; returns its local id. */
	private static String publish(WeMeetApplication app, ServiceController<StoryQueueService> service, Feed feed) throws Exception {
		long uid = app.getLoginUser().getUid();
		SyncDao queue = app.getStoryCore().getSyncDao();
		assertTrue(queue.insertFeedSync(uid, feed));
		// The new record is taken as the first pending media item, so an earlier unfinished item
		// would be picked instead.
		String localId = queue.getPendingMediaSyncItems(uid).get(0).getSyncId();
		runQueue(service, shadowOf(app).getNextStartedService(), queue, uid, 1, localId);
		return localId;
	}

	/** Hands the queue's start intent to the service once, as the app does, and waits until the item is done (status 2). */
	private static void runQueue(ServiceController<StoryQueueService> service, Intent start, SyncDao queue,
			long uid, int type, String syncId) throws Exception {
		assertEquals("com.lorvofen.wemeet.story.action.queue.start", start.getAction());
		// The service gets the start intent once, with flags 0 and start id 1. Other started
		// intents are not replayed.
		service.withIntent(start).startCommand(0, 1);
		long deadline = System.currentTimeMillis() + 20000;
		// Polls every 50 ms for up to 20 seconds. On timeout it returns without failing, and the
		// callers' status checks report the problem.
		while (queue.getSyncStatus(uid, type, syncId) != 2 && System.currentTimeMillis() < deadline) {
			// the SDK reports the upload's completion on the main looper
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
	}

	/** Registers a new account on the backend replacement; returns it with uid and token. */
	private static User register() throws Exception {
		// Builds an 11-digit number from the nanosecond clock so each run registers a new account.
		// For example, nanoTime 123456789012 keeps its last seven digits, 6789012, giving
		// 13806789012.
		String tel = String.valueOf(13800000000L + System.nanoTime() % 10000000);
		post("/v1/sms/send_reg_code", "telephone=" + tel);
		// The verification code is read from the backend's own record of the code it sent to that
		// number.
		String reply = post("/v1/user/register_user", "telephone=" + tel + "&vcode=" + BackendServer.smsCode(tel)
				+ "&password=secret&nickname=teller");
		// uid and token are pulled from the JSON reply by regex: uid must be digits and token a
		// quoted string. The whole reply is the failure message if either is missing.
		Matcher uid = Pattern.compile("\"uid\":(\\d+)").matcher(reply);
		Matcher token = Pattern.compile("\"token\":\"([^\"]+)\"").matcher(reply);
		assertTrue(reply, uid.find() && token.find());
		User user = new User();
		user.setUid(Long.parseLong(uid.group(1)));
		user.setToken(token.group(1));
		user.setNickname("teller");
		return user;
	}

	private static String post(String path, String form) throws Exception {
		// A plain form POST to the backend on localhost. getInputStream throws an IOException for
		// an HTTP error status, so a failed call ends the test.
		HttpURLConnection http = (HttpURLConnection) new URL("http://127.0.0.1:" + server.getHttpPort() + path).openConnection();
		http.setDoOutput(true);
		http.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		OutputStream out = http.getOutputStream();
		out.write(form.getBytes("UTF-8"));
		out.close();
		InputStream in = http.getInputStream();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		// Reads in 4 KB chunks until read returns -1 at the end of the stream, then decodes the
		// whole reply as UTF-8.
		for (int n; (n = in.read(buf)) > 0; ) {
			bytes.write(buf, 0, n);
		}
		in.close();
		return bytes.toString("UTF-8");
	}
}
