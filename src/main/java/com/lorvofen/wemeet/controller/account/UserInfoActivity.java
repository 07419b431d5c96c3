/*
 * Shows a friend's profile from the local database, with actions to chat, call, change settings
 * and view the avatar. onCreate reads the friend id and chat mode from the intent, fills the views
 * through refreshFriendInfo, chooses how the send button behaves and sets up the phone actions.
 * onResume refreshes the views again, binds the message service and starts a FriendInfoTask with
 * both user ids. onPause unbinds the service and cancels that task and any FriendStatusTask. The
 * listener classes receive this activity, so they can reach its package-visible members such as
 * friend, friendStatusTask and openChat.
 */
package com.lorvofen.wemeet.controller.account;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorvofen.wemeet.ForwardHelper;
import com.lorvofen.wemeet.IntentHelper.IntentBuilder;
import com.lorvofen.wemeet.R;
import com.lorvofen.wemeet.controller.AbstractMyActivity;
import com.lorvofen.wemeet.controller.MainActivity;
import com.lorvofen.wemeet.controller.im.chat.ChatActivity;
import com.lorvofen.wemeet.core.entity.account.Friend;
import com.lorvofen.wemeet.core.entity.account.User;
import com.lorvofen.wemeet.core.entity.net.Request;
import com.lorvofen.wemeet.core.service.WeMeetMsgService;
import com.lorvofen.wemeet.utils.ImageLoader;
import com.lorvofen.wemeet.im.util.Logger;

public class UserInfoActivity extends AbstractMyActivity {
    private ImageView friendIcon;
    private TextView askPhoneText;
    private TextView callPhoneText;
    private Button sendMessageButton;
    private TextView nicknameText;
    private TextView remarkText;
    private TextView accountText;
    private TextView addressText;
    private TextView statusText;
    private ImageView sexIcon;
    private ImageView settingsButton;

    private FriendInfoTask loadTask;

    Friend friend;
    int friendId = 0;
    /**
     * 2 makes the send button open the chat; any other value, including the default 1, attaches
     * RequestFriendListener instead.
     */
    private int chatMode = 1;

    FriendStatusTask friendStatusTask;

    ForwardHelper intentBuilder;
    private Intent serviceIntent;

    protected int pendingFlag = 0;
    protected int retryCount = 0;

    private ServiceConnection serviceConnection;

    /**
     * Re-reads the friend row for the current user and this id, and overwrites the friend field,
     * so later calls such as refreshCallButtons see the stored copy. When no row exists, the views
     * are left unchanged.
     */
    private void refreshFriendInfo() {
        titleView.setText(getString(R.string.wowo_friend_info));
        friend = application.getDatabase().getUserDao().getFriend(application.getCurrentUser().getUid(), friendId);
        if (friend != null) {

            ImageLoader.loadAvatar(UserInfoActivity.this, friend.getAvatarUrl(application), friendIcon);
            accountText.setText(getString(R.string.wowo_my_account, friend.getUsername()));

            // A remark name takes the headline and moves the nickname to a second line, prefixed
            // with the friend_nickname string. Without a remark name, the nickname is the headline
            // and the second line is hidden.
            if (friend.getRemarkName() != null && !friend.getRemarkName().equals("")) {
                nicknameText.setText(friend.getRemarkName());
                remarkText.setVisibility(View.VISIBLE);
                remarkText.setText(getString(R.string.friend_nickname) + friend.getNickname());
            } else {
                nicknameText.setText(friend.getNickname());
                remarkText.setVisibility(View.GONE);
            }

            String areaString = User.getDisplayDistrict(friend);
            if (areaString.equals("")) {
                addressText.setText(R.string.wowo_user_not_set_area);
            } else {
                addressText.setText(areaString);
            }

            // Sex 1 shows the male icon, any other positive value the female one, and 0 or below
            // leaves the layout's background.
            if (friend.getSex() > 0) {
                if (friend.getSex() == 1) {
                    sexIcon.setBackgroundResource(R.drawable.meet_group_creator_man);
                } else {
                    sexIcon.setBackgroundResource(R.drawable.meet_group_creator_women);
                }
            }

            if (friend.getStatusMessage() != null && !friend.getStatusMessage().equals("")) {
                statusText.setText(friend.getStatusMessage());
            } else {
                statusText.setText(R.string.wowo_user_not_set_sign);
            }
        }
    }

    private void initServiceIntent() {
        serviceIntent = new Intent(UserInfoActivity.this, WeMeetMsgService.class);
        serviceIntent.setAction("com.lorvofen.wemeet.messageservice");
        serviceConnection = new MessageServiceConnection(this);
    }

    /**
     * unbindService throws IllegalArgumentException for a connection that is not bound. The
     * exception is caught and logged, so an unbind without a matching bind does not crash the
     * pause.
     */
    private void unbindMessageService() {
        try {
            UserInfoActivity.this.unbindService(serviceConnection);
        } catch (IllegalArgumentException e) {
            Logger.log("UserInfoActivity", "Service wasn't bound!");
        }
    }

