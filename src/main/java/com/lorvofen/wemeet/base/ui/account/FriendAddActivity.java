/*
 * Runs the add-friend screen, where the user types an account keyword and searches for it. The
 * search button is enabled only while the field holds text; tapping it validates the input, checks
 * the network and starts one SearchTask. SearchTask looks the account up in the local roster store
 * first and falls back to SearchApi, caching any remote hit locally. onResponse then picks where
 * to go: a mutual friend opens the info screen, another found user opens the add screen, and no
 * match shows a toast. The other rows start sharing, QR scanning or the phone contact list.
 */
package com.lorvofen.wemeet.base.ui.account;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.lorvofen.juweimi.packet.RosterPacket;
import com.lorvofen.wemeet.IntentHelper;
import com.lorvofen.wemeet.R;
import com.lorvofen.wemeet.RequestDialogTask;
import com.lorvofen.wemeet.im.core.api.SearchApi;
import com.lorvofen.wemeet.im.core.entity.account.User;
import com.lorvofen.wemeet.im.core.entity.net.Request;
import com.lorvofen.wemeet.im.core.entity.net.Response;
import com.lorvofen.wemeet.im.ui.AbstractMyActivity;
import com.lorvofen.wemeet.preference.WeMeetApplication;
import com.lorvofen.wemeet.support.QRScanActivityCapture;
import com.lorvofen.wemeet.utils.NetUtils;
import com.lorvofen.wemeet.utils.ShareUtils;
import com.lorvofen.wemeet.widget.CachedToast;
import com.liuguangqiang.swipeback.SwipeBackLayout;

import java.util.Map;

public class FriendAddActivity extends AbstractMyActivity {
	private ImageView searchButton;
	private EditText keywordInput;
	private RelativeLayout fromBookListLayout;
	private RelativeLayout fromSweepLayout;
	private android.os.Handler handler = new android.os.Handler();
    private SearchTask searchTask;
    private RelativeLayout fromContactsLayout;
    private RelativeLayout fromQqLayout;

    @SuppressLint("ResourceAsColor")
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.setContentView(R.layout.meet_activity_addfriend);
        super.onCreate(savedInstanceState);
        super.setDragEdge(SwipeBackLayout.DragEdge.LEFT);
        setTitleText(getString(R.string.meet_add_friend));
        setTitleColor(R.drawable.text_back_selector_purple);
        setBackButtonIcon(R.drawable.back_selector_purple);
        keywordInput = (EditText) findViewById(R.id.search_keyword);
        searchButton = (ImageView) findViewById(R.id.search_button);
        fromBookListLayout = (RelativeLayout) findViewById(R.id.wemeet_addfriend_frombooklist);
        fromSweepLayout = (RelativeLayout) findViewById(R.id.wemeet_addfriend_fromsweep);
        fromContactsLayout = (RelativeLayout) findViewById(R.id.wemeet_addfriend_from_contacts);
        fromQqLayout = (RelativeLayout) findViewById(R.id.wemeet_addfriend_from_qq);

        fromQqLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ShareUtils.shareMultiContent(FriendAddActivity.this,getString(
						R.string.meet_invite_phone_user,application.getLoginUser().getUsername()),
						getString(R.string.meet_invite_phone_user,application.getLoginUser().getUsername())
						,WeMeetApplication.jumpHost
						,getString(R.string.meet_invite_wechat,application.getLoginUser().getUsername())
						,getString(R.string.meet_invite_wechat_title)
						, "http://s1.cdn.example/www/images/logo_icon.png");
			}
		});
        fromBookListLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

			}
		});
        fromSweepLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(FriendAddActivity.this, QRScanActivityCapture.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}
		});
        fromContactsLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(FriendAddActivity.this,PhoneContactListActivity.class);
				startActivity(intent);
			}
		});
		// Every edit first disables the button and drops its listener in onTextChanged.
		// afterTextChanged then re-enables it only when text remains, so deleting the last
		// character leaves the button disabled with no click handler.
		keywordInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				searchButton.setEnabled(false);
				searchButton.setBackgroundResource(R.drawable.wowo_add_search_one);
				searchButton.setOnClickListener(null);
			}
			@Override
			public void afterTextChanged(Editable s) {
				if(keywordInput.getText().toString().length() > 0) {
					searchButton.setEnabled(true);
					searchButton.setBackgroundResource(R.drawable.wowo_add_search_two);
					// A fresh listener is attached after each non-empty edit and replaces the
					// previous one, so a click always reads the current field text.
					searchButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (checkSearchInput()) {
								if (NetUtils.isNetworkAvailable(FriendAddActivity.this)) {
									// Any search still in flight is cancelled, so searchTask only
									// ever holds the latest search.
									if (searchTask != null) {
										searchTask.cancel(true);
									}
									searchTask = new SearchTask(FriendAddActivity.this, handler);
									// The keys "login_uid" and "user_name" must match the ones
									// SearchTask.sendRequest reads back.
									searchTask.execute(new Request().addParam("login_uid", Long.valueOf(application.getLoginUser().getUid())).addParam("user_name", keywordInput.getText().toString()));
								} else {
									CachedToast.showToastText(FriendAddActivity.this, getString(R.string.meet_toast_stored_offline), Toast.LENGTH_SHORT).show();
								}
							}
						}
					});
				}
			}
		});
    }

    protected void onPause() {
        super.onPause();
        // A running search is stopped when the screen leaves the foreground, so it cannot navigate
        // from a paused activity.
        if (searchTask != null) searchTask.cancel(true);
    }


    /**
     * Returns false and shows a toast when the keyword is empty or equals the user's own display
     * name or telephone. Concatenating with "" turns a null name or phone into the text "null", so
     * equals never throws here.
     */
    private boolean checkSearchInput() {
        boolean verified = true;
        if (keywordInput.getText().toString().equals("")) {
            verified = false;
            CachedToast.showToastText(FriendAddActivity.this,getString(R.string.meet_search_homeland_empty),Toast.LENGTH_SHORT).show();
        } else if (keywordInput.getText().toString().equals("" + application.getLoginUser().getUsernameDisplay()) ||
                keywordInput.getText().toString().equals("" + application.getLoginUser().getTelephone())) {
            verified = false;
            CachedToast.showToastText(FriendAddActivity.this,getString(R.string.meet_not_add_self),Toast.LENGTH_SHORT).show();
        }
        return verified;
    }


    private class SearchTask extends RequestDialogTask {
        public SearchTask(Context context, android.os.Handler handler) {
            super(context, handler);
            setShowOnStart(true);
        }

        /**
         * Checks the local roster first and sets "exists" to true only for a local hit. Otherwise
         * it queries the server and sets "exists" to false even when the server finds nobody, in
         * which case "user" is null.
         */
        protected Response sendRequest(Request request) {
            long loginUid = request.getLongParam("login_uid");
            String userName = request.getStringParam("user_name");
            User entity = application.getCoreClient().getRosterDao().findUserByAccount(loginUid,userName);
            Response response;
			if(entity != null) {
				response = new Response.Builder().getResponse().addParam("user",entity).addParam("exists",true);
			}else {
				SearchApi searchApi = new SearchApi(FriendAddActivity.this);
	            User user = searchApi.searchUser(request.getStringParam("user_name"));
	            if(user != null) {
	            	// A district id of 0 or less means no area is set. A null map from the
	            	// district store leaves province and city as they came from the server.
	            	if(user.getDistrictId() > 0){
						Map<String,String> districtMap = application.getCoreClient().getDistrictDao().getProvinceAndCity(user.getDistrictId());
						if(districtMap != null) {
							user.setProvince(districtMap.get("province"));
							user.setCity(districtMap.get("city"));
						}
					}
	            	// A remote hit is cached locally, so the next search for the same account is
	            	// answered from the roster and returns exists=true.
	            	application.getCoreClient().getRosterDao().saveUser(user);
				}
	            response = new Response.Builder().getResponse().addParam("user",user).addParam("exists",false);
			}
			return response;
        }

        protected void onResponse(Response response) {
            super.onResponse(response);
            boolean exists = response.getBooleanParam("exists");
            User user = (User) response.getObjectParam("user");
            // The friend-info screen opens only for a local hit whose roster status is the mutual
            // "both" value. A local non-friend falls through to the add screen like a remote hit.
            if(exists && (user.getStatusType() == RosterPacket.ItemType.both.ordinal())) {//如果已经是好友，直接进入信息界面
				Intent intent = new IntentHelper.IntentBuilder(FriendAddActivity.this, FriendInfoActivity.class).
						withFriendInfoId(user.getUid()).build();
				startActivity(intent);
				finish();
			}else {
				// A null user or a non-zero code counts as not found. The keyword is cleared
				// before navigating, so the field is empty when the user returns.
				if (user != null && user.getCode() == 0) {
					keywordInput.setText("");
					Intent intent = new IntentHelper.IntentBuilder(FriendAddActivity.this, SearchFriendAddActivity.class).
							withFriendInfoId(user.getUid()).build();
					startActivity(intent);
				} else {
					CachedToast.showToastText(FriendAddActivity.this, FriendAddActivity.this.getString(R.string.meet_check_homeland), Toast.LENGTH_SHORT).show();
				}
			}
        }
    }
}
