/*
 * Checks request signing and bad-token handling of the API base through FeedbackApi. The first
 * test builds a signed query, splits it back into pairs, recomputes the digest from the remaining
 * values sorted by key plus appId, and compares it with the sign field; it also checks the
 * standard fields that are added. The second test shows that code -1000 does nothing, while -1001
 * stops the core service and broadcasts the login error action.
 */
package com.lorvofen.wemeet.im.core.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.lorvofen.wemeet.im.core.service.WeMeetCoreService;
import com.lorvofen.wemeet.preference.WeMeetApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * Every request is signed: sign = md5(the values in key order, each followed by '#', then appId),
 * lower case; the server checks it the same way. Code -1001 (bad token) ends the session.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = WeMeetApplication.class)
public class BaseApiSigningTest {

	@Test
	public void signIsMd5OfTheValuesInKeyOrderThenAppId() throws Exception {
		FeedbackApi api = new FeedbackApi(RuntimeEnvironment.getApplication());
		Map<String, String> args = new HashMap<String, String>();
		args.put("b", "2");
		args.put("a", "1");
		args.put("token", "caller-token");

		Map<String, String> query = new HashMap<String, String>();
		// Each pair is cut at its first '=', so a value that itself holds '=' stays whole.
		for (String pair : api.buildSignedQuery(args).split("&")) {
			int eq = pair.indexOf('=');
			query.put(pair.substring(0, eq), pair.substring(eq + 1));
		}
		// sign is removed before the digest is rebuilt because it is not one of the signed values;
		// among the keys shown, a sorts before app_uuid and app_version, which sort before b, seq
		// and token, so the text starts with 1#.
		String sign = query.remove("sign");
		StringBuilder text = new StringBuilder();
		for (String value : new TreeMap<String, String>(query).values()) {
			text.append(value).append('#');
		}
		text.append(WeMeetApplication.appId);
		byte[] digest = MessageDigest.getInstance("MD5").digest(text.toString().getBytes("UTF-8"));
		// BigInteger with signum 1 reads the digest as unsigned, and %032x pads it to 32
		// lower-case hex digits so leading zero bytes are kept.
		assertEquals(String.format("%032x", new BigInteger(1, digest)), sign);
		// the standard fields are added and a token the caller gives is kept
		assertEquals("caller-token", query.get("token"));
		assertNotNull(query.get("app_uuid"));
		assertNotNull(query.get("seq"));
		assertEquals("1.2.0", query.get("app_version"));
	}

	@Test
	public void badTokenStopsTheCoreServiceAndBroadcastsLoginError() {
		Application app = RuntimeEnvironment.getApplication();
		FeedbackApi api = new FeedbackApi(app);
		// -1000 is tried first so the assertions that follow show it neither stopped a service nor
		// sent a broadcast.
		api.handleLoginError(-1000);
		assertNull(shadowOf(app).getNextStoppedService());
		assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());

		api.handleLoginError(-1001);
		Intent stopped = shadowOf(app).getNextStoppedService();
		assertEquals(WeMeetCoreService.class.getName(), stopped.getComponent().getClassName());
		// The broadcast list is read at index 0 because it was proved empty just before -1001 was
		// handled.
		assertEquals("com.lorvofen.wemeet.login.error", shadowOf(app).getBroadcastIntents().get(0).getAction());
	}
}
