/*
 * Shows the profile of a user who sent a friend application, and lets the logged-in user approve
 * it and then open a chat. onCreate reads the friend uid and application text from the intent,
 * draws the locally cached user, and picks either the approve button or the send-message button
 * from the roster status. Each onResume refetches the user from the server, saves it locally,
 * redraws, and binds the core service; onPause unbinds and cancels both tasks. Approval calls
 * acceptSubscription through the bound service, then blocks on a shared lock until the service
 * callback flags success or 20 s pass. After that it updates local application and message
 * records.
 */
package com.lorvofen.wemeet.base.ui.account;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lorvofen.juweimi.packet.RosterPacket;
import com.lorvofen.wemeet.IntentHelper;
import com.lorvofen.wemeet.MapDialogTask;
import com.lorvofen.wemeet.R;
import com.lorvofen.wemeet.im.RosterAdapter;
import com.lorvofen.wemeet.im.core.api.UserApi;
import com.lorvofen.wemeet.im.core.entity.account.User;
import com.lorvofen.wemeet.im.core.entity.chat.UserMessage;
import com.lorvofen.wemeet.im.core.service.MessageService;
import com.lorvofen.wemeet.im.core.service.WeMeetCoreService;
import com.lorvofen.wemeet.im.ui.AbstractMyActivity;
import com.lorvofen.wemeet.im.ui.AvatarShowerActivity;
import com.lorvofen.wemeet.im.ui.im.MessageServiceCallback;
import com.lorvofen.wemeet.im.ui.im.chat.ChatActivity;
import com.lorvofen.wemeet.im.util.ImageDisplayHelper;
import com.lorvofen.wemeet.im.util.Logger;
import com.lorvofen.wemeet.utils.NetUtils;
import com.lorvofen.wemeet.widget.CachedToast;

import java.util.HashMap;
import java.util.Map;

/**
 * 新的好友
 */
public class FriendsNewVerifyActivity  extends AbstractMyActivity{
    private Intent serviceIntent;
    private ServiceConnection serviceConnection;
    /**
     * Null until onServiceConnected wraps the binder; ApproveTask calls acceptSubscription on it.
     */
    private RosterAdapter coreService;
    private Button validateButton;
    private Button sendMessageButton;
    private ImageView avatarView;
    private TextView nameView;
    private TextView homeCodeView;
    private TextView addressView;
    private TextView applyMessageView;
    private User user;
    private TextView statusView;
    private String applyMessage;
    /**
     * Stays 0 when the intent carries no friend uid extra.
     */
    private long friendUid = 0;
    private LoadUserTask loadUserTask;
    private ApproveTask approveTask;
    /**
     * Created on the main thread and handed to both tasks.
     */
    private Handler handler = new Handler();
    /**
     * Monitor shared by ApproveTask's background thread, which waits on it, and the binder
     * callback, which notifies it through setApproved.
     */
    private Object lock = new Object();
    /**
     * Registered on each service connection and unregistered on pause or disconnect.
     */
    private MessageServiceCallback.Stub approveCallback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.setContentView(R.layout.meet_activity_not_friends);
        super.onCreate(savedInstanceState);
        setTitleResource(R.string.meet_new_friend_info);

        // The rest of the screen reads this uid: the roster lookup, the server fetch, approval and
        // chat.
        friendUid = getIntent().getLongExtra("com.lorvofen.wemeet.extra.view.friend_info", 0);
        avatarView = (ImageView) findViewById(R.id.wowo_friend_icon);
        nameView = (TextView) findViewById(R.id.wowo_search_name);
        homeCodeView = (TextView) findViewById(R.id.wowo_search_home_code);
        addressView = (TextView) findViewById(R.id.wowo_search_address_detail);
        applyMessageView = (TextView)findViewById(R.id.wowo_getapplymessage);
        statusView = (TextView) findViewById(R.id.wowo_search_status_message);
        validateButton = (Button) findViewById(R.id.wowo_validated);
        sendMessageButton = (Button) findViewById(R.id.wowo_send_message);

