/*
 * WebView configured for the app's pages: JavaScript on, two Java objects exposed to scripts, DOM
 * and app cache on, and network images held back until a page finishes or fails. Every loadUrl
 * copies the app's cookie string into the WebView cookie store and loads the URL after
 * HttpUtils.signUrl. The inner client keeps links to the current page's host or one of the app's
 * host fields inside this view through that same loadUrl, sends other web links and tel: links to
 * external activities, and reports title, error and success to an optional PageLoadListener.
 */
package com.lorvofen.wemeet.widget;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.util.AttributeSet;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.lorvofen.wemeet.R;
import com.lorvofen.wemeet.im.util.Logger;
import com.lorvofen.wemeet.preference.WeMeetApplication;
import com.lorvofen.wemeet.utils.HttpUtils;

public class JuWeiMiWebView extends WebView {
	
	private  Context context;
	
	private WeMeetApplication app;
	
	//page loading error flag
	private boolean pageLoadError = false;
	
	private PageLoadListener pageListener;
	
	/**
	 * Static, so every instance hands the same Handler to its WebJsBridge.
	 */
	private static Handler handler = new Handler();
	
	public JuWeiMiWebView(Context context) {
		super(context);
		this.context = context;
		initSettings();
	}
	
	public JuWeiMiWebView(Context context, AttributeSet attr){
		super(context, attr);
		this.context = context;
		initSettings();
	}
	
	public JuWeiMiWebView(Context context, AttributeSet attr, int defRes){
		super(context, attr, defRes);
		this.context = context;
		initSettings();
	}
	
	public void setPageLoadError(boolean pageLoadError) {
		this.pageLoadError = pageLoadError;
	}
	
	public void setPageLoadListener(PageLoadListener pageListener) {
		this.pageListener = pageListener;
	}
	
	public void initSettings(){
		app = (WeMeetApplication) context.getApplicationContext();
		setWebViewClient(new JuWeiMiWebViewClient());
		setVerticalScrollBarEnabled(false);
		setScrollbarFadingEnabled(false);
		setScrollBarStyle(R.style.WebViewscrollbar);
		//get websetting
		WebSettings settings = getSettings();
		settings.setUseWideViewPort(true);
		settings.setLoadWithOverviewMode(true);
		settings.setJavaScriptEnabled(true);
		// Images are blocked so text lays out first; both onPageFinished and onReceivedError lift
		// the block.
		settings.setBlockNetworkImage(true);
		settings.setRenderPriority(WebSettings.RenderPriority.HIGH);
		settings.setTextSize(WebSettings.TextSize.NORMAL);
		settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		String newUserAgent = appendUserAgent(settings.getUserAgentString());
		settings.setUserAgentString(newUserAgent);
		
		WebJsBridge juweimiJSBridge = new WebJsBridge(handler, context);
		// Scripts reach these objects as window.JuWeiMiWindow and window.WebSocketFactory.
		this.addJavascriptInterface(juweimiJSBridge, "JuWeiMiWindow");
		
		//add websocket to support push event
		com.strumsoft.websocket.WebSocketFactory websocket = new com.strumsoft.websocket.WebSocketFactory(this);
		this.addJavascriptInterface(websocket, "WebSocketFactory");
		settings.setDomStorageEnabled(true);
		// Caps the app cache at 8 MB (1024*1024*8 bytes), stored in the application's cache
		// directory.
		settings.setAppCacheMaxSize(1024*1024*8);
		String appCachePath = app.getCacheDir().getAbsolutePath();
		settings.setAppCachePath(appCachePath);
		settings.setAllowFileAccess(true);
		settings.setAppCacheEnabled(true);
	}
	
	private String appendUserAgent(String userAgent) {
		// Example: "Mozilla/5.0 (Linux...)" becomes "Mozilla/5.0 (Linux...)
		// JuWeiMiMessager/0.1.0".
		userAgent += " JuWeiMiMessager/" + "0.1.0";
		return userAgent;
	}
	
	@Override
	public void loadUrl(String url) {
		syncCookies(url);
		// Cookies are stored before the load starts so they go out with the first request.
		super.loadUrl(HttpUtils.signUrl(app, url));
	}
	
