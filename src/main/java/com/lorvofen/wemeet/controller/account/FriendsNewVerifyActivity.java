/*
 * Shows one pending friend request for the id passed in the intent. onCreate reads the id and the
 * optional UserApplyMessage extra and fills the profile views from the local friend DAO.
 * updateActionButtons then chooses between a verify button and a send-message button from the
 * roster item type. Each onResume restarts a NewFriendInfoTask with the id as a string, passing
 * this activity and the handler, and binds WeMeetMsgService. onPause unbinds and cancels the info
 * and permission tasks when set.
 */
package com.lorvofen.wemeet.controller.account;

import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorvofen.juweimi.packet.RosterPacket;
import com.lorvofen.wemeet.ForwardHelper;
import com.lorvofen.wemeet.IntentHelper.IntentBuilder;
import com.lorvofen.wemeet.R;
import com.lorvofen.wemeet.controller.AbstractMyActivity;
import com.lorvofen.wemeet.controller.im.MessageCallback;
import com.lorvofen.wemeet.controller.im.chat.ChatActivity;
import com.lorvofen.wemeet.core.entity.account.User;
import com.lorvofen.wemeet.core.service.WeMeetMsgService;
import com.lorvofen.wemeet.utils.ImageLoader;

/** 新朋友验证信息*/
public class FriendsNewVerifyActivity extends AbstractMyActivity {
    /** 用户头像*/
    private ImageView avatarView;

    /** 用户名*/
    private TextView nicknameView;
    /** 帐号*/
    private TextView accountView;
    /** 所在地*/
    private TextView districtView;
    /** 个人签名*/
    private TextView statusView;
    /** 验证请求信息*/
    private TextView applyMessageView;
    /** 底栏，通过验证按钮*/
    private Button validatedButton;
    /** 发送消息的按钮*/
    Button sendMessageButton;
    /** 申请消息内容*/
    private String applyMessage;
    /** 申请添加的好友信息*/
    User user;
    /** 好友信息加载任务*/
    private NewFriendInfoTask infoTask;
    /**
     * Not assigned in this class; onPause cancels it only when set.
     */
    PermissionTask permissionTask;
    /** IM消息回调*/
    MessageCallback receiver;
    /** 服务任务*/
    private Intent serviceIntent;
    /** 服务连接*/
    private ServiceConnection serviceConnection;
    ForwardHelper messageBinder;
    /** 延迟调用*/
    Handler handler = new Handler();
    /** 加载好友的id*/
    int friendId = 0;
    /** 同步锁*/
    Object lock = new Object();

    /** 加载好友信息*/
    final void loadFriendInfo() {
        // Looked up by friend id alone, without the logged-in uid.
        user = application.getDataManager().getFriendDao().getFriend(friendId);
        if (user != null) {

            String url = user.getAvatarUrl(application);
            // Without a URL, the avatar view keeps its layout image.
            if (url != null && !url.equals("")) {
                ImageLoader.load(this, url, avatarView);
            }

            nicknameView.setText(user.getNickname());
            // The account label prefix is a literal string, not a resource.
            accountView.setText("账号：" + user.getUsername());

            if(user.getStatusMessage() != null && !"".equals(user.getStatusMessage())){
                statusView.setText(user.getStatusMessage());
            }else {
                statusView.setText(R.string.wowo_user_not_set_sign);
            }

            String district = User.getDisplayDistrict(user);
            if (district.equals("")) {
                districtView.setText(R.string.wowo_user_not_set_area);
            } else {
                districtView.setText(district);
            }

            // A missing or empty apply message falls back to the nickname followed by the
            // request-text resource.
            if (applyMessage == null || "".equals(applyMessage)) {
                applyMessageView.setText(user.getNickname()+getString(R.string.wowo_request_add_friend));
            }else {
                applyMessageView.setText(applyMessage);
            }

            //点击头像跳转界面
            avatarView.setOnClickListener(new FriendsNewVerifyAvatarClickListener(this));
        }
    }

