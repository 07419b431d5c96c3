/*
 * Shows the bundled privacy.html asset in a WebView with JavaScript enabled, under a
 * privacy-policy title, with swipe-back from the left edge.
 */
package com.lorvofen.wemeet.im.ui;

import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.lorvofen.wemeet.R;
import com.liuguangqiang.swipeback.SwipeBackLayout;

public class PrivacyPolicyActivity extends AbstractActivity {

	private WebView webView;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.meet_activity_policy_privacy);
		super.onCreate(savedInstanceState);
		
		super.setDragEdge(SwipeBackLayout.DragEdge.LEFT);
		
		setTitleColor(R.drawable.text_back_selector_green);
		setBackButtonIcon(R.drawable.back_selector_green);
		
		webView = (WebView) findViewById(R.id.wowo_privacyweb);
		webView.getSettings().setJavaScriptEnabled(true);
		// Single-column layout fits content to the view width, so text needs no sideways
		// scrolling.
		webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
		webView.loadUrl("file:///android_asset/privacy.html");
		setTitleText(getString(R.string.meet_about_idea_privacypolicy));
	}

}
