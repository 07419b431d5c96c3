package com.lorvofen.wemeet.support;

import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.lorvofen.wemeet.R;
import com.lorvofen.wemeet.im.ui.AbstractMyActivity;
import com.lorvofen.wemeet.im.util.Logger;

import java.net.MalformedURLException;
import java.net.URL;

public class WebActivity extends AbstractMyActivity{
	private String url;
	private WebView webView;
	private TextView backTitleView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.layout_web_activity);
		super.onCreate(savedInstanceState);
		backTitleView = (TextView) findViewById(R.id.meet_back);
		webView = (WebView) findViewById(R.id.meet_web);

		url = getIntent().getDataString();

		Logger.logInfo("------url------>>>" + url);
		// 地址无协议时补上 http://
		try {
			// The URL constructor throws when no known protocol is present, such as for a bare
			// host name, which then gets the prefix.
			new URL(url);
		} catch (MalformedURLException e) {
			url = "http://" + url;
		}
		webView.loadUrl(url);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Loading the link here and returning true keeps navigation inside this WebView.
				view.loadUrl(url);
				return true;
			}
		});
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onReceivedTitle(WebView view, String title) {
				backTitleView.setText(title);
			}
		});
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back steps through the page history first and leaves the activity only when no history
		// remains.
		if( (keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack() ) {
			webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

}
