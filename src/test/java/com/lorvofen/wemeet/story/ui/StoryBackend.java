package com.lorvofen.wemeet.story.ui;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Looper;

import com.lorvofen.wemeet.im.core.entity.account.User;
import com.lorvofen.wemeet.preference.WeMeetApplication;
import com.lorvofen.wemeet.story.core.entity.story.Feed;
import com.lorvofen.wemeet.story.core.entity.story.MediaItem;
import com.lorvofen.wemeet.story.core.entity.user.StoryUser;
import com.lorvofen.wemeet.story.core.service.StoryQueueService;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubserver.BackendServer;

/** Test helper: stories on the backend replacement, the story queue's first start, and waiting on the main looper. */
public final class StoryBackend {

	/**
	 * Starts with FF D8 and ends with FF D9, the JPEG start and end markers, with three filler
	 * bytes between.
	 */
	public static final byte[] JPEG = {(byte) 0xff, (byte) 0xd8, 1, 2, 3, (byte) 0xff, (byte) 0xd9};

	private StoryBackend() {
	}

	/** Publishes a photo story of the user on the backend (form upload); returns its story id. */
	public static String publish(User user) throws Exception {
		// The key from upload_document names the upload; the form sent to "/" carries it in its
		// key field.
		String key = field(post("/qiniu/upload_document", "token=" + user.getToken() + "&type=0"), "key");
		// The boundary must not occur inside any part; a nanoTime suffix keeps it apart from the
		// key and the image bytes.
		String boundary = "b" + System.nanoTime();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		// Each part opens with "--" and the boundary, then its headers, a blank line and the
		// content; the closing boundary ends with "--".
		body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"key\"\r\n\r\n" + key + "\r\n"
				+ "--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"s.jpg\"\r\n\r\n")
				.getBytes("UTF-8"));
		body.write(JPEG);
		body.write(("\r\n--" + boundary + "--\r\n").getBytes("UTF-8"));
		return field(send("/", "multipart/form-data; boundary=" + boundary, body.toByteArray()), "story_id");
	}

	/** The story as the app keeps it after download: server id, author, local photo. */
	public static Feed localStory(WeMeetApplication app, User author, String storyId, long createdAt) throws Exception {
		File photo = new File(app.getFilesDir(), storyId + ".jpg");
		OutputStream out = new FileOutputStream(photo);
		out.write(JPEG);
		out.close();
		Feed feed = new Feed();
		feed.setFeedId(storyId);
		feed.setTimestamp(createdAt);
		feed.setAuthor(StoryUser.copy(author));
		MediaItem media = new MediaItem();
		media.setOriginLocalUri(photo.getAbsolutePath());
		media.setTimeLength(3);
		feed.setMedia(media);
		return feed;
	}

	/**
	 * Creates the story queue and hands it the start once, as the app does on its first start. Its
	 * new workers are held at their queues' monitors until the start is sent, so none is waiting
	 * yet when it comes: the start must not be lost then.
	 */
	public static ServiceController<StoryQueueService> startQueue(Intent start) {
		// The field names must match StoryQueueService's static fields; a rename fails here at run
		// time through reflection, not at compile time. All three locks are released only after
		// startCommand returns.
		synchronized (ReflectionHelpers.getStaticField(StoryQueueService.class, "uploadMonitor")) {
			synchronized (ReflectionHelpers.getStaticField(StoryQueueService.class, "autoDownloadMonitor")) {
				synchronized (ReflectionHelpers.getStaticField(StoryQueueService.class, "manualDownloadMonitor")) {
					// Flags 0 and start id 1, as for a service's first start.
					return Robolectric.buildService(StoryQueueService.class).create().withIntent(start).startCommand(0, 1);
				}
			}
		}
	}

	/** Runs the main looper until the condition holds (background tasks post their results there). */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		// The condition is checked before each step, so one already true returns at once without
		// running the looper; the deadline is 10 s.
		long deadline = System.currentTimeMillis() + 10000;
		while (!condition.call()) {
			assertTrue("timed out", System.currentTimeMillis() < deadline);
			// idleFor moves the paused looper's clock 50 ms and runs what falls due; the sleep
			// gives background threads real time.
			Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(20);
		}
	}

	public static String post(String path, String form) throws Exception {
		return send(path, "application/x-www-form-urlencoded", form.getBytes("UTF-8"));
	}

	private static String send(String path, String type, byte[] body) throws Exception {
		// start() is asked for the port on every request, so it runs again after the test class
		// has started the backend.
		HttpURLConnection http = (HttpURLConnection) new URL("http://127.0.0.1:"
				+ BackendServer.start().getHttpPort() + path).openConnection();
		http.setDoOutput(true);
		http.setRequestProperty("Content-Type", type);
		OutputStream out = http.getOutputStream();
		out.write(body);
		out.close();
		// HttpURLConnection throws here for an error status, so a rejected request fails the test.
		InputStream in = http.getInputStream();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int n; (n = in.read(buf)) > 0; ) {
			bytes.write(buf, 0, n);
		}
		in.close();
		return bytes.toString("UTF-8");
	}

	private static String field(String json, String name) {
		// A pattern, not a JSON parser: the first "name": wins, and the value ends at the next
		// quote, comma or brace. From {"code":0,"story_id":42} it gives "42"; an escaped quote or
		// a comma inside a string cuts the value short.
		Matcher m = Pattern.compile("\"" + name + "\":\"?([^\",}]+)").matcher(json);
		assertTrue(json, m.find());
		return m.group(1);
	}
}
