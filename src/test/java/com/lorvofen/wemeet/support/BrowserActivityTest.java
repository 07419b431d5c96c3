/*
 * Drives BrowserActivity with a scheme-less address on the backend replacement and plays the web
 * view's lifecycle by hand through Robolectric's ShadowWebView. It checks the loaded URL and the
 * hidden web view, then fires onPageFinished so the view becomes visible and the loading view
 * gone. Finally it calls the registered JavaScript interface directly, as page script would. Two
 * accounts are registered so that the bridge call carries an existing user id.
 */
package com.lorvofen.wemeet.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.lorvofen.wemeet.R;
import com.lorvofen.wemeet.base.ui.account.SearchFriendAddActivity;
import com.lorvofen.wemeet.im.core.entity.account.User;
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
import org.robolectric.shadows.ShadowWebView;

import stubserver.BackendServer;

/** A web page opened in the app's browser: shown once loaded, and its script reaches the app through the bridge. */
@RunWith(RobolectricTestRunner.class)
public class BrowserActivityTest {

	@BeforeClass
	public static void startBackend() throws Exception {
		BackendServer.start();
	}

	@AfterClass
	public static void stopBackend() {
		BackendServer.stop();
	}

	@Test
	public void pageScriptOpensAStrangersAddPage() throws Exception {
		WeMeetApplication app = (WeMeetApplication) RuntimeEnvironment.getApplication();
		// This account is only registered, not logged in; the second one is registered and logged
		// in as the current user.
		User stranger = Users.register(app, "13800000352", "Finn");
		Users.logIn(app, "13800000351", "Eve");

		// an address without its scheme gets http://
		String page = WeMeetApplication.packetHost + "/v1/packet";
		Activity browser = Robolectric.buildActivity(BrowserActivity.class,
				new Intent(Intent.ACTION_VIEW, Uri.parse(page.replace("http://", "")))).setup().get();
		JuWeiMiWebView web = (JuWeiMiWebView) browser.findViewById(R.id.meet_webview);
		ShadowWebView shadow = Shadows.shadowOf(web);
		// The shadow records the URL passed to loadUrl, so equality with the full address shows
		// the browser put the scheme back.
		assertEquals(page, shadow.getLastLoadedUrl());
		// Until the page reports it has finished, the web view stays invisible.
		assertEquals(View.INVISIBLE, web.getVisibility());

		// Robolectric's web view runs no pages, so the client's onPageFinished is invoked
		// directly.
		shadow.getWebViewClient().onPageFinished(web, page);
		assertEquals(View.VISIBLE, web.getVisibility());
		assertEquals(View.GONE, browser.findViewById(R.id.meet_loading).getVisibility());

		// the page's script calls JuWeiMiWindow.viewUserDetail(id)
		((WebJsBridge) shadow.getJavascriptInterface("JuWeiMiWindow")).viewUserDetail(String.valueOf(stranger.getUid()));
		// nextStarted idles the main looper for up to 10 s until an activity start is recorded; it
		// returns null if none was started.
		Intent opened = Users.nextStarted(browser);
		assertNotNull(opened);
		assertEquals(SearchFriendAddActivity.class.getName(), opened.getComponent().getClassName());
		// The id goes into the bridge as a string but must come out equal to getUid(), so the
		// bridge converts it back.
		assertEquals(stranger.getUid(), opened.getSerializableExtra("com.lorvofen.wemeet.extra.view.friend_info"));
	}
}
