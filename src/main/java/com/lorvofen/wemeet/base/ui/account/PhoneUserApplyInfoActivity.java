/*
 * Shows another user's profile, picked by the id in the launch intent, and offers one action:
 * adding that user as a friend or opening a chat with them. At creation the profile is drawn from
 * the local roster store, and the button's action is chosen from the stored relation to that user.
 * On each resume a background loader fetches the user from the server, fills in province and city
 * from the district table, saves the user to the roster store and then redraws from that store.
 * The loader is cancelled on pause.
 */
package com.lorvofen.wemeet.base.ui.account;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorvofen.juweimi.packet.RosterPacket;
import com.lorvofen.wemeet.IntentHelper;
import com.lorvofen.wemeet.R;
import com.lorvofen.wemeet.RequestDialogTask;
import com.lorvofen.wemeet.im.core.api.UserApi;
import com.lorvofen.wemeet.im.core.entity.account.User;
import com.lorvofen.wemeet.im.core.entity.net.Request;
import com.lorvofen.wemeet.im.core.entity.net.Response;
import com.lorvofen.wemeet.im.ui.AbstractMyActivity;
import com.lorvofen.wemeet.im.ui.AvatarShowerActivity;
import com.lorvofen.wemeet.im.ui.im.chat.ChatActivity;
import com.lorvofen.wemeet.im.util.ImageDisplayHelper;
import com.liuguangqiang.swipeback.SwipeBackLayout;

import java.util.HashMap;
import java.util.Map;

public class PhoneUserApplyInfoActivity extends AbstractMyActivity {

    private ImageView avatarView;
    private ImageView sexView;
    private TextView nicknameView;
    private TextView accountView;
    private TextView areaView;
    private TextView signatureView;
    private Button addFriendButton;
    /**
     * Loader started by the latest onResume; onPause cancels it.
     */
    private UserInfoLoader loadTask;
    /**
     * Last user read from the roster store by showUserInfo; null when nothing is cached for
     * friendId.
     */
    private User user;
    /**
     * Id of the user shown; it stays 0 when the intent carries no id extra.
     */
    private long friendId = 0;

    @Override
    protected void onCreate(android.os.Bundle savedInstanceState) {
        super.setContentView(R.layout.meet_activity_not_friend_detail);
        super.onCreate(savedInstanceState);
        setTitleText(getString(R.string.meet_friend_info));
        setDragEdge(SwipeBackLayout.DragEdge.LEFT);

        avatarView = (ImageView) findViewById(R.id.wowo_friend_icon);
        sexView = (ImageView) findViewById(R.id.wowo_not_friend_sex);
        nicknameView = (TextView) findViewById(R.id.wowo_search_name);
        accountView = (TextView) findViewById(R.id.wowo_search_home_code);
        areaView = (TextView) findViewById(R.id.wowo_search_address_detail);
        signatureView = (TextView) findViewById(R.id.wowo_search_status_message);
        addFriendButton = (Button) findViewById(R.id.wowo_add_friend_list);

        // A missing extra leaves 0, which is still used for the roster lookup and the server
        // request.
        friendId = getIntent().getLongExtra("com.lorvofen.wemeet.extra.view.friend_info", 0L);
        setupActions();
        showUserInfo();
    }

