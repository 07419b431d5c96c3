/*
 * WebView that configures itself for the app's pages when constructed, exposes a JavaScript
 * bridge, and copies the application's cookie into the cookie store before each navigation. Both
 * loadPage and the overridden loadUrl sync the cookie first. loadPage also records the URL at the
 * head of history and hands the actual loading to a PageLoadTask on a new thread. The context
 * field must be set before initWebView runs, because that method reads the application object from
 * it.
 */
package com.lorvofen.wemeet.widget;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.lorvofen.wemeet.R;
import com.lorvofen.wemeet.preference.WeMeetApplication;
import com.lorvofen.wemeet.im.util.Logger;

import java.util.LinkedList;

public class PageWebView extends WebView {

	Context context;
	private JsBridge jsBridge = null;
	/**
	 * Raw list of requested URLs, newest first, filled only by loadPage.
	 */
	private LinkedList history = new LinkedList();

	WeMeetApplication app;

	public PageWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		initWebView();
	}

	public PageWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		initWebView();
	}

	// 同步webView 的cookie
	private void setWebViewCookie(String url) {
		// Rewrites and syncs only when the store's cookie for this URL differs from the
		// application's. Any exception, including a null application cookie failing at the
		// comparison, is caught and printed, so loading continues.
		try {
			String cookieString = app.getCookie();
			CookieSyncManager.createInstance(context);
			CookieManager CM = CookieManager.getInstance();
			CM.setAcceptCookie(true);
			if (!cookieString.equals(CM.getCookie(url))) {
				CM.setCookie(url, cookieString); // set new cookie
				CookieSyncManager.getInstance().sync();
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	Handler handler = new PageWebViewHandler(this);

	public void initWebView() {
		// Must run before any load, because setWebViewCookie reads app.
		app = (WeMeetApplication) context.getApplicationContext();
		PageWebViewClient pageClient = new PageWebViewClient(this);
		setWebViewClient(pageClient);
		setWebChromeClient(new PageChromeClient(this));

		setVerticalScrollBarEnabled(false);
		setScrollbarFadingEnabled(false);
		setScrollBarStyle(R.style.WebViewscrollbar);

		WebSettings webSettings = getSettings();
		webSettings.setUseWideViewPort(true);
		webSettings.setLoadWithOverviewMode(true);
		webSettings.setJavaScriptEnabled(true);
		// Network images stay unloaded until this setting is changed again.
		webSettings.setBlockNetworkImage(true);
		webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
		webSettings.setTextSize(WebSettings.TextSize.NORMAL);

		jsBridge = new JsBridge();
		this.addJavascriptInterface(jsBridge, "WoWoWindow");
	}

	public void loadPage(String url) {
		history.addFirst(url);
		Logger.log("load url--->" + url);
		setWebViewCookie(url);
		new Thread(new PageLoadTask(this, url)).start();
	}

	@Override
	public void loadUrl(String url) {
		setWebViewCookie(url);
		super.loadUrl(url);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return false;
	}
}
