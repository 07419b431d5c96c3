/*
 * Shows the privacy policy page bundled as privacy.html in the app assets, in a WebView with
 * JavaScript enabled and single-column layout, under a fixed title.
 */
package com.lorvofen.wemeet.controller;

import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.lorvofen.wemeet.R;

public class PrivacyPolicyActivity extends AbstractActivity{

	private WebView webView;
	
	@Override
	protected void onCreate(
		Bundle savedInstanceState) {
		setContentView(R.layout.activity_policy_privacy);
		super.onCreate(savedInstanceState);
		webView = (WebView) findViewById(R.id.wowo_privacyweb);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
		webView.loadUrl("file:///android_asset/privacy.html");
		this.setTitleText("隐私政策");

	}

}
