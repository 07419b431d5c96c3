/*
 * Shows one friend's profile, identified by an id from the intent extra. onCreate reads that id,
 * looks up the friend in the local friend DAO, shows or hides the phone according to the friend's
 * permission, and prepares the message-service binding. Each onResume re-reads the friend into the
 * views, binds WeMeetMsgService and restarts a FriendInfoTask with uid and my_uid parameters.
 * onPause unbinds and cancels both tasks. Chat and call actions leave through openChat and
 * showCallDialog, and the listeners that get this activity reach friend and friendId through
 * package-visible fields.
 */
package com.lorvofen.wemeet.controller.account;

import android.app.AlertDialog;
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
import com.lorvofen.wemeet.preference.WeMeetApplication;
import com.lorvofen.wemeet.utils.ImageLoader;
import com.lorvofen.wemeet.im.util.Logger;

public class FriendInfoActivity extends AbstractMyActivity {

    /** 好友设置按钮*/
    private ImageView settingView;

    /** 显示发消息按钮*/
    private Button sendMessageButton;
    /** 好友头像*/
    private ImageView friendIconView;
    /** 好友名*/
    private TextView friendNameView;
    /** 真实姓名*/
    private TextView trueNameView;
    /** 帐号*/
    private TextView codeTextView;
    /** 所在地区*/
    private TextView addressView;
    /** 个性签名*/
    private TextView statusMessageView;
    /** 好友电话*/
    private TextView callPhoneView;
    /** 电话被隐藏的标记*/
    private TextView askPhoneView;
    /** 要加载好友的id*/
    int friendId = 0;
    /** 好友对象*/
    Friend friend;
    ForwardHelper messageBinder;

    protected int unusedFlagF = 0;
    protected int unusedFlagG = 0;

    private Intent serviceIntent;

    private ServiceConnection serviceConnection;

    /**
     * Not assigned in this class; onPause cancels it only when something has set it.
     */
    LoadFriendTask loadTask;
    /** 详细信息任务*/
    private FriendInfoTask infoTask;

    /** 设置好友信息*/
    final void refreshFriendView() {
        // titleView comes from the base class; the title is reset on every refresh.
        titleView.setText(getString(R.string.wowo_friend_info));

        // Re-read from the database on each refresh, keyed by the logged-in uid and the friend id,
        // so changes saved while the screen was away show on return.
        friend = application.getDataManager().getFriendDao().getFriend(
                application.getAccount().getUid(), friendId);
        // When no record exists, the views keep whatever text they already had.
        if (friend != null) {
            ImageLoader.load(this, friend.getAvatarUrl(application), friendIconView);

            codeTextView.setText(getString(R.string.wowo_my_account, friend.getUsername()));
            // A non-empty remark name takes the main name slot, and the nickname moves to the
            // second line with its label. Otherwise the nickname is the main name and the second
            // line is hidden.
            if (friend.getRemarkName() != null && !friend.getRemarkName().equals("")) {
                friendNameView.setText(friend.getRemarkName());
                trueNameView.setVisibility(View.VISIBLE);
                trueNameView.setText(getString(R.string.friend_nickname) + friend.getNickname());
            } else {
                friendNameView.setText(friend.getNickname());
                trueNameView.setVisibility(View.GONE);
            }


            String district = User.getDisplayDistrict(friend);
            // An empty display district is shown as the not-set placeholder.
            if (district.equals("")) {
                addressView.setText(R.string.wowo_user_not_set_area);
            } else {
                addressView.setText(district);
            }

            //设置性别
            if (friend.getSex() > 0) {
                // Sex 1 gets the male icon and any other positive value the female icon. Zero or
                // below leaves the name's drawable unchanged.
                if (friend.getSex() == 1) {
                    friendNameView.setCompoundDrawablesWithIntrinsicBounds(0, 0,
                            R.drawable.meet_group_creator_man, 0);
                } else {
                    friendNameView.setCompoundDrawablesWithIntrinsicBounds(0, 0,
                            R.drawable.meet_group_creator_women, 0);
                }
            }

            // A null or empty status message shows the not-set signature placeholder.
            if (friend.getStatusMessage() != null && !friend.getStatusMessage().equals("")) {
                statusMessageView.setText(friend.getStatusMessage());
            } else {
                statusMessageView.setText(R.string.wowo_user_not_set_sign);
            }
        }
    }

    /**
     * The intent names WeMeetMsgService explicitly and also carries the action string. The one
     * connection object built here is reused by every bind and unbind.
     */
    private void initService() {
        serviceIntent = new Intent(this, WeMeetMsgService.class);
        serviceIntent.setAction("com.lorvofen.wemeet.messageservice");
        serviceConnection = new FriendInfoServiceConnection(this);
    }

    private void unbindMsgService() {
        try {
            // unbindService throws IllegalArgumentException when the connection is not bound. It
            // is caught and logged so onPause carries on.
            unbindService(serviceConnection);
        } catch (IllegalArgumentException e) {
            Logger.warn("FriendInfoActivity", "Service wasn't bound!");
        }
    }

    private void bindMsgService() {
        // BIND_AUTO_CREATE creates the service if needed. Binding happens in onResume and
        // unbinding in onPause, so each visible period holds one bind.
        bindService(serviceIntent, serviceConnection, BIND_AUTO_CREATE);
    }