    //打开聊天界面
    final void openChat(){
        // The id goes into both the uid extra and the intent data, as on the profile screen.
        Intent intent = new IntentBuilder(this, ChatActivity.class).setUid(friendId).build();
        intent.setData(Uri.parse(String.valueOf(friendId)));
        startActivity(intent);
    }

    private void initService() {
        serviceIntent = new Intent(this, WeMeetMsgService.class);
        serviceIntent.setAction("com.lorvofen.wemeet.messageservice");
        serviceConnection = new FriendsNewVerifyServiceConnection(this);
    }

    private void unbindMsgService() {
        try {
            // A failed unbind is ignored without logging.
            unbindService(serviceConnection);
        } catch (IllegalArgumentException e) {
        }
    }

    private void bindMsgService() {
        bindService(serviceIntent, serviceConnection, BIND_AUTO_CREATE);
    }

    //IM广播
    private void initReceiver() {
        receiver = new FriendsNewVerifyReceiver(this);
    }

    /** 更新底部按钮，判断是否是好友*/
    public void updateActionButtons() {
        // user may be null here if loadFriendInfo found no record, so the friend id is used for
        // the lookup. Only a roster item type of both counts as already being friends.
        if (application.getDataManager().getRosterDao().getItemType(
                application.getAccount().getUid(), friendId) != RosterPacket.ItemType.both
                .ordinal()) {

            // Not yet mutual friends: the verify button is shown and wired, and the send-message
            // button keeps its layout visibility.
            validatedButton.setVisibility(View.VISIBLE);
            validatedButton.setOnClickListener(new FriendsNewVerifyValidatedClickListener(this));

        }else {
            // Mutual friends: verify is hidden and the send-message button is shown; its listener
            // gets this activity, which offers openChat.
            validatedButton.setVisibility(View.GONE);

            sendMessageButton.setVisibility(View.VISIBLE);
            sendMessageButton.setOnClickListener(new FriendsNewVerifySendMessageClickListener(this));
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.setContentView(R.layout.activity_not_friends);
        super.onCreate(savedInstanceState);
        super.setTitleText(R.string.wowo_new_friend_info);
        // get friend id
        Intent intent = getIntent();
        // A missing extra leaves 0, and unlike the other screens there is no redirect here.
        friendId = intent.getIntExtra("com.lorvofen.wemeet.extra.view.friend_info", 0);

        avatarView = (ImageView) findViewById(R.id.wowo_friend_icon);
        nicknameView = (TextView) findViewById(R.id.wowo_search_name);
        accountView = (TextView) findViewById(R.id.wowo_search_home_code);
        districtView = (TextView) findViewById(R.id.wowo_search_address_detail);
        applyMessageView = (TextView) findViewById(R.id.wowo_getapplymessage);
        statusView = (TextView) findViewById(R.id.wowo_search_status_message);
        validatedButton = (Button) findViewById(R.id.wowo_validated);
        sendMessageButton = (Button) findViewById(R.id.wowo_send_message);

        // Read before loadFriendInfo, which uses it for the request text.
        applyMessage = getIntent().getStringExtra("UserApplyMessage");
        initReceiver();
        initService();

        loadFriendInfo();
        updateActionButtons();
    }

    @Override
    protected void onPause() {
        super.onPause();
        unbindMsgService();
        if (infoTask != null) {
            infoTask.cancel(true);
        }
        if (permissionTask != null) {
            permissionTask.cancel(true);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Any earlier task is cancelled first, so only one info load runs.
        if (infoTask != null) {
            infoTask.cancel(true);
        }
        infoTask = new NewFriendInfoTask(this, this, handler);
        // The id is passed as a string, together with this activity and the handler.
        infoTask.execute(String.valueOf(friendId));

        bindMsgService();
    }
}
