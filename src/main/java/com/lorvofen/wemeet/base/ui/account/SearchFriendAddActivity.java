/*
 * Shows a searched user's profile and lets the user send a friend request and wait for it to be
 * approved. As in the profile view, cached data is drawn at creation and refreshed from the server
 * on each resume. On resume the activity also binds to the core service, wraps the binder in a
 * RosterAdapter and registers a callback. An add click, when the id is valid and the service
 * reports online, starts a waiter task that sends the roster entry and blocks for up to 20
 * seconds. It stops waiting when the callback sees the relation become "both" or "from" and
 * signals through a shared lock. onPause cancels the loader, unbinds the service and cancels the
 * waiter.
 */
package com.lorvofen.wemeet.base.ui.account;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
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
import com.lorvofen.wemeet.RequestDialogTask;
import com.lorvofen.wemeet.im.RosterAdapter;
import com.lorvofen.wemeet.im.core.api.UserApi;
import com.lorvofen.wemeet.im.core.entity.account.User;
import com.lorvofen.wemeet.im.core.entity.net.Request;
import com.lorvofen.wemeet.im.core.entity.net.Response;
import com.lorvofen.wemeet.im.core.service.MessageService;
import com.lorvofen.wemeet.im.core.service.WeMeetCoreService;
import com.lorvofen.wemeet.im.ui.AbstractMyActivity;
import com.lorvofen.wemeet.im.ui.AvatarShowerActivity;
import com.lorvofen.wemeet.im.ui.im.MessageServiceCallback;
import com.lorvofen.wemeet.im.ui.im.chat.ChatActivity;
import com.lorvofen.wemeet.im.util.ImageDisplayHelper;
import com.lorvofen.wemeet.im.util.Logger;
import com.lorvofen.wemeet.widget.CachedToast;
import com.liuguangqiang.swipeback.SwipeBackLayout;

import java.util.HashMap;
import java.util.Map;

public class SearchFriendAddActivity extends AbstractMyActivity {

    /**
     * Static handler shared by every instance and passed to each waiter task.
     */
    private static Handler uiHandler = new Handler();
    private SearchUserInfoLoader userInfoLoader;
    private ImageView avatarView;
    private ImageView sexView;
    private TextView nicknameView;
    private TextView accountView;
    private TextView areaView;
    private TextView signatureView;
    private Button addButton;
    private User user;
    public static String LOG_TAG = "SearchAddActivity";
    private long friendId = 0;
    /**
     * Waiter for the latest add click; the roster callback reads this field to report approval.
     */
    private FriendApprovalWaiter approvalWaiter;
    /**
     * Null until the service connects; the add click checks for null before using it.
     */
    private com.lorvofen.wemeet.im.RosterAdapter imService;
    private ServiceConnection serviceConnection;
    private Intent serviceIntent;
    /**
     * Monitor shared by setApproved, which signals it, and the waiter's background wait.
     */
    private Object lock = new Object();

    @Override
    protected void onCreate(android.os.Bundle savedInstanceState) {
        super.setContentView(R.layout.meet_activity_search_friend_add);
        super.onCreate(savedInstanceState);
        setTitleText(getString(R.string.meet_friend_info));
        setDragEdge(SwipeBackLayout.DragEdge.LEFT);
        setTitleColor(R.drawable.text_back_selector_green);
        setBackButtonIcon(R.drawable.back_selector_green);
        createApprovalCallback();
        createServiceConnection();

        avatarView = (ImageView) findViewById(R.id.wowo_friend_icon);
        sexView = (ImageView) findViewById(R.id.wowo_not_friend_sex);
        nicknameView = (TextView) findViewById(R.id.wowo_search_name);
        accountView = (TextView) findViewById(R.id.wowo_search_home_code);
        areaView = (TextView) findViewById(R.id.wowo_search_address_detail);
        signatureView = (TextView) findViewById(R.id.wowo_search_status_message);
        addButton = (Button) findViewById(R.id.wowo_add_friend_list);

        friendId = getIntent().getLongExtra("com.lorvofen.wemeet.extra.view.friend_info", 0L);
        setupActions();
        showUserInfo();
    }