	public boolean isPageLoadError(){
		return this.pageLoadError;
	}
	
	/**
	 * Hosts are compared case-insensitively; a null entry, such as a null current URL, or a URL
	 * with no host never matches.
	 */
	private boolean isTrustedHost(String currentUrl, String url) {
		String host = Uri.parse(url).getHost();
		//the current page's host or one of the app's own hosts
		for (String known : new String[] {currentUrl, WeMeetApplication.apiHttpHost, WeMeetApplication.storyHost,
				WeMeetApplication.hdHost, WeMeetApplication.jumpHost, WeMeetApplication.packetHost,
				WeMeetApplication.packetApiHost, WeMeetApplication.shareVideoHost}) {
			if (known != null && host != null && host.equalsIgnoreCase(Uri.parse(known).getHost())) {
				return true;
			}
		}
		return false;
	}
	
	private void syncCookies(String url) {
		try {
			String cookies = app.getCookie();
			CookieSyncManager.createInstance(context);
			CookieManager cookieManager = CookieManager.getInstance();
			cookieManager.setAcceptCookie(true);
			String oldCookies = cookieManager.getCookie(url);
			//only update when the cookie changed
			if (!cookies.equals(oldCookies)) {
				cookieManager.setCookie(url, cookies);
				CookieSyncManager.getInstance().sync();
			}
		} catch (Throwable tr) {
			tr.printStackTrace();
		}
	}
	 
	private class JuWeiMiWebViewClient extends WebViewClient{
		
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			Logger.logInfo("--> wemeet start open url:" + url);
		}
		
		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			
			if (errorCode == ERROR_BAD_URL || errorCode == ERROR_CONNECT || errorCode == ERROR_TIMEOUT) {
				//no toast for these errors
			} else if (errorCode == ERROR_UNKNOWN) {
				// ERROR_UNKNOWN returns before the flag and the listener, so the page is not
				// treated as failed.
				return;
			} else if (errorCode == ERROR_UNSUPPORTED_SCHEME || errorCode == ERROR_HOST_LOOKUP) {
				//no toast for these errors
			} else {
				// Only error codes not listed above show the WebView's description as a toast; all
				// of them reach the flag and the listener.
				CachedToast.showToastText(context, description, Toast.LENGTH_SHORT).show();
			}
			
			//when page load error happens
			getSettings().setBlockNetworkImage(false);
			//set page loading error flag true
			pageLoadError = true;
			if (pageListener != null) {
				pageListener.onLoadError(errorCode, description);
			}
			
		}
		
		@Override
		public void onPageFinished(WebView view, String url) {
			// The title is reported on every finish, even after an error; success is reported only
			// when no error was flagged.
			getSettings().setBlockNetworkImage(false);
			//get page title
			if (pageListener != null) {
				pageListener.onTitleReceived(view.getTitle());
			}
			//when load success
			if (!pageLoadError) {
				if (pageListener != null) {
					pageListener.onLoadSuccess();
				}
			}
			super.onPageFinished(view, url);
		}
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			boolean ret = false;
			Logger.logInfo("-->webview load url:" + url);
			// The "http" prefix also matches "https"; both cases go through the host check.
			if (url.startsWith("http") || url.startsWith("https")) {
				if (isTrustedHost(view.getUrl(), url)) {
					// Reloading through this class's loadUrl keeps cookie sync and URL signing for
					// in-app navigation.
					JuWeiMiWebView.this.loadUrl(url);
				} else {
					try {
						context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
					} catch (ActivityNotFoundException e) {
						e.printStackTrace();
					}
					// Returning true tells the WebView not to load the URL itself, since another
					// app now handles it.
					ret = true;
				}
			} else if (url.startsWith("tel:")) {
				Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
				context.startActivity(intent);
				ret = true;
			} else {
				ret = super.shouldOverrideUrlLoading(view, url);
			}
			return ret;
		}
	}
	
	public interface PageLoadListener{
		
		public void onTitleReceived(String title);
		
		public void onLoadError(int errorCode, String desc);
		
		public void onLoadSuccess();
	}
	
}
