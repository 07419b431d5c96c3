/*
 * Follows one text from send to read receipt against the stub backend, switching a single
 * Robolectric application between two users. Sun sends to Moon through the chat binder bound for
 * Moon, then waits until Sun's copy reaches status 2. The core service is then rebuilt as Moon,
 * who waits for the received copy, binds Sun's chat and opens ChatActivity so the receipt can go
 * out. Finally the service is rebuilt as Sun, and Sun's copy is polled until it reaches status 4.
 */
package com.lorvofen.wemeet.im.ui.im.chat;

import static org.junit.Assert.assertEquals;

import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.IBinder;

import com.lorvofen.wemeet.im.ChatServerAdapter;
import com.lorvofen.wemeet.im.core.entity.account.User;
import com.lorvofen.wemeet.im.core.entity.chat.UserMessage;
import com.lorvofen.wemeet.im.core.service.IChatService;
import com.lorvofen.wemeet.im.core.service.WeMeetCoreService;
import com.lorvofen.wemeet.im.core.store.MessageDao;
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

/** When the friend opens the chat, the sender's text is marked read (status 4) by the read receipt. */
@RunWith(RobolectricTestRunner.class)
public class ChatReadReceiptTest {

	@BeforeClass
	public static void startBackend() throws Exception {
		BackendServer.start();
	}

	@AfterClass
	public static void stopBackend() {
		BackendServer.stop();
	}

	@Test
	public void openingTheChatMarksTheSendersTextRead() throws Exception {
		WeMeetApplication app = (WeMeetApplication) RuntimeEnvironment.getApplication();
		User moon = Users.register(app, "13800000742", "Moon");
		User sun = Users.logIn(app, "13800000741", "Sun");
		// Called in both orders, so each side has the other as a friend before anything is sent.
		Users.befriend(app, sun, moon);
		Users.befriend(app, moon, sun);
		ServiceController<WeMeetCoreService> core = Users.online(app);
		// The binder registered for Moon's chat is wrapped by ChatServerAdapter, and the text is
		// addressed to Moon's uid while Sun is the logged-in user.
		new ChatServerAdapter(IChatService.Stub.asInterface(chatBinding(app, core, moon)), moon.getUid()).sendMessage(moon.getUid(), "are you there");
		// Status 2 is the state the text must reach on Sun's side before the receipt is tested.
		waitForStatus(app, sun, moon, 2);

		// The running service belongs to Sun, so it is destroyed before the login switches; the
		// next Users.online call starts one for Moon.
		core.destroy();
		app.login(moon);
		core = Users.online(app);
		List<UserMessage> received = waitForStatus(app, moon, sun, 2);
		// Moon's page holds exactly the one text Sun sent.
		assertEquals(1, received.size());
		// The returned binder is not needed here; only its registration with the shadow matters,
		// so ChatActivity's bind for Sun gets it.
		chatBinding(app, core, sun);
		Robolectric.buildActivity(ChatActivity.class, new Intent().putExtra("com.lorvofen.wemeet.extra.chat", sun.getUid())).setup();
		// the receipt leaves once the chat has the service
		for (long end = System.currentTimeMillis() + 2000; System.currentTimeMillis() < end; Thread.sleep(50)) {
			// The loop runs for a fixed two seconds rather than until a condition, because nothing
			// in Moon's store shows the receipt leaving.
			ShadowLooper.idleMainLooper();
		}

		core.destroy();
		app.login(sun);
		Users.online(app);
		// Reads Sun's page again after the restart, now waiting for status 4.
		List<UserMessage> sent = waitForStatus(app, sun, moon, 4);
		assertEquals(4, sent.get(0).getDeliveryStatus());
	}

	/** Hands the chat binder for the friend's chat to whoever binds it, as the system would. */
	private static IBinder chatBinding(WeMeetApplication app, ServiceController<WeMeetCoreService> core, User friend) {
		// The data URI is the friend's uid as text, for example uid 42 gives "42". The activity's
		// bind intent must have this same action and data to receive the binder.
		Intent bind = new Intent(app, WeMeetCoreService.class).setAction("com.lorvofen.wemeet.service.msg")
				.setData(Uri.parse(String.valueOf(friend.getUid())));
		// onBind is called directly on the running service instance, as the system would call it
		// on a real bind.
		IBinder binder = core.get().onBind(bind);
		Shadows.shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName(app, WeMeetCoreService.class), binder);
		return binder;
	}

	/**
	 * Polls every 50 ms for up to 15 s, reloading the first page of the me/friend chat, and stops
	 * once the first row has the wanted status. On timeout it returns whatever the last pass read,
	 * so callers assert on it. For example, waiting for 4 while the row still shows 2 keeps the
	 * loop going.
	 */
	private static List<UserMessage> waitForStatus(WeMeetApplication app, User me, User friend, int status) throws InterruptedException {
		List<UserMessage> list = new ArrayList<UserMessage>();
		for (long end = System.currentTimeMillis() + 15000; (list.isEmpty() || list.get(0).getDeliveryStatus() != status)
				&& System.currentTimeMillis() < end; Thread.sleep(50)) {
			ShadowLooper.idleMainLooper();
			// Emptied on each pass, so the list holds only the latest read.
			list.clear();
			Cursor cursor = app.getCoreClient().getMessageDao().queryChatMessagesPage(me.getUid(), friend.getUid(), 0, 20, Long.MAX_VALUE);
			while (cursor.moveToNext()) {
				list.add(MessageDao.toUserMessage(cursor));
			}
			cursor.close();
		}
		return list;
	}
}
