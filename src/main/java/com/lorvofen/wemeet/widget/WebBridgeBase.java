/*
 * Holds the native actions behind a web page bridge: sharing to social networks, and opening the
 * friend, personal info, main page and friend-invite screens. Subclasses expose these methods, and
 * each one starts an activity from the supplied context. Sharing is posted to the handler so it
 * runs on that handler's thread. The constructor casts the application context, which must be a
 * WeMeetApplication.
 */
package com.lorvofen.wemeet.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.lorvofen.juweimi.packet.RosterPacket;
import com.lorvofen.wemeet.base.ui.MainActivity;
import com.lorvofen.wemeet.base.ui.account.FriendAddActivity;
import com.lorvofen.wemeet.base.ui.account.FriendInfoActivity;
import com.lorvofen.wemeet.base.ui.account.PersonalInfoActivity;
import com.lorvofen.wemeet.base.ui.account.SearchFriendAddActivity;
import com.lorvofen.wemeet.base.ui.account.UserInfoActivity;
import com.lorvofen.wemeet.im.util.Logger;
import com.lorvofen.wemeet.IntentHelper.IntentBuilder;
import com.lorvofen.wemeet.preference.WeMeetApplication;
import com.lorvofen.wemeet.utils.ShareUtils;

public abstract class WebBridgeBase {
	protected Context context;
	protected Handler handler;
	protected WeMeetApplication app;
	public WebBridgeBase(Handler handler, Context context) {
		this.context = context;
		this.handler = handler;
		app = (WeMeetApplication) this.context.getApplicationContext();
	}
	
	protected void shareSns(final String title, final String content, final String iconUrl, final String redirectUrl){
		// The try covers only posting the Runnable, so exceptions thrown inside run() are not
		// caught here. The context must be an Activity for the cast in run().
		try {
			handler.post(new Runnable() {
				@Override
				public void run() {
					Logger.logInfo("--> share sns--> title:"+title+", content:"+content+", iconUrl:"+iconUrl+", redirectUrl:"+redirectUrl);
					ShareUtils.shareWithImage((Activity)context, title, content, redirectUrl, iconUrl);
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	protected void openFriendDetail(String userId) {
		Logger.logInfo("--> open friend :"+userId+ " view");
		// A null, non-numeric or non-positive id leaves friendId at zero or below, so nothing
		// opens. For example, "abc" stays 0, while "42" opens friend 42.
		long friendId = 0;
		try {
			friendId = Long.parseLong(userId);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (friendId > 0) {
			Intent friendIntent = new IntentBuilder(context, FriendInfoActivity.class).withFriendInfoId(friendId).build();
			context.startActivity(friendIntent);
		}
	}
	
	protected void openMyDetail() {
		Intent friendIntent = new IntentBuilder(context, PersonalInfoActivity.class).build();
		context.startActivity(friendIntent);
	}
	
	protected void openUserDetail(String userId) {
		Logger.logInfo("--> open user :"+userId+ " view");
		long friendId = 0;
		try {
			friendId = Long.parseLong(userId);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (friendId > 0) {
			// Users who are not mutual friends get the add-friend screen instead of the profile
			int relation = app.getCoreClient().getRosterStore().getRosterStatus(app.getLoginUser().getUid(), friendId);
			// The int roster status is compared with the ordinal of RosterPacket.ItemType.both.
			// Any other value routes to SearchFriendAddActivity.
			if (relation != RosterPacket.ItemType.both.ordinal()) {
				Intent friendIntent = new IntentBuilder(context, SearchFriendAddActivity.class).withFriendInfoId(friendId).build();
				context.startActivity(friendIntent);
			}else{
				// The profile intent also carries the int extra com.lorvofen.wemeet.extra.chat set
				// to 2.
				Intent friendIntent = new IntentBuilder(context, UserInfoActivity.class).withFriendInfoId(friendId).putInt("com.lorvofen.wemeet.extra.chat", 2).build();
				context.startActivity(friendIntent);
			}
		}
	}
	protected void openCamera() {
		// Opens MainActivity with main page index 1 selected.
		Intent friendIntent = new IntentBuilder(context, MainActivity.class).withSelectedMainPage(1).build();
		context.startActivity(friendIntent);
	}
	protected void openInviteFriend() {
		Intent intent = new IntentBuilder(context, FriendAddActivity.class).build();
		context.startActivity(intent);
	}
}
