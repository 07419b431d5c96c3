package com.lorvofen.wemeet.im.core.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.IBinder;

import com.lorvofen.wemeet.im.core.entity.account.User;
import com.lorvofen.wemeet.preference.ConnectionStateConstants;
import com.lorvofen.wemeet.preference.WeMeetApplication;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubserver.BackendServer;

/**
 * Started with msg.reconnect for a logged-in user, the core service brings its message connection
 * online against the backend (the settings point it at the local replacement), and reports the
 * state through its binder.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = WeMeetApplication.class)
public class WeMeetCoreServiceTest {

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
		String tel = String.valueOf(13800000000L + System.nanoTime() % 10000000);
		post("/v1/sms/send_reg_code", "telephone=" + tel);
		String reply = post("/v1/user/register_user", "telephone=" + tel + "&vcode=" + BackendServer.smsCode(tel)
				+ "&password=secret&nickname=core");
		Matcher uid = Pattern.compile("\"uid\":(\\d+)").matcher(reply);
		Matcher token = Pattern.compile("\"token\":\"([^\"]+)\"").matcher(reply);
		assertTrue(reply, uid.find() && token.find());
		User user = new User();
		user.setUid(Long.parseLong(uid.group(1)));
		user.setToken(token.group(1));
		user.setTelephone(tel);
		user.setLogin_status(1);
		assertTrue(app.login(user));

		Intent start = new Intent(app, WeMeetCoreService.class);
		start.setAction("com.lorvofen.wemeet.service.msg.reconnect");
		WeMeetCoreService service = Robolectric.buildService(WeMeetCoreService.class, start).create().startCommand(0, 1).get();
		IBinder binder = service.onBind(new Intent(app, WeMeetCoreService.class));
		MessageService roster = MessageService.Stub.asInterface(binder);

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

	private static String post(String path, String form) throws Exception {
		HttpURLConnection http = (HttpURLConnection) new URL("http://127.0.0.1:" + server.getHttpPort() + path).openConnection();
		http.setDoOutput(true);
		http.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		OutputStream out = http.getOutputStream();
		out.write(form.getBytes("UTF-8"));
		out.close();
		InputStream in = http.getInputStream();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int n; (n = in.read(buf)) > 0; ) {
			bytes.write(buf, 0, n);
		}
		in.close();
		return bytes.toString("UTF-8");
	}
}
