/*
 * Runs the core service against a local BackendServer that is started once for the class, with the
 * stores reset before each test. One test starts the service with the reconnect action, polls the
 * binder's status until it reports ONLINE, and then binds with a chat id as data to get the chat
 * interface. The other logs the same user in over a second Connection, waits for the first
 * session's login status to become 2, and then checks that a dialog is showing on the open screen
 * and that the service stopped itself.
 */
package com.lorvofen.wemeet.im.core.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.IBinder;

import com.lorvofen.juweimi.Connection;
import com.lorvofen.juweimi.ConnectionConfiguration;
import com.lorvofen.wemeet.im.core.entity.account.User;
import com.lorvofen.wemeet.im.ui.AboutUsActivity;
import com.lorvofen.wemeet.preference.ConnectionStateConstants;
import com.lorvofen.wemeet.preference.WeMeetApplication;
import com.lorvofen.wemeet.support.Users;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import stubserver.BackendServer;

/**
 * Started with msg.reconnect for a logged-in user, the core service brings its message connection
 * online against the backend (the settings point it at the local replacement), and reports the
 * state through its binder; when the server closes the stream because the account logged in
 * elsewhere, it stops and tells the open screens.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = WeMeetApplication.class)
public class WeMeetCoreServiceTest {

	@Before
	public void openFreshStores() {
		Users.freshStores();
	}

	/**
	 * Set once in startServer; the second test reads its stream port.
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
	public void reconnectBringsTheConnectionOnline() throws Exception {
		WeMeetApplication app = (WeMeetApplication) RuntimeEnvironment.getApplication();
		Users.logIn(app, "13800000301", "core");

		Intent start = new Intent(app, WeMeetCoreService.class);
		start.setAction("com.lorvofen.wemeet.service.msg.reconnect");
		// startCommand(0, 1) passes flags 0 and start id 1, so the reconnect intent is delivered
		// as a start command right after create.
		WeMeetCoreService service = Robolectric.buildService(WeMeetCoreService.class, start).create().startCommand(0, 1).get();
		// onBind is called directly on the service object, so the binder is the in-process one and
		// Stub.asInterface hands back the local object.
		IBinder binder = service.onBind(new Intent(app, WeMeetCoreService.class));
		MessageService roster = MessageService.Stub.asInterface(binder);

		// The connection comes up on other threads, so the loop polls every 50 ms for up to 10
		// seconds and idles the main looper each round so posted callbacks run; the assertion
		// below fails if the deadline passed first.
		long end = System.currentTimeMillis() + 10000;
		while (roster.getStatus() != ConnectionStateConstants.ONLINE.ordinal() && System.currentTimeMillis() < end) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(50);
		}
		assertEquals(ConnectionStateConstants.ONLINE.ordinal(), roster.getStatus());
		// chat screens bind with their chat id as data and get the chat side
		IBinder chat = service.onBind(new Intent(app, WeMeetCoreService.class).setData(android.net.Uri.parse("1")));
		assertTrue(IChatService.Stub.asInterface(chat).isConnected());
	}

	@Test
	public void aLoginElsewhereEndsTheSessionAndTheOpenScreenSaysSo() throws Exception {
		WeMeetApplication app = (WeMeetApplication) RuntimeEnvironment.getApplication();
		User me = Users.logIn(app, "13800000302", "core");
		// The controller returned here supplies the service instance whose self-stop is checked at
		// the end.
		ServiceController<WeMeetCoreService> core = Users.online(app);
		// An activity is kept open so there is a screen on which the session-ended dialog can
		// appear.
		Robolectric.buildActivity(AboutUsActivity.class).setup();

		// A second connection to the stub's stream port logs in with the same uid and token as the
		// user already online.
		Connection elsewhere = new Connection(new ConnectionConfiguration("127.0.0.1", server.getStreamPort(), WeMeetApplication.serverDomain));
		elsewhere.login(WeMeetApplication.serverDomain, String.valueOf(me.getUid()), me.getToken(), "android");
		// Same polling as above: up to 10 seconds in 50 ms steps, idling the main looper each
		// round, until the login status reads 2.
		for (long end = System.currentTimeMillis() + 10000; app.getLoginUser().getLoginStatus() != 2 && System.currentTimeMillis() < end; Thread.sleep(50)) {
			ShadowLooper.idleMainLooper();
		}
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(2, app.getLoginUser().getLoginStatus());
		assertTrue(Shadows.shadowOf(core.get()).isStoppedBySelf());
		// The second connection is closed last so it does not stay open after the test.
		elsewhere.disconnect();
	}
}
