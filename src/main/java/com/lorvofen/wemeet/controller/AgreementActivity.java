/*
 * Shows the license agreement by loading the bundled agreement.html asset into a WebView with
 * JavaScript enabled. The plain WebViewClient keeps link navigation inside the view instead of
 * handing it to a browser.
 */
package com.lorvofen.wemeet.controller;

import android.os.Bundle;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.lorvofen.wemeet.R;

public class AgreementActivity extends AbstractActivity {

	private WebView webView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.setContentView(R.layout.activity_agreement);
		super.onCreate(savedInstanceState);
		setTitleText(getString(R.string.meet_license_agreement));
		webView = (WebView) findViewById(R.id.wowo_agreementweb);
		webView.setWebChromeClient(new WebChromeClient());
		webView.setWebViewClient(new WebViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.loadUrl("file:///android_asset/agreement.html");
	}

}