        applyMessage=getIntent().getStringExtra("UserApplyMessage");
        // Both the callback and the connection object must exist before onResume binds the
        // service, because onServiceConnected registers this callback.
        initApproveCallback();
        initServiceConnection();

        // Draws the cached copy at once; the server copy fetched in onResume replaces it later
        // through showUser.
        showUser();
        setupActionButtons();
    }


    /**
     * Reads the user from the roster DAO. When no record exists yet it changes nothing, so the
     * layout defaults stay until LoadUserTask saves a user.
     */
    private void showUser() {
        user = application.getCoreClient().getRosterDao().findUser(friendUid);
        if (user != null) {
            String showUrl = user.getAvatarUrl(application);
            // A null or empty URL skips loading, and the avatar view keeps whatever image it
            // already shows.
            if (showUrl != null && !showUrl.equals("")) {
                ImageDisplayHelper.displaySampledUserHead(this, showUrl, avatarView);
            }
            nameView.setText(user.getNickname());
            if (user.getUsernameDisplay() != null && !user.getUsernameDisplay().equals("")) {
                homeCodeView.setVisibility(View.VISIBLE);
                homeCodeView.setText(getString(R.string.meet_my_account, user.getUsernameDisplay()));
            } else {
                homeCodeView.setVisibility(View.GONE);
            }
            if (user.getStatusMessage() != null && !"".equals(user.getStatusMessage())) {
                //显示签名
                statusView.setText(user.getStatusMessage());
            } else {
                //显示未设置信息
                statusView.setText(R.string.meet_user_not_set_sign);
            }
            //地址
            String addressInfo = User.getDisplayDistrict(user);
            // An empty district string means no province or city is known.
            if (addressInfo.equals("")) {
                addressView.setText(R.string.meet_user_not_set_area);
            } else {
                addressView.setText(addressInfo);
            }
            // With no application text from the intent, the text shown is the nickname followed by
            // the standard request wording.
            if(applyMessage!=null&&!"".equals(applyMessage)){
                applyMessageView.setText(applyMessage);
            }else {
                applyMessageView.setText(user.getNickname()+getString(R.string.meet_request_add_friend));
            }

            avatarView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //查看大头像
                    Intent intent=new IntentHelper.IntentBuilder(FriendsNewVerifyActivity.this, AvatarShowerActivity.class)
                            .withFriendInfoId(friendUid)
                            .build();
                    intent.putExtra("com.lorvofen.wemeet.extra.view.user_avater", 4);
                    startActivity(intent);
                }
            });
        }
    }

    /**
     * Any roster status other than the ordinal of ItemType.both shows the approve button; only a
     * mutual relation shows the send-message button.
     */
    public void setupActionButtons(){
        //如果没有添加，显示验证按钮，否则显示发信息按钮

        if(application.getCoreClient().getRosterStore().getRosterStatus(application.getLoginUser().getUid(), friendUid)!= RosterPacket.ItemType.both.ordinal()){
            validateButton.setVisibility(View.VISIBLE);
            validateButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (NetUtils.isNetworkAvailable(FriendsNewVerifyActivity.this)) {
                        //验证
                        if (approveTask != null) {
                            approveTask.cancel(true);
                        }
                        approveTask = new ApproveTask(FriendsNewVerifyActivity.this, handler);
                        // Passes the uid as a decimal string and the nickname, or null when no
                        // user was loaded; request reads them as params[0] and params[1].
                        approveTask.execute(new String[]{"" + friendUid, user != null ? user.getNickname() : null});
                    } else {
                        CachedToast.showToastText(FriendsNewVerifyActivity.this, getString(R.string.meet_toast_stored_offline), Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }else{
            validateButton.setVisibility(View.GONE);
            sendMessageButton.setVisibility(View.VISIBLE);
            sendMessageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //发送消息
                    //进入聊天界面
                    openChat();
                    // Closes this screen after starting the chat.
                    finish();
                }
            });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Cancels any fetch from an earlier resume so that only one refresh is running.
        if (loadUserTask != null) {
            loadUserTask.cancel(true);
        }
        loadUserTask = new LoadUserTask(this, handler);
        loadUserTask.execute(new String[]{String.valueOf(friendUid)});

        bindCoreService();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Unbinds before cancelling the tasks. The callback is unregistered first, so it stops
        // updating approveTask.
        unbindCoreService();

        if (loadUserTask != null) {
            loadUserTask.cancel(true);
        }
        if (approveTask != null) {
            approveTask.cancel(true);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    //转到聊天窗口
    private void openChat() {
        Intent intent = new IntentHelper.IntentBuilder(this, ChatActivity.class)
                .withChatId(friendUid)
                .build();
        // The uid goes both into the chat-id extra and, as a string, into the intent data.
        intent.setData(Uri.parse(String.valueOf(friendUid)));
        startActivity(intent);
    }

    private void initServiceConnection() {
        // The explicit component plus this action form the intent used by every bind call.
        serviceIntent = new Intent(this, WeMeetCoreService.class);
        serviceIntent.setAction("com.lorvofen.wemeet.service.msg");
        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // Wraps the binder's MessageService interface in a RosterAdapter, then registers
                // the approval callback on it.
                coreService = new RosterAdapter(MessageService.Stub.asInterface(service));
                if (coreService != null) {
                    coreService.registerCallback(approveCallback);
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                coreService.unregisterCallback(approveCallback);

            }
        };
    }


    /**
     * Unregisters only if a connection was made. unbindService throws IllegalArgumentException for
     * a connection that is not bound; swallowing it lets onPause run even when binding never
     * succeeded.
     */
    private void unbindCoreService() {
        if (coreService != null) {
            coreService.unregisterCallback(approveCallback);
        }
        try {
            unbindService(serviceConnection);
        } catch (IllegalArgumentException e) {

        }
    }

    private void bindCoreService() {
        // BIND_AUTO_CREATE starts the service if it is not running, so the connection can arrive
        // after this call returns.
        bindService(serviceIntent, serviceConnection,
                Context.BIND_AUTO_CREATE);
    }


    private void initApproveCallback() {
        // Runs on a binder thread. onRefresh flags the current ApproveTask as approved, which
        // wakes its wait; count changes are ignored.
        approveCallback = new MessageServiceCallback.Stub() {

            @Override
            public void onRefresh() throws RemoteException {

                Logger.logInfo("-->called responseApproveSuccess()");
                if (approveTask != null) {
                    Logger.logInfo("-->approve result");
                    approveTask.setApproved(true);
                }
            }

            @Override
            public void onCountChanged(int count) throws RemoteException {

            }
        };
    }


    /**
     * Background refresh of the friend's profile from the server. The result is stored in the
     * roster DAO and then drawn through showUser.
     */
    private class LoadUserTask extends MapDialogTask {

        public LoadUserTask(Context context, Handler handler) {
            super(context, handler);
            setShowOnStart(false);
        }

        @Override
        protected Map<String, Object> request(String... params) {
            Map<String, Object> resultMap = new HashMap<String, Object>();
            // params[0] is the friend uid string passed in onResume.
            User user = new UserApi(FriendsNewVerifyActivity.this).getUserInfo(Integer.valueOf(params[0]));
            resultMap.put("user", user);
            return resultMap;
        }

        @Override
        protected void onComplete(Map resultMap) {
            super.onComplete(resultMap);
            // When the fetch gives no user, nothing is saved and the cached view stays.
            User fetchedUser = (User) resultMap.get("user");
            if (fetchedUser != null) {
                //如果有区域ID，表示可能有地址
                if (fetchedUser.getDistrictId() > 0) {
                    Map<String, String> dis = application.getCoreClient().getDistrictDao().getProvinceAndCity(fetchedUser.getDistrictId());
                    if (dis != null) {
                        fetchedUser.setProvince(dis.get("province"));
                        fetchedUser.setCity(dis.get("city"));
                    }
                }
                //更新本地用户
                application.getCoreClient().getRosterDao().saveUser(fetchedUser);

                if (!isFinishing()) {//防止ACTIVITY已经销毁还在渲染
                    // showUser reads back from the roster DAO, so it shows the record just saved.
                    showUser();
                }
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // The cast succeeds because execute is always called here with a String[].
            return request((String[]) params);
        }

        @Override
        protected void onPostExecute(Object o) {
            // Runs on the main thread, so onComplete may touch views.
            onComplete((Map<String, Object>) o);
        }
    }

    /**
     * Accepts the application through the core service and waits for the service to confirm it.
     * After confirmation it records the approval and adds an incoming message for the new friend.
     */
    private class ApproveTask extends MapDialogTask {
        /**
         * Written under lock by the binder callback and read by request on the background thread.
         */
        private boolean approved = false;

        public ApproveTask(Context context, Handler handler) {
            super(context, handler);
            setShowOnStart(true);
        }

        public void setApproved(boolean approved) {
            // notify wakes the request thread if it is blocked in lock.wait.
            synchronized (lock) {
                this.approved = approved;
                lock.notify();
            }
        }

        @Override
        protected Map<String, Object> request(String... params) {
            // Parses the uid passed as params[0]; params[1] is the nickname, possibly null.
            long roster_id = Long.valueOf(params[0]);
            boolean success = false;
            //这里会发送回调
            coreService.acceptSubscription(roster_id, params[1]);

            try {
                // The flag is checked inside the lock before waiting. If the callback already
                // fired, the wait is skipped and the notify is not lost.
                synchronized (lock) {
                    // Waits at most 20 s (20 * 1000 ms) for the callback; without it, approved
                    // stays false and an error is reported.
                    if (!approved) {
                        lock.wait(20 * 1000);
                    }
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            if (approved) {
                //1、更新rosterItem，表示已经同意对方
                success = application.getCoreClient().getApplyDao().updateApplyStatus(application.getLoginUser().getUid(), roster_id,
                        2, 1);
                if (success) {
                    //2、添加一条对方已经同意的消息
                    long msgid = application.getCoreClient().getMessageDao().countChatMessages(application.getLoginUser().getUid(), roster_id);
                    if (msgid <= 0) {
                        UserMessage msg = new UserMessage();
                        msg.setMessage(application.getString(R.string.meet_approve_friend_incoming));
                        msg.setDirection(0);
                        msg.setDeliveryStatus(2);
                        // A minimal sender holding only the uid and the nickname from params[1].
                        User buddy = new User();
                        buddy.setUid(roster_id);
                        buddy.setNickname(params[1]);
                        msg.setFromUser(buddy);
                        msg.setThreadID("");
                        msg.setTimestamp(System.currentTimeMillis());
                        application.getCoreClient().getMessageDao().addMessage(application.getLoginUser().getUid(), msg);
                    }
                    // Called on every successful status update, whether or not a message was
                    // added.
                    application.getCoreClient().getMessageDao().updateRecentUnreadCount(application.getLoginUser().getUid(), roster_id, false);
                }
            }

            Map<String, Object> resultMap = new HashMap<String, Object>();
            // "ok" only when approval arrived and updateApplyStatus succeeded. For example,
            // approved with a failed update still gives "error".
            resultMap.put("result", success ? "ok" : "error");
            return resultMap;
        }

        @Override
        protected void onComplete(Map resultMap) {
            super.onComplete(resultMap);
            String result = (String) resultMap.get("result");
            // A missing result counts as failure, the same as "error".
            if (result == null || result.equals("error")) {
                CachedToast.showToastText(FriendsNewVerifyActivity.this,
                        getString(R.string.meet_not_accept_request),
                        Toast.LENGTH_SHORT).show();
            } else {
                // On success it shows the send-message button, wired the same way as in
                // setupActionButtons.
                sendMessageButton.setVisibility(View.VISIBLE);
                sendMessageButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        //发送消息
                        //进入聊天界面
                        openChat();
                        finish();
                    }
                });
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // The cast matches the String[] given to execute in the approve button handler.
            return request((String[]) params);
        }

        @Override
        protected void onPostExecute(Object o) {
            onComplete((Map<String, Object>) o);
        }
    }
}