    private void setupActions() {
        // 获取关系
        int rs = application.getCoreClient().getRosterStore().getRosterStatus(application.getLoginUser().getUid(), friendId);
        Logger.logInfoTag(LOG_TAG, "status" + rs + "to:" + RosterPacket.ItemType.to.ordinal() + "from:"
                + RosterPacket.ItemType.from.ordinal());
        // The relations "both" and "from" get the send-message action; any other status, "to"
        // included, gets add-friend.
        if (rs != RosterPacket.ItemType.both.ordinal() && rs != RosterPacket.ItemType.from.ordinal()) {
            addButton.setText(getString(R.string.meet_add_friend));
            addButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // checkFriendId shows its own toast when it rejects the id.
                    if (checkFriendId() && SearchFriendAddActivity.this.imService != null) {
                        // imService is only set once the service connects after bindCoreService in
                        // onResume, so a click before that point is ignored.
                        boolean isOnline = SearchFriendAddActivity.this.imService.isOnline();
                        if (isOnline) {
                            // A repeat click cancels the earlier waiter, and the field then points
                            // at the new one, so the callback approves only the latest.
                            if (approvalWaiter != null) {
                                approvalWaiter.cancel(true);
                            }
                            approvalWaiter = new FriendApprovalWaiter(SearchFriendAddActivity.this, uiHandler);
                            // The empty array only satisfies execute; request does not read its
                            // params.
                            approvalWaiter.execute(new String[0]);
                        } else {
                            // When offline, only the toast is shown and no request is sent.
                            CachedToast.showToastText(SearchFriendAddActivity.this,
                                    getString(R.string.meet_toast_stored_offline), Toast.LENGTH_SHORT).show();
                        }

                    }
                }
            });
        } else {
            addButton.setText(getString(R.string.meet_friend_info_send_message));
            addButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new IntentHelper.IntentBuilder(SearchFriendAddActivity.this, ChatActivity.class)
                            .withChatId(friendId).build();
                    intent.setData(Uri.parse(String.valueOf(friendId)));
                    startActivity(intent);
                }
            });
        }

        avatarView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new IntentHelper.IntentBuilder(SearchFriendAddActivity.this, AvatarShowerActivity.class)
                        .withFriendInfoId(friendId).build();
                intent.putExtra("com.lorvofen.wemeet.extra.view.user_avater", 2);
                startActivity(intent);
            }
        });

    }

    /**
     * Built in onCreate before the service connection, so it already exists when
     * onServiceConnected registers it.
     */
    private MessageServiceCallback.Stub approvalCallback;

    private void createApprovalCallback() {

        approvalCallback = new MessageServiceCallback.Stub() {
            @Override
            public void onCountChanged(int unreadCount) throws RemoteException {

            }

            @Override
            public void onRefresh() throws RemoteException {
                // A roster refresh counts as approval only once the relation to this friend is
                // "both" or "from".
                Logger.logInfo("called responseApproveSuccess()");
                // The relation is read again from the roster store on each refresh; other
                // refreshes are ignored.
                int rs = application.getCoreClient().getRosterStore().getRosterStatus(application.getLoginUser().getUid(), friendId);
                if (approvalWaiter != null && (rs == RosterPacket.ItemType.both.ordinal()
                        || rs == RosterPacket.ItemType.from.ordinal())) {
                    // setApproved takes the lock itself, so it can be called from whatever thread
                    // delivers this callback.
                    approvalWaiter.setApproved(true);
                }
            }
        };
    }

    /**
     * Rejects any id of 10000 or less, e.g. 0 from a missing extra or 10000 itself; 10001 passes.
     */
    private boolean checkFriendId() {
        if (friendId <= 10000L) {
            CachedToast.showToastResId(this, R.string.meet_invalid_friend, Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Binding on every resume pairs with the unbind in onPause.
        bindCoreService();
        userInfoLoader = new SearchUserInfoLoader(this);
        userInfoLoader.execute(new Request().addParam("uid", friendId));
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (userInfoLoader != null)
            userInfoLoader.cancel(true);
        unbindCoreService();
        if (approvalWaiter != null) {
            // Cancelling also ends the waiter's dialog flow when the screen is left during the
            // wait.
            approvalWaiter.cancel(true);
        }
    }

    private void showUserInfo() {
        user = this.application.getCoreClient().getRosterDao().findUser(friendId);
        if (user != null) {
            ImageDisplayHelper.displaySampledUserHead(this, user.getAvatarUrl(application), avatarView);
            if (user.getSex() == 1) {
                sexView.setBackgroundResource(R.drawable.meet_group_creator_man);
            } else if (user.getSex() == 2) {
                sexView.setBackgroundResource(R.drawable.meet_group_creator_women);
            }
            nicknameView.setText(user.getNickname());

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
            String area = "";
            if (user.getProvince() != null && !"".equals(user.getProvince())) {
                area += user.getProvince();
            }
            if (user.getCity() != null && !user.getCity().equals("")) {
                area += " " + user.getCity();
            }
            // The area is built the same way: province "A" and city "B" give "A B", and neither
            // gives the not-set text.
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

    private class SearchUserInfoLoader extends RequestDialogTask {
        @Override
        protected void onPostExecute(Object result) {
            onResponse((Response) result);
        }

        public SearchUserInfoLoader(Context context) {
            super(context);
            setShowOnStart(false);
        }

        @Override
        protected Response sendRequest(Request request) {
            UserApi api = new UserApi(SearchFriendAddActivity.this);
            User user = api.getUserInfo(request.getLongParam("uid"));
            // Only a successful fetch (code 0) is enriched with district names and saved before
            // showUserInfo reads it back.
            if (user != null && user.getCode() == 0) {
                if (user.getDistrictId() > 0) {
                    Map<String, String> map = application.getCoreClient().getDistrictDao().getProvinceAndCity(user.getDistrictId());
                    if (map != null) {
                        user.setProvince(map.get("province"));
                        user.setCity(map.get("city"));
                    }
                }
                application.getCoreClient().getRosterDao().saveUser(user);
            }
            Map<String, Object> userMap = new HashMap<String, Object>();
            userMap.put("user", user);
            return new Response.Builder().getResponse().addParam("result", user);
        }

        @Override
        protected void onResponse(Response response) {
            super.onResponse(response);
            User user = (User) response.getObjectParam("result");
            Logger.logInfo("userInfo---->>>" + user);
            // The screen is redrawn only for a successful fetch while the activity is still alive.
            if (user != null && user.getCode() == 0 && !isFinishing()) {
                showUserInfo();
            }
        }

    }

    /**
     * Built once in onCreate; the same intent and connection are reused for every bind and unbind.
     */
    private void createServiceConnection() {
        serviceIntent = new Intent(this, WeMeetCoreService.class);
        serviceIntent.setAction("com.lorvofen.wemeet.service.msg");
        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // Wraps the remote MessageService binder and registers the approval callback, so
                // roster refreshes reach onRefresh.
                imService = new RosterAdapter(MessageService.Stub.asInterface(service));
                if (imService != null) {
                    imService.registerCallback(approvalCallback);
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                imService.unregisterCallback(approvalCallback);
            }
        };
    }

    /**
     * unbindService throws IllegalArgumentException for a connection that is not bound; that case
     * is ignored here.
     */
    private void unbindCoreService() {
        try {
            unbindService(serviceConnection);
        } catch (IllegalArgumentException e) {
        }
    }

    private void bindCoreService() {
        bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Sends the friend request in the background and waits for approval, then updates the button
     * or shows a failure toast.
     */
    private class FriendApprovalWaiter extends MapDialogTask {

        /**
         * Written only under lock by setApproved and read under the same lock in request.
         */
        private boolean approved = false;

        @Override
        protected Object doInBackground(Object[] params) {
            return request((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            onComplete((Map<String, Object>) result);

        }

        public FriendApprovalWaiter(Context context, Handler h) {
            super(context, h);
            setShowOnStart(true);
        }

        public void setApproved(boolean approved) {
            synchronized (lock) {
                this.approved = approved;
                // Wakes the background thread waiting in request, if it is waiting.
                lock.notify();
            }
        }

        @Override
        protected Map<String, Object> request(String... params) {
            SearchFriendAddActivity.this.imService.addRosterEntry(friendId,
                    application.getLoginUser().getNickname(), application.getLoginUser().getAvatar(), "", "");
            try {
                synchronized (lock) {
                    // give up once no approval has arrived within 20 seconds
                    long deadline = System.currentTimeMillis() + 20000;
                    long remaining = 20000;
                    // A wakeup without approval waits again for the time left; e.g. woken at about
                    // 5 s, remaining is about 15000 ms, and the loop ends once approved or
                    // remaining is 0 or less.
                    while (!approved && remaining > 0) {
                        lock.wait(remaining);
                        remaining = deadline - System.currentTimeMillis();
                    }
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if (approved) {
            }
            HashMap<String, Object> map = new HashMap<String, Object>();
            // The boolean is boxed under the key "result" and unboxed in onComplete.
            map.put("result", approved);
            return map;
        }

        @Override
        protected void onComplete(Map result) {
            super.onComplete(result);
            boolean approved = (Boolean) result.get("result");
            if (approved) {
                // The button is switched in place to the send-message action without re-running
                // setupActions.
                addButton.setText(getString(R.string.meet_friend_info_send_message));
                addButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new IntentHelper.IntentBuilder(SearchFriendAddActivity.this,
                                ChatActivity.class).withChatId(friendId).build();
                        intent.setData(Uri.parse(String.valueOf(friendId)));
                        startActivity(intent);
                    }
                });
            } else {
                // Shown when no approval arrived before the deadline or the wait was interrupted.
                CachedToast.showToastText(SearchFriendAddActivity.this,
                        getString(R.string.meet_add_failed), Toast.LENGTH_SHORT).show();
            }
        }

    }
}
