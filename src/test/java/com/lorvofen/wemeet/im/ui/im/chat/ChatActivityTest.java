/*
 * Types a text into the chat, clicks the view that sends it, and then follows the message. It
 * checks that the message is stored, reaches status 2, and is received by the friend containing
 * the typed text. Both friendships are set up front. The core service's binder is registered for
 * the bind intent the chat uses, and the chat is opened toward Moon. After the click the input box
 * must be empty. Sun's core service is then destroyed, Moon's session starts, and Moon's store is
 * polled until the message appears.
 */
package com.lorvofen.wemeet.im.ui.im.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.widget.EditText;

import com.lorvofen.wemeet.R;
import com.lorvofen.wemeet.im.core.entity.account.User;
import com.lorvofen.wemeet.im.core.entity.chat.UserMessage;
import com.lorvofen.wemeet.im.core.store.MessageDao;
import com.lorvofen.wemeet.im.core.service.WeMeetCoreService;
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

/** A text typed in the 1:1 chat is acked by the server and reaches the friend. */
@RunWith(RobolectricTestRunner.class)
public class ChatActivityTest {

	@BeforeClass
	public static void startBackend() throws Exception {
		BackendServer.start();
	}

	@AfterClass
	public static void stopBackend() {
		BackendServer.stop();
	}

	@Test
	public void textIsDeliveredToTheFriend() throws Exception {
		WeMeetApplication app = (WeMeetApplication) RuntimeEnvironment.getApplication();
		User moon = Users.register(app, "13800000442", "Moon");
		User sun = Users.logIn(app, "13800000441", "Sun");
		Users.befriend(app, sun, moon);
		Users.befriend(app, moon, sun);
		// The controller gives access to the running service, for its binder and for destroying it
		// later.
		ServiceController<WeMeetCoreService> core = Users.online(app);
		// the chat binds the service with the friend's id as data, and gets the chat binder
		Intent bind = new Intent(app, WeMeetCoreService.class).setAction("com.lorvofen.wemeet.service.msg")
				.setData(Uri.parse(String.valueOf(moon.getUid())));
		// Hands the binder the service returns for this exact intent to any bindService call made
		// with it.
		Shadows.shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
				new ComponentName(app, WeMeetCoreService.class), core.get().onBind(bind));

		ChatActivity chat = Robolectric.buildActivity(ChatActivity.class,
				new Intent().putExtra("com.lorvofen.wemeet.extra.chat", moon.getUid())).setup().get();
		// Runs what setup posted to the main looper before the input is used.
		ShadowLooper.idleMainLooper();
		EditText input = (EditText) chat.findViewById(R.id.wowo_im_chat_input);
		input.setText("hello moon");
		// This view acts as send: its click takes the input text and clears the box, as the next
		// assertion checks.
		chat.findViewById(R.id.wowo_imchat_chat_camera_tip).performClick();
		assertEquals("", input.getText().toString());

		List<UserMessage> sent = null;
		// Waits up to 10 s for the newest Sun-to-Moon message to reach status 2. The null and
		// empty checks guard get(0).
		for (long end = System.currentTimeMillis() + 10000; (sent == null || sent.isEmpty() || sent.get(0).getDeliveryStatus() != 2)
				&& System.currentTimeMillis() < end; Thread.sleep(50)) {
			ShadowLooper.idleMainLooper();
			sent = messages(app, sun, moon);
		}
		assertEquals(1, sent.size());
		assertEquals(2, sent.get(0).getDeliveryStatus());

		// Sun's service is destroyed so that Moon's session comes online with its own.
		core.destroy();
		app.login(moon);
		Users.online(app);
		List<UserMessage> received = null;
		for (long end = System.currentTimeMillis() + 15000; (received == null || received.isEmpty()) && System.currentTimeMillis() < end; Thread.sleep(50)) {
			ShadowLooper.idleMainLooper();
			received = messages(app, moon, sun);
		}
		assertEquals(1, received.size());
		// Only containment of the typed text is checked; on failure the assertion shows the stored
		// body.
		assertTrue(received.get(0).getMessage(), received.get(0).getMessage().contains("hello moon"));
	}

	/** The 1:1 chat as its screen pages it, newest first. */
	private static List<UserMessage> messages(WeMeetApplication app, User me, User friend) {
		List<UserMessage> list = new ArrayList<UserMessage>();
		// Takes the first page: offset 0, at most 20 rows, and Long.MAX_VALUE as the last
		// argument. The cursor is closed once its rows are copied.
		Cursor cursor = app.getCoreClient().getMessageDao().queryChatMessagesPage(me.getUid(), friend.getUid(), 0, 20, Long.MAX_VALUE);
		while (cursor.moveToNext()) {
			list.add(MessageDao.toUserMessage(cursor));
		}
		cursor.close();
		return list;
	}
}
