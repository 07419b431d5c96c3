/*
 * Checks that a screenshot taken while a chat is open is reported to the friend. A content
 * provider registered under the media store authority answers each query with one row in the
 * Screenshots bucket, stamped with the current time. A change notification on the external images
 * URI then leads the open chat to send a notice. Moon's chat toward Sun sends it, and the test
 * waits until the notice reaches status 2. The test then switches to Sun and expects one incoming
 * message in screenshot mode. The chat binds the core service with the friend's uid as its data
 * URI, so that binding is registered on the shadow application before the chat opens.
 */
package com.lorvofen.wemeet.im.ui.im.burn;

import static org.junit.Assert.assertEquals;

import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.lorvofen.juweimi.packet.Message;
import com.lorvofen.wemeet.im.core.entity.account.User;
import com.lorvofen.wemeet.im.core.entity.chat.UserMessage;
import com.lorvofen.wemeet.im.core.service.WeMeetCoreService;
import com.lorvofen.wemeet.im.core.store.MessageDao;
import com.lorvofen.wemeet.im.ui.im.chat.ChatActivity;
import com.lorvofen.wemeet.preference.WeMeetApplication;
import com.lorvofen.wemeet.support.Users;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import stubserver.BackendServer;

/** A screenshot taken while the burn chat is open is reported to the friend as a screenshot notice. */
@RunWith(RobolectricTestRunner.class)
public class ScreenshotObserverTest {

	/** The device's media store, holding one screenshot that was just saved. */
	public static class MediaStoreWithScreenshot extends ContentProvider {
		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// Only the bucket name and date-taken columns exist. Projection, selection and order
			// are ignored, so every query returns this single row.
			MatrixCursor images = new MatrixCursor(new String[]{"bucket_display_name", "datetaken"});
			// The date is the current time as a string, so the row looks freshly taken whenever it
			// is queried.
			images.addRow(new Object[]{"Screenshots", String.valueOf(System.currentTimeMillis())});
			return images;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			// Writes are not supported here: insert returns null, and delete and update report
			// zero rows.
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@BeforeClass
	public static void startBackend() throws Exception {
		BackendServer.start();
	}

	@AfterClass
	public static void stopBackend() {
		BackendServer.stop();
	}

	@Test
	public void screenshotInTheChatIsReportedToTheFriend() throws Exception {
		WeMeetApplication app = (WeMeetApplication) RuntimeEnvironment.getApplication();
		User sun = Users.register(app, "13800000741", "Sun");
		User moon = Users.logIn(app, "13800000742", "Moon");
		Users.befriend(app, moon, sun);
		ServiceController<WeMeetCoreService> core = Users.online(app);
		// The intent must match the one the chat binds with: the same action, and Sun's uid as
		// data.
		Intent bind = new Intent(app, WeMeetCoreService.class).setAction("com.lorvofen.wemeet.service.msg")
				.setData(Uri.parse(String.valueOf(sun.getUid())));
		// Without this, Robolectric has no service for bindService; here that exact intent gets
		// the core service's own binder.
		Shadows.shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
				new ComponentName(app, WeMeetCoreService.class), core.get().onBind(bind));
		// Installs the provider under the media store authority, so the content resolver routes
		// media queries to it.
		Robolectric.setupContentProvider(MediaStoreWithScreenshot.class, MediaStore.AUTHORITY);

		Robolectric.buildActivity(ChatActivity.class, new Intent().putExtra("com.lorvofen.wemeet.extra.chat", sun.getUid())).setup();
		ShadowLooper.idleMainLooper();
		// Reports a change to the media store's images, which is what prompts the query of the
		// provider above.
		app.getContentResolver().notifyChange(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null);

		List<UserMessage> sent = null;
		// Waits up to 10 s for Moon's newest message toward Sun to reach status 2.
		for (long end = System.currentTimeMillis() + 10000; (sent == null || sent.isEmpty() || sent.get(0).getDeliveryStatus() != 2)
				&& System.currentTimeMillis() < end; Thread.sleep(50)) {
			ShadowLooper.idleMainLooper();
			sent = messages(app, moon, sun);
		}
		// Exactly one message is expected: the notice and nothing else.
		assertEquals(1, sent.size());
		assertEquals(2, sent.get(0).getDeliveryStatus());

		Users.befriend(app, sun, moon);
		// Moon's core service is destroyed before Sun's session comes online with its own.
		core.destroy();
		app.login(sun);
		Users.online(app);
		List<UserMessage> told = null;
		for (long end = System.currentTimeMillis() + 15000; (told == null || told.isEmpty()) && System.currentTimeMillis() < end; Thread.sleep(50)) {
			ShadowLooper.idleMainLooper();
			told = messages(app, sun, moon);
		}
		assertEquals(1, told.size());
		// On Sun's side the notice keeps its screenshot mode and has direction 0.
		assertEquals(Message.Mode.screenshot.ordinal(), told.get(0).getMode());
		assertEquals(0, told.get(0).getDirection());
	}

	/**
	 * Reads one page of at most 20 messages, starting at offset 0, with Long.MAX_VALUE as the last
	 * argument. It converts each row and closes the cursor, so callers get a plain list.
	 */
	private static List<UserMessage> messages(WeMeetApplication app, User me, User friend) {
		List<UserMessage> list = new ArrayList<UserMessage>();
		Cursor cursor = app.getCoreClient().getMessageDao().queryChatMessagesPage(me.getUid(), friend.getUid(), 0, 20, Long.MAX_VALUE);
		while (cursor.moveToNext()) {
			list.add(MessageDao.toUserMessage(cursor));
		}
		cursor.close();
		return list;
	}
}
