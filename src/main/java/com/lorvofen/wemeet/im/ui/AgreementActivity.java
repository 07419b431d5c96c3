/*
 * Sets the layout before the base onCreate, enables swipe-back from the left edge, styles the
 * title and back button, and loads a local HTML asset with JavaScript enabled.
 */
package com.lorvofen.wemeet.im.ui;

import android.os.Bundle;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.lorvofen.wemeet.R;
import com.liuguangqiang.swipeback.SwipeBackLayout;

/**
 * Shows the user agreement bundled in the app's assets inside a WebView.
 */
public class AgreementActivity extends AbstractActivity {

	private WebView webView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.meet_activity_agreement);
		super.onCreate(savedInstanceState);
		super.setDragEdge(SwipeBackLayout.DragEdge.LEFT);
		setTitleText(getString(R.string.meet_license_agreement));
		setTitleColor(R.drawable.text_back_selector_green);
		setBackButtonIcon(R.drawable.back_selector_green);
		webView = (WebView) findViewById(R.id.wowo_agreementweb);
		// A WebViewClient keeps link navigation inside this WebView rather than handing it to an
		// external browser.
		webView.setWebChromeClient(new WebChromeClient());
		webView.setWebViewClient(new WebViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.loadUrl("file:///android_asset/agreement.html");
	}

}