    final void openChat() {
        // The friend id goes both into the uid extra and into the intent data; for example, id
        // 12345 becomes the data string "12345".
        Intent intent = new IntentBuilder(this, ChatActivity.class).setUid(friendId).build();
        intent.setData(Uri.parse(String.valueOf(friendId)));
        startActivity(intent);
    }

    /** 设置监听*/
    private void setClickListeners(){
        settingView.setOnClickListener(new FriendInfoSettingClickListener(this));

        sendMessageButton.setOnClickListener(new FriendInfoSendMessageClickListener(this));

        friendIconView.setOnClickListener(new FriendInfoAvatarClickListener(this));
    }

    /** 设置权限*/
    public void refreshPermissionView() {
        //是否获取联系电话权限
        int accessMobile = 1;
        // Permission value 1 is the one checked for the phone. Without it, only the ask view is
        // shown and takes clicks; with it, the number is shown and tapping it calls through its
        // listener.
        if(!Friend.hasFriendPermission(friend, accessMobile)){
            //没有联系电话权限
            askPhoneView.setVisibility(View.VISIBLE);
            callPhoneView.setVisibility(View.GONE);

            askPhoneView.setOnClickListener(new FriendInfoAskPhoneClickListener(this));
        }else {
            //有联系电话权限
            askPhoneView.setVisibility(View.GONE);
            callPhoneView.setVisibility(View.VISIBLE);
            //设置电话号码
            callPhoneView.setText(friend.getTelephone());

            //打电话
            callPhoneView.setOnClickListener(new FriendInfoCallPhoneClickListener(this));
        }
    }

    public void showCallDialog(String telephonenNum, String friendName) {

        //显示拨打电话对话框
        AlertDialog dialog = new AlertDialog.Builder(this).create();
        // The dialog is shown first and only then given its custom layout through its window, so
        // the views looked up below come from that layout.
        dialog.show();
        dialog.getWindow().setContentView(R.layout.layout_call_telephone_dialog);
        TextView telephone = (TextView) dialog.findViewById(R.id.wowo_contacts_telephone);
        TextView contactName = (TextView) dialog.findViewById(R.id.wowo_contacts_name);
        TextView cancelView = (TextView) dialog.findViewById(R.id.cancel);
        TextView sureView = (TextView) dialog.findViewById(R.id.sure);
        //设置电话信息和姓名
        telephone.setText( telephonenNum);
        // Blank lines before and after the name pad it vertically in the dialog.
        contactName.setText("\n" + friendName + "\n");
        //点击事件

        sureView.setOnClickListener(new FriendInfoCallConfirmListener(this, telephonenNum, dialog));

        cancelView.setOnClickListener(new FriendInfoCallCancelListener(this, dialog));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.setContentView(R.layout.activity_friend_info);
        super.onCreate(savedInstanceState);
        // Reassigns the base-class application field from getApplication() before the lookups
        // below use it.
        application = (WeMeetApplication) getApplication();

        //获取好友ID
        Intent intent = getIntent();
        // A missing extra yields 0.
        friendId = intent.getIntExtra("com.lorvofen.wemeet.extra.view.friend_info", 0);

        // An id of 0 or below starts MainActivity, but onCreate does not return, so the remaining
        // setup still runs with that id.
        if (friendId <= 0) {
            startActivity(new Intent(this, MainActivity.class));
        }

        //设置信息
        settingView = (ImageView) findViewById(R.id.wowo_friend_info_set);
        //头像
        friendIconView = (ImageView) findViewById(R.id.wowo_friend_icon);
        //发送消息
        sendMessageButton = (Button) findViewById(R.id.wowo_send_message);
        // 好友名
        friendNameView = (TextView) findViewById(R.id.wowo_friend_name);
        // 真实姓名-> 昵称
        trueNameView = (TextView) findViewById(R.id.wowo_home_trueName);
        // 帐号
        codeTextView = (TextView) findViewById(R.id.wowo_home_code_text);
        // 地址
        addressView = (TextView) findViewById(R.id.wowo_friend_address_detail);
        // 个性签名
        statusMessageView = (TextView) findViewById(R.id.wowo_status_message);
        //询问电话（非好友）
        askPhoneView = (TextView) findViewById(R.id.meet_ask_friends_phonenumber);
        callPhoneView = (TextView) findViewById(R.id.meet_call_friends_phonenumber);
        // The friend is read here because refreshPermissionView needs it before onResume's
        // refreshFriendView runs.
        friend = application.getDataManager().getFriendDao().getFriend(
                application.getAccount().getUid(), friendId);
        refreshPermissionView();

        setClickListeners();

        // Only the intent and connection are built here; binding waits for onResume.
        initService();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Unbinding happens on every pause, matching the bind in onResume.
        unbindMsgService();
        if (infoTask != null) {
            infoTask.cancel(true);
        }
        if (loadTask != null) {
            loadTask.cancel(true);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        refreshFriendView();

        bindMsgService();

        // A task left from an earlier resume is cancelled first, so only the newest request stays
        // live.
        if (infoTask != null) {
            infoTask.cancel(true);
        }
        infoTask = new FriendInfoTask(this, this);
        // uid is the friend being viewed and my_uid is the logged-in user.
        infoTask.execute(new Request().addParam("uid", friendId)
                .addParam("my_uid", application.getAccount().getUid()));
    }
}
