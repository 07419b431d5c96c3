/*
 * Shows the profile of a user who is not yet a friend and offers to send a friend request.
 * onCreate binds the views, reads the user id from the launching intent and fills the screen from
 * the local user store through refreshUserInfo. Each onResume starts a SearchUserTask for the same
 * uid, and onPause cancels it. The add button hands the id to FriendVerifyActivity.
 */
package com.lorvofen.wemeet.controller.account;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorvofen.wemeet.IntentHelper.IntentBuilder;
import com.lorvofen.wemeet.R;
import com.lorvofen.wemeet.controller.AbstractMyActivity;
import com.lorvofen.wemeet.core.entity.account.User;
import com.lorvofen.wemeet.core.entity.net.Request;
import com.lorvofen.wemeet.utils.ImageLoader;

/**
 * 根据numberCode搜索到Friend信息，发现用户好友尚未好友(未接受、发出好友邀请)；加好友界面
 */
public class SearchFriendAddActivity extends AbstractMyActivity implements View.OnClickListener {

    private ImageView friendIcon;
    private ImageView sexIcon;
    private TextView nameText;
    private TextView addressText;
    private TextView homeCodeText;
    private TextView statusText;
    private Button addFriendButton;

    private User user;

    private SearchUserTask searchTask;

    /**
     * Stays 0 when the intent carries no extra, and both the local lookup and the "uid" request
     * then use 0.
     */
    int friendId = 0;

    private void bindAvatarClick() {
        friendIcon.setOnClickListener(new AvatarClickListener2(this));
    }

    /**
     * Reads the cached user for friendId and writes its fields into the views. When no user is
     * stored, every view keeps what the layout gave it. It is not private, so other classes in the
     * package can call it again.
     */
    final void refreshUserInfo() {
        user = application.getDatabase().getUserDao().getUser(friendId);
        if (user != null) {
            String avatarUrl = user.getAvatarUrl(application);
            if (avatarUrl != null && !avatarUrl.equals("")) {
                ImageLoader.loadAvatar(SearchFriendAddActivity.this, avatarUrl, friendIcon);
            }

            // Sex 1 picks the male icon and 2 the female one; any other value leaves the layout's
            // background.
            if (user.getSex() == 1) {
                sexIcon.setBackgroundResource(R.drawable.meet_group_creator_man);
            } else if (user.getSex() == 2) {
                sexIcon.setBackgroundResource(R.drawable.meet_group_creator_women);
            }

            nameText.setText(user.getNickname());
            homeCodeText.setText(user.getUsername());

            if (user.getStatusMessage() != null && !user.getStatusMessage().equals("")) {
                statusText.setText(user.getStatusMessage());
            } else {
                statusText.setText(getString(R.string.wowo_user_not_set_sign));
            }
            // A space is added only before the city. Province "A" with city "B" gives "A B",
            // province alone gives "A", and city alone gives " B". With neither set, the builder
            // stays empty and the not-set-area text is shown.
            StringBuilder areaString = new StringBuilder("");
            if (user.getProvince() != null && !"".equals(user.getProvince())) {
                areaString.append(user.getProvince());
            }
            if (user.getCity() != null && !user.getCity().equals("")) {
                areaString.append(" ");
                areaString.append(user.getCity());
            }
            if (areaString != null && !areaString.toString().equals("")) {
                addressText.setText(areaString.toString());
            } else {
                addressText.setText(R.string.wowo_user_not_set_area);
            }
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.wowo_add_friend_list:
                Intent intent =
                        new IntentBuilder(this, FriendVerifyActivity.class).withFriendId(Integer.valueOf(friendId)).build();
                startActivity(intent);
                break;
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The content view is set before super.onCreate, so the base class's setup runs with the
        // layout already in place.
        super.setContentView(R.layout.activity_search_friend_add);
        super.onCreate(savedInstanceState);
        setTitleText(getString(R.string.wowo_friend_info));
        friendIcon = (ImageView) findViewById(R.id.wowo_friend_icon);
        sexIcon = (ImageView) findViewById(R.id.wowo_not_friend_sex);
        nameText = (TextView) findViewById(R.id.wowo_search_name);
        homeCodeText = (TextView) findViewById(R.id.wowo_search_home_code);
        addressText = (TextView) findViewById(R.id.wowo_search_address_detail);
        statusText = (TextView) findViewById(R.id.wowo_search_status_message);
        addFriendButton = (Button) findViewById(R.id.wowo_add_friend_list);
        addFriendButton.setOnClickListener(this);

        Intent intent = getIntent();
        friendId = intent.getIntExtra("com.lorvofen.wemeet.extra.view.friend_info", 0);

        bindAvatarClick();
        refreshUserInfo();

    }


    @Override
    protected void onPause() {
        super.onPause();
        if (searchTask != null) {
            searchTask.cancel(true);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // A new task is built on every resume, because an AsyncTask can be executed only once.
        searchTask = new SearchUserTask(SearchFriendAddActivity.this, this);
        searchTask.execute(new Request().addParam("uid", friendId));
    }

}