    private void bindMessageService() {
        UserInfoActivity.this.bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * The friend id travels twice, as the chat target and as the intent data; for example, id 42
     * gives the data URI "42". Not private, so listener classes can call it.
     */
    final void openChat() {
        Intent intent = new IntentBuilder(UserInfoActivity.this, ChatActivity.class).withChatTarget(friendId).build();
        intent.setData(Uri.parse(String.valueOf(friendId)));
        startActivity(intent);
    }

    /**
     * 设置拨打电话属性
     */
    public void refreshCallButtons() {

        // Permission 1 reveals the friend's telephone number as a tappable call entry and hides
        // the ask link; without it, only the ask link shows.
        if (Friend.hasFriendPermission(friend, 1)) {
            askPhoneText.setVisibility(View.GONE);
            callPhoneText.setVisibility(View.VISIBLE);

            callPhoneText.setText(friend.getTelephone());
            callPhoneText.setOnClickListener(new CallPhoneClickListener(this));

        } else {
            askPhoneText.setVisibility(View.VISIBLE);
            callPhoneText.setVisibility(View.GONE);

            askPhoneText.setOnClickListener(new AskFriendClickListener(this));
        }

    }

    public void showCallDialog(String phoneNumber, String callName) {
        // show() runs before setContentView because AlertDialog installs its own content when it
        // is first shown, which would replace a layout set earlier. The findViewById calls below
        // therefore find views in the custom layout.
        AlertDialog dialog = new AlertDialog.Builder(UserInfoActivity.this).create();
        dialog.show();
        dialog.getWindow().setContentView(R.layout.layout_call_telephone_dialog);

        TextView telephone = (TextView) dialog.findViewById(R.id.wowo_contacts_telephone);
        TextView name = (TextView) dialog.findViewById(R.id.wowo_contacts_name);

        TextView cancel = (TextView) dialog.findViewById(R.id.cancel);
        TextView sure = (TextView) dialog.findViewById(R.id.sure);

        telephone.setText(phoneNumber);
        // The name is padded with a line break on each side.
        name.setText("\n" + callName + "\n");

        sure.setOnClickListener(new CallConfirmListener(this, phoneNumber, dialog));

        cancel.setOnClickListener(new CallCancelListener(this, dialog));

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.setContentView(R.layout.activity_user_info);

        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        friendId = intent.getIntExtra("com.lorvofen.wemeet.extra.view.friend_info", 0);
        chatMode = intent.getIntExtra("com.lorvofen.wemeet.extra.chat", 1);

        // A missing extra gives 0, so an intent without an id also starts MainActivity here. The
        // rest of onCreate still runs.
        if (friendId <= 0) {
            Intent intent1 = new Intent(UserInfoActivity.this, MainActivity.class);
            startActivity(intent1);
        }

        friendIcon = (ImageView) findViewById(R.id.wowo_friend_icon);
        sendMessageButton = (Button) findViewById(R.id.wowo_send_message);
        nicknameText = (TextView) findViewById(R.id.wowo_friend_name);
        remarkText = (TextView) findViewById(R.id.wowo_home_trueName);
        accountText = (TextView) findViewById(R.id.wowo_home_code);
        addressText = (TextView) findViewById(R.id.wowo_friend_address_detail);
        statusText = (TextView) findViewById(R.id.wowo_status_message);
        sexIcon = (ImageView) findViewById(R.id.wowo_user_info_sex);
        settingsButton = (ImageView) findViewById(R.id.wowo_friend_info_set);
        askPhoneText = (TextView) findViewById(R.id.meet_ask_friends_phonenumber);
        callPhoneText = (TextView) findViewById(R.id.meet_call_friends_phonenumber);

        // The friend is read here and read again inside refreshFriendInfo.
        friend = application.getDatabase().getUserDao().getFriend(application.getCurrentUser().getUid(), friendId);

        refreshFriendInfo();

        if (chatMode == 2) {
            sendMessageButton.setOnClickListener(new OpenChatListener(this));
        } else {
            sendMessageButton.setOnClickListener(new RequestFriendListener(this));
        }

        settingsButton.setOnClickListener(new FriendSettingsListener(this));
        friendIcon.setOnClickListener(new FriendAvatarListener(this));

        // Runs after the friend is loaded, because the permission check and the telephone number
        // come from that object.
        refreshCallButtons();
        initServiceIntent();
    }

    @Override
    protected void onPause() {
        super.onPause();
        unbindMessageService();
        if (loadTask != null) {
            loadTask.cancel(true);
        }
        if (friendStatusTask != null) {
            friendStatusTask.cancel(true);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        refreshFriendInfo();

        // Pairs with unbindMessageService in onPause.
        bindMessageService();

        // Cancelling the earlier task first keeps at most one load running.
        if (loadTask != null) {
            loadTask.cancel(true);
        }
        loadTask = new FriendInfoTask(UserInfoActivity.this, this);
        // The request carries both the viewed user's uid and the current user's uid.
        loadTask.execute(new Request().addParam("uid", friendId).addParam("my_uid", application
                .getCurrentUser().getUid()));
    }
}
