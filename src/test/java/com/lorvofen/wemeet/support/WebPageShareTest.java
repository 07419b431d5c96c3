package com.lorvofen.wemeet.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.lorvofen.wemeet.R;
import com.lorvofen.wemeet.preference.WeMeetApplication;
import com.lorvofen.wemeet.widget.JuWeiMiWebView;
import com.lorvofen.wemeet.widget.WebJsBridge;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.util.List;

import stubserver.BackendServer;

/**
 * Share from a web page: the page's script hands title, text, icon and link to the app's share, which
 * offers them to the share SDK; the SDK (a stand-in here) reports the share as not done, and the app's
 * answer to that is to do nothing: the page stays and nothing else opens.
 */
@RunWith(RobolectricTestRunner.class)
public class WebPageShareTest {

	@BeforeClass
	public static void startBackend() throws Exception {
		BackendServer.start();
	}

	@AfterClass
	public static void stopBackend() {
		BackendServer.stop();
	}

	@Test
	public void pageShareIsOfferedAndItsFailureLeavesThePage() throws Exception {
		WeMeetApplication app = (WeMeetApplication) RuntimeEnvironment.getApplication();
		Users.logIn(app, "13800001551", "Sky");
		String page = WeMeetApplication.packetHost + "/v1/packet";
		Activity browser = Robolectric.buildActivity(BrowserActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(page)))
				.setup().get();
		JuWeiMiWebView web = (JuWeiMiWebView) browser.findViewById(R.id.meet_webview);
		ShadowWebView shadow = Shadows.shadowOf(web);
		// Robolectric's WebView loads nothing, so the finished load is reported by hand before the
		// script is called.
		shadow.getWebViewClient().onPageFinished(web, page);

		// the page's script calls JuWeiMiWindow.shareSNS(title, content, iconUrl, redirectUrl)
		((WebJsBridge) shadow.getJavascriptInterface("JuWeiMiWindow")).shareSNS("Red packet", "Open it",
				page + "?icon", page + "?go");
		// Runs the share work the bridge posted to the main looper.
		ShadowLooper.idleMainLooper();

		// The offer is seen only through the log under the tag "ShareAction"; exactly one entry is
		// expected.
		List<ShadowLog.LogItem> offered = ShadowLog.getLogsForTag("ShareAction");
		assertEquals(1, offered.size());
		// Only containment is checked: each of the four values must appear in the message, in any
		// order.
		for (String handed : new String[]{"Red packet", "Open it", page + "?go", page + "?icon"}) {
			assertTrue(offered.get(0).msg, offered.get(0).msg.contains(handed));
		}
		assertFalse(browser.isFinishing());
		// getNextStartedActivity is null only if the browser started nothing since it was built.
		assertNull(Shadows.shadowOf(browser).getNextStartedActivity());
	}
}