    /**
     * Runs only once, from onCreate, and is not re-run after the loader finishes, so a relation
     * change while the screen is open does not change the button.
     */
    private void setupActions() {
        // 获取关系
        int rs = application.getCoreClient().getRosterStore().getRosterStatus(application.getLoginUser().getUid(), friendId);
        // The store returns the relation as an int, so it is compared with the enum ordinal; only
        // "both" counts as friends, and every other status gets the add-friend action.
        if (rs != RosterPacket.ItemType.both.ordinal()) {
            addFriendButton.setText(getString(R.string.meet_add_friend));
            addFriendButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new IntentHelper.IntentBuilder(PhoneUserApplyInfoActivity.this, FriendVerifyActivity.class)
                            .withFriendInfoId(friendId).build();
                    startActivity(intent);
                }
            });
        } else {
            addFriendButton.setText(getString(R.string.meet_friend_info_send_message));
            addFriendButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new IntentHelper.IntentBuilder(PhoneUserApplyInfoActivity.this, ChatActivity.class)
                            .withChatId(friendId).build();
                    // The chat intent also carries the id as its data URI, e.g. id 12345 becomes
                    // the URI "12345".
                    intent.setData(Uri.parse(String.valueOf(friendId)));
                    startActivity(intent);
                }
            });
        }

        avatarView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new IntentHelper.IntentBuilder(PhoneUserApplyInfoActivity.this,
                        AvatarShowerActivity.class).withFriendInfoId(friendId).build();
                intent.putExtra("com.lorvofen.wemeet.extra.view.user_avater", 2);
                startActivity(intent);
            }
        });

    }

    @Override
    protected void onResume() {
        super.onResume();
        // A new loader is created on every resume, so the profile is fetched again after returning
        // from the verify or chat screens.
        loadTask = new UserInfoLoader(this);
        loadTask.execute(new Request().addParam("uid", friendId));
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cancelling stops a result from arriving after the screen is left; onResponse also checks
        // isFinishing.
        if (loadTask != null)
            loadTask.cancel(true);
    }

    /**
     * Reads only the roster store, never the network, so server data appears only after the loader
     * has called saveUser.
     */
    private void showUserInfo() {
        user = this.application.getCoreClient().getRosterDao().findUser(friendId);
        if (user != null) {
            String url = user.getAvatarUrl(application);
            // A null or empty avatar URL leaves the avatar view as the layout set it.
            if (url != null && !url.equals("")) {
                ImageDisplayHelper.displaySampledUserHead(this, url, avatarView);
            }
            // Sex values 1 and 2 pick the two drawables; any other value leaves the view's
            // background unchanged.
            if (user.getSex() == 1) {
                sexView.setBackgroundResource(R.drawable.meet_group_creator_man);
            } else if (user.getSex() == 2) {
                sexView.setBackgroundResource(R.drawable.meet_group_creator_women);
            }
            nicknameView.setText(user.getNickname());

            // INVISIBLE hides the account line but keeps its space in the layout.
            if (user.getUsernameDisplay() == null || user.getUsernameDisplay().equals("")) {
                accountView.setVisibility(View.INVISIBLE);
            } else {
                accountView.setVisibility(View.VISIBLE);
                accountView.setText(getString(R.string.meet_my_account, user.getUsernameDisplay()));
            }
            if (user.getStatusMessage() == null || user.getStatusMessage().equals("")) {
                signatureView.setText(getString(R.string.meet_user_not_set_sign));
            } else {
                signatureView.setText(user.getStatusMessage());
            }
            // For example, province "A" and city "B" give "A B"; a city alone gives " B" with a
            // leading space; neither gives the not-set placeholder.
            String area = "";
            if (user.getProvince() != null && !"".equals(user.getProvince())) {
                area += user.getProvince();
            }
            if (user.getCity() != null && !user.getCity().equals("")) {
                area += " " + user.getCity();
            }
            if (area == null || area.equals("")) {
                areaView.setText(R.string.meet_user_not_set_area);
            } else {
                areaView.setText(area);
            }
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    private class UserInfoLoader extends RequestDialogTask {
        @Override
        protected void onPostExecute(Object result) {
            onResponse((Response) result);
        }

        public UserInfoLoader(Context context) {
            super(context);
            setShowOnStart(false);
        }

        @Override
        protected Response sendRequest(Request request) {
            UserApi api = new UserApi(PhoneUserApplyInfoActivity.this);
            User user = api.getUserInfo(request.getLongParam("uid"));
            if (user != null && user.getCode() == 0) {
                // The district lookup runs only for a positive id; if the returned map lacks a
                // key, that field is set to null.
                if (user.getDistrictId() > 0) {
                    Map<String, String> map = application.getCoreClient().getDistrictDao().getProvinceAndCity(user.getDistrictId());
                    if (map != null) {
                        user.setProvince(map.get("province"));
                        user.setCity(map.get("city"));
                    }
                }
                // Saving before returning is what lets showUserInfo in onResponse see the fresh
                // data.
                application.getCoreClient().getRosterDao().saveUser(user);
            }
            Map<String, Object> userMap = new HashMap<String, Object>();
            userMap.put("user", user);
            // The user is returned even when null or failed; onResponse checks the code again.
            return new Response.Builder().getResponse().addParam("result", user);
        }

        @Override
        protected void onResponse(Response response) {
            super.onResponse(response);
            User user = (User) response.getObjectParam("result");
            // The screen is redrawn only for a successful fetch while the activity is still alive.
            if (user != null && user.getCode() == 0 && !isFinishing()) {
                showUserInfo();
            }
        }

    }

}
