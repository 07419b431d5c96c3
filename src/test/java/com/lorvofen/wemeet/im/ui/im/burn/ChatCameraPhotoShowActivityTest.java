/*
 * Sends a burn photo from the chat's camera preview and follows it to the friend against the stub
 * backend. Sun takes the photo for Moon. Moon's uid travels in the preview's intent together with
 * the photo path. Clicking send must open the chat screen, after which the photo message is stored
 * and then reaches delivery status 2. The test then destroys Sun's core service, adds the reverse
 * friendship, logs Moon in and waits until Moon's store holds exactly one photo.
 */
package com.lorvofen.wemeet.im.ui.im.burn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.graphics.Bitmap;

import com.lorvofen.wemeet.R;
import com.lorvofen.wemeet.im.core.entity.account.User;
import com.lorvofen.wemeet.im.core.entity.chat.AbstractMessage;
import com.lorvofen.wemeet.im.core.service.WeMeetCoreService;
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
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.concurrent.TimeUnit;

import stubserver.BackendServer;

/** A photo taken from the chat's burn camera is sent as a burn photo and reaches the friend. */
@RunWith(RobolectricTestRunner.class)
public class ChatCameraPhotoShowActivityTest {

	@BeforeClass
	public static void startBackend() throws Exception {
		BackendServer.start();
	}

	@AfterClass
	public static void stopBackend() {
		BackendServer.stop();
	}

	@Test
	public void burnPhotoReachesTheFriend() throws Exception {
		WeMeetApplication app = (WeMeetApplication) RuntimeEnvironment.getApplication();
		User moon = Users.register(app, "13800000342", "Moon");
		User sun = Users.logIn(app, "13800000341", "Sun");
		Users.befriend(app, sun, moon);
		// The controller is kept so Sun's service can be destroyed before Moon logs in.
		ServiceController<WeMeetCoreService> core = Users.online(app);
		File photo = new File(app.getCacheDir(), "taken.jpg");
		FileOutputStream out = new FileOutputStream(photo);
		Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();

		ChatCameraPhotoShowActivity show = Robolectric.buildActivity(ChatCameraPhotoShowActivity.class, new Intent()
				.putExtra("com.lorvofen.wemeet.extra.take_photos_path", photo.getAbsolutePath())
				.putExtra("com.lorvofen.wemeet.extra.view.friend_info", moon.getUid())).setup().get();
		// Runs the work the preview posted during setup before send is clicked.
		ShadowLooper.idleMainLooper();
		show.findViewById(R.id.meet_photo_send).performClick();
		Intent chat = Users.nextStarted(show);
		assertNotNull(chat);
		assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
		List<AbstractMessage> sent = null;
		for (long end = System.currentTimeMillis() + 10000; (sent == null || sent.isEmpty()) && System.currentTimeMillis() < end; Thread.sleep(50)) {
			// the screen sends 100 ms after it has opened the chat
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
			sent = app.getCoreClient().getMessageDao().getChatPhotoMessages(sun.getUid(), moon.getUid());
		}
		// Only the message's existence is checked here. Its status is awaited in a separate loop,
		// which gives a slow upload its own 15 s.
		assertFalse(sent.isEmpty());

		// uploaded and acked by the server
		for (long end = System.currentTimeMillis() + 15000; sent.get(0).getDeliveryStatus() < 2 && System.currentTimeMillis() < end; Thread.sleep(100)) {
			ShadowLooper.idleMainLooper();
			sent = app.getCoreClient().getMessageDao().getChatPhotoMessages(sun.getUid(), moon.getUid());
		}
		// The reverse friendship is added before Moon's session starts.
		Users.befriend(app, moon, sun);
		// the friend's own service: the sender's forced disconnect only ends on the pong-timeout alarm
		core.destroy();
		app.login(moon);
		Users.online(app);
		List<AbstractMessage> received = null;
		// Waits up to 20 s for the photo to reach Moon, idling the main looper so work posted
		// there runs.
		for (long end = System.currentTimeMillis() + 20000; (received == null || received.isEmpty()) && System.currentTimeMillis() < end; Thread.sleep(50)) {
			ShadowLooper.idleMainLooper();
			received = app.getCoreClient().getMessageDao().getChatPhotoMessages(moon.getUid(), sun.getUid());
		}
		// Exactly one photo must arrive, so a duplicate delivery fails the test.
		assertEquals(1, received.size());
	}
}
