/*
 * Shows the profile of one user whose id comes from the intent, with an add-friend button that
 * opens FriendVerifyActivity for that id and closes this screen. showFriendInfo first draws
 * whatever the roster DAO already holds. Each onResume then starts LoadFriendTask, which fetches
 * the user through SearchApi, fills in province and city from the district DAO, and saves the
 * result to the roster. It then calls showFriendInfo again to redraw from the stored record.
 */
package com.lorvofen.wemeet.im.ui.im;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorvofen.wemeet.R;
import com.lorvofen.wemeet.RequestDialogTask;
import com.lorvofen.wemeet.base.ui.account.FriendVerifyActivity;
import com.lorvofen.wemeet.im.core.api.SearchApi;
import com.lorvofen.wemeet.im.core.entity.account.User;
import com.lorvofen.wemeet.im.core.entity.net.Request;
import com.lorvofen.wemeet.im.core.entity.net.Response;
import com.lorvofen.wemeet.im.ui.AbstractMyActivity;
import com.lorvofen.wemeet.im.util.ImageDisplayHelper;
import com.lorvofen.wemeet.IntentHelper.IntentBuilder;

import java.util.HashMap;
import java.util.Map;

public class ChatSearchFriendActivity extends AbstractMyActivity{

	private ImageView avatarView;//用户头像
	
	private ImageView sexView;//用户性别
	
	private TextView nameView;//用户昵称
	
	private TextView homeCodeView; //用户手机号
	
	private TextView addressView;//用户住址
	
	private TextView statusView;//用户个性签名
	
	private Button addFriendButton;//添加好友按钮
	
	private Handler handler = new Handler();
	
	private LoadFriendTask loadTask;//加载好友数据任务
	
	/**
	 * Stays 0 when the intent lacks the extra.
	 */
	private long friendId = 0;//用户id

	private User user;//用户
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.meet_activity_search_friend_add);
		super.onCreate(savedInstanceState);
		
		setTitleText(getString(R.string.meet_friend_info));
		
		friendId = getIntent().getLongExtra("com.lorvofen.wemeet.extra.view.friend_info", 0);
		
		avatarView = (ImageView) this.findViewById(R.id.wowo_friend_icon);
		sexView = (ImageView) this.findViewById(R.id.wowo_not_friend_sex);
		nameView = (TextView) this.findViewById(R.id.wowo_search_name);
		homeCodeView = (TextView) this.findViewById(R.id.wowo_search_home_code);
		addressView = (TextView) this.findViewById(R.id.wowo_search_address_detail);
		statusView = (TextView) this.findViewById(R.id.wowo_search_status_message);
		addFriendButton = (Button) this.findViewById(R.id.wowo_add_friend_list);

		addFriendButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new IntentBuilder(ChatSearchFriendActivity.this, FriendVerifyActivity.class)
									.withFriendInfoId(friendId).build();
				startActivity(intent);
				finish();
			}
		});
		
		showFriendInfo();
		
	}

	
	private void showFriendInfo(){
		// Reads from the local roster rather than the network; if the user is not stored yet, no
		// view is touched.
		user = this.application.getCoreClient().getRosterDao().findUser(friendId);
		
		if (user != null) {
			String avatarUrl = user.getAvatarUrl(application);
			if (avatarUrl != null && !avatarUrl.equals("")) {
				ImageDisplayHelper.displaySampledUserHead(this, avatarUrl, avatarView);
			}
			
			// Sex 1 gets the man icon; every other value, including an unset one, gets the women
			// icon.
			if (user.getSex() == 1) {
				sexView.setBackgroundResource(R.drawable.meet_group_creator_man);
			} else {
				sexView.setBackgroundResource(R.drawable.meet_group_creator_women);
			}
			
			nameView.setText(user.getNickname());
			homeCodeView.setText(user.getTelephone());
			
			if (user.getStatusMessage() == null ||
					user.getStatusMessage().equals("")) {
				statusView.setText(getString(R.string.meet_user_not_set_sign));
			} else {
				statusView.setText(user.getStatusMessage());
			}
			
			// Province and city are joined with a space, and a city alone keeps the leading space,
			// giving " City"; with neither set the not-set text is shown.
			String location = "";
			if (user.getProvince() != null && !user.getProvince().equals("")) {
				location = location + user.getProvince();
			}
			
			if (user.getCity() != null && !user.getCity().equals("")) {
				location = location + " " + user.getCity();
			}
			
			if (location.equals("")) {
				addressView.setText(R.string.meet_user_not_set_area);
			} else {
				addressView.setText(location);
			}
			
		}
		
		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Each resume cancels any earlier load and starts a fresh one, so the profile is refetched
		// every time the screen returns to the front.
		if (loadTask != null) {
			loadTask.cancel(true);
		}
		loadTask = new LoadFriendTask(this, handler);
		loadTask.execute(new Request().addParam("mUid", String.valueOf(friendId)));
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (loadTask != null) {
			loadTask.cancel(true);
		}
	}
	
	private class LoadFriendTask extends RequestDialogTask {

		@Override
		protected void onPostExecute(Object result) {
			onResponse((Response) result);
		}

		public LoadFriendTask(Context context, Handler handler) {
			super(context, handler);
			setShowOnStart(false);
		}

		@Override
		protected Response sendRequest(Request request) {
			Map<String, User> map = new HashMap<String, User>();
			User user = new User();
			SearchApi api = new SearchApi(ChatSearchFriendActivity.this);
			// The search takes the id as a string; its result, which may be null, is returned
			// under "result".
			String mUid = request.getStringParam("mUid");
			user = api.searchUser(mUid);
			map.put("user", user);
			return new Response.Builder().getResponse().addParam("result", user);
		}

		@Override
		protected void onResponse(Response response) {
			super.onResponse(response);
			// A null result leaves both the screen and the roster untouched.
			User user = (User) response.getEntityParam("result");
			if (user != null) {
				if (user.getDistrictId() > 0) {
					Map<String, String> map = application.getCoreClient()
							.getDistrictDao().getProvinceAndCity(user.getDistrictId());
					if (map != null) {
						user.setProvince(map.get("province"));
						user.setCity(map.get("city"));
					}
				}
				application.getCoreClient().getRosterDao().saveUser(user);
				
				// The user is saved before this check, so a response arriving while the activity
				// finishes still updates the roster but skips redrawing.
				if (isFinishing()) {
					return;
				}
				
				showFriendInfo();
				
			}
		}
	}
	
}
