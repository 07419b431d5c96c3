/*
 * Exposes the base class's navigation and sharing actions to page JavaScript through
 * @JavascriptInterface methods. Each method forwards its arguments unchanged to the matching
 * protected method.
 */
package com.lorvofen.wemeet.widget;

import android.content.Context;
import android.os.Handler;
import android.webkit.JavascriptInterface;

public class WebJsBridge extends WebBridgeBase{

	public WebJsBridge(Handler handler, Context context) {
		super(handler, context);
	}
	
	/**
	 * The JavaScript-facing name is shareSNS, while the inherited method is shareSns. The argument
	 * order title, content, iconUrl, redirectUrl is kept.
	 */
	@JavascriptInterface
	public void shareSNS(String title, String content, String iconUrl,
			String redirectUrl) {
		super.shareSns(title, content, iconUrl, redirectUrl);
	}

	@JavascriptInterface
	public void viewFriendDetail(String userId) {
		super.openFriendDetail(userId);
	}
	
	@JavascriptInterface
	public void viewMyDetail() {
		super.openMyDetail();
	}
	
	@JavascriptInterface
	public void viewUserDetail(String userId) {
		super.openUserDetail(userId);
	}
	
	@JavascriptInterface
	public void viewCamera(){
		super.openCamera();
	}
	
	@JavascriptInterface
	public void viewInviteFriend(){
		super.openInviteFriend();
	}
}
