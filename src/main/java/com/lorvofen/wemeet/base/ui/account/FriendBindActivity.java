/*
 * Shows the profile of one user, whose uid comes from an intent extra, and offers either "add
 * friend" or "send message" depending on roster status. onCreate prepares the service callback and
 * connection, draws the locally cached user and picks the button. Each onResume refreshes the user
 * from the server through LoadFriendTask, which saves the result and redraws, and binds the core
 * service. onPause unbinds it and cancels both tasks. ApplyFriendTask updates the local apply
 * record and, when that calls for it, sends the add request through the bound service client.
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
import com.lorvofen.wemeet.utils.NetUtils;
import com.lorvofen.wemeet.widget.CachedToast;

import java.util.HashMap;
import java.util.Map;

public class FriendBindActivity extends AbstractMyActivity {
	private Handler handler = new Handler();

    private ImageView avatarView;//头像
    private TextView nicknameView;
    private TextView accountView;
    private TextView addressView;//地址
    private TextView statusView;//状态
    private Button addFriendButton;//加为好友
    private Button sendMessageButton;//发消息

    private long friendUid = 0;
    private User friend;

    private LoadFriendTask loadFriendTask;
    private ApplyFriendTask applyFriendTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.setContentView(R.layout.meet_activity_bind_friends);
        super.onCreate(savedInstanceState);
        setTitleResource(R.string.meet_new_friend_info);
        // friendUid stays 0 when the extra is absent.
        friendUid = getIntent().getLongExtra("com.lorvofen.wemeet.extra.view.friend_info", 0);

        avatarView = (ImageView)findViewById(R.id.wowo_friend_icon);
        nicknameView = (TextView)findViewById(R.id.wowo_search_name);
        accountView = (TextView)findViewById(R.id.wowo_search_home_code);
        addressView = (TextView)findViewById(R.id.wowo_search_address_detail);
        statusView = (TextView)findViewById(R.id.wowo_search_status_message);
        addFriendButton = (Button)findViewById(R.id.wowo_add_friend_to_list);
        sendMessageButton = (Button)findViewById(R.id.wowo_send_message);

        // The callback is created before the connection that registers it. loadFriendInfo fills
        // friend, whose nickname the add button later sends, and the button copes with friend
        // being null.
        initApproveCallback();
        initServiceConnection();
        loadFriendInfo();
        setupAddButton();
    }

    /**
     * Redraws every view from the local roster. It runs once in onCreate and again after
     * LoadFriendTask has saved fresh data, and does nothing when the uid is not stored yet.
     */
    private void loadFriendInfo(){
        friend = application.getCoreClient().getRosterDao().findUser(friendUid);
        if(friend != null){
			String url = friend.getAvatarUrl(application);
            // The avatar is loaded only for a non-empty URL, so the layout's default image stays
            // otherwise.
            if(url != null && !url.equals("")){
                ImageDisplayHelper.displaySampledUserHead(FriendBindActivity.this, url, avatarView);
            }
            nicknameView.setText(friend.getNickname());
			// An empty or null display account hides the account line entirely instead of showing
			// only its label.
			if(friend.getUsernameDisplay() == null || friend.getUsernameDisplay().equals("")){
				accountView.setVisibility(View.GONE);
			}else {
				accountView.setText(getString(R.string.meet_my_account) + friend.getUsernameDisplay());
			}
            if(friend.getStatusMessage() == null || "".equals(friend.getStatusMessage())){
				statusView.setText(R.string.meet_user_not_set_sign);
			}else{
				statusView.setText(friend.getStatusMessage());
			}
			String area = User.getDisplayDistrict(friend);
			// An empty district string from User.getDisplayDistrict is replaced by the "area not
			// set" text.
			if(area.equals("")) {
				addressView.setText(R.string.meet_user_not_set_area);
			}else{
				addressView.setText(area);
			}
            avatarView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
					Intent intent = new IntentHelper.IntentBuilder(FriendBindActivity.this, AvatarShowerActivity.class).withFriendInfoId(friendUid)
							.build();
					intent.putExtra("com.lorvofen.wemeet.extra.view.user_avater", 4);
					startActivity(intent);
                }
            });
        }
    }

    public void setupAddButton(){
        // Any roster status other than the mutual "both" ordinal shows the add button; only mutual
        // friends get the send-message button.
        if(application.getCoreClient().getRosterStore().getRosterStatus(application.getLoginUser().getUid(),friendUid) != RosterPacket.ItemType.both.ordinal()){
            addFriendButton.setVisibility(View.VISIBLE);
            addFriendButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                	if(NetUtils.isNetworkAvailable(FriendBindActivity.this)) {
						// A pending apply is cancelled, so repeated taps keep only the newest
						// request in applyFriendTask.
						if (applyFriendTask != null) {
							applyFriendTask.cancel(true);
						}
						applyFriendTask = new ApplyFriendTask(FriendBindActivity.this);
						// When friend has not loaded, the nickname and the name inside the verify
						// message fall back to "".
						applyFriendTask.execute(new Request().addParam("my_uid", Long.valueOf(application.getLoginUser().getUid()))
								.addParam("friend_uid", Long.valueOf(friendUid))
								.addParam("nickname", friend != null ? friend.getNickname() : "")
								.addParam("VerifyMsg", getString(R.string.meet_apply_friend_msg, friend != null ? friend.getNickname() : "")));
                    }else {
                		CachedToast.showToastText(FriendBindActivity.this,getString(R.string.meet_toast_stored_offline),Toast.LENGTH_SHORT).show();
					}
                }
            });
        }else {
            addFriendButton.setVisibility(View.GONE);
            sendMessageButton.setVisibility(View.VISIBLE);
            sendMessageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The profile is closed after opening the chat, so going back from the chat
                    // skips it.
                    openChat();
                    finish();
                }
            });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The user is re-fetched on every resume, so changes made elsewhere show up when the
        // screen returns.
        if(loadFriendTask != null){
            loadFriendTask.cancel(true);
        }
        loadFriendTask = new LoadFriendTask(this,handler);
        loadFriendTask.execute(String.valueOf(friendUid));
        bindCoreService();
    }
    @Override
    protected void onPause() {
        super.onPause();
        unbindCoreService();
        if(loadFriendTask != null){
            loadFriendTask.cancel(true);
        }
        if( applyFriendTask != null){
            applyFriendTask.cancel(true);
        }
    }

	@Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
    }

	private void openChat(){
        Intent intent = new IntentHelper.IntentBuilder(this, ChatActivity.class).withChatId(friendUid).build();
		intent.setData(Uri.parse(String.valueOf(friendUid)));
		startActivity(intent);
    }

    /**
     * Fetches the user by uid from UserApi under the key "user", and then enriches, saves and
     * redraws it in onComplete.
     */
    private class LoadFriendTask extends MapDialogTask<Object>{
        public LoadFriendTask(Context context, Handler handler) {
            super(context, handler);
            setShowOnStart(false);
        }

        @Override
        protected Map<String, Object> request(String... params) {
            Map<String,Object> result = new HashMap<String,Object>();
            User friend = new User();
            UserApi friendApi = new UserApi(FriendBindActivity.this);
            // The uid arrives as the string made in onResume and is parsed back as an Integer.
            friend = friendApi.getUserInfo(Integer.valueOf(params[0]));
            result.put("user",friend);
            return result;
        }

        @Override
        protected void onComplete(Map<String, Object> result) {
            super.onComplete(result);
            User itemEntity = (User)result.get("user");
            // A null fetch result leaves the screen on the cached data.
            if(itemEntity != null) {
                if(itemEntity.getDistrictId() > 0){
					Map<String,String> districtMap = application.getCoreClient().getDistrictDao().getProvinceAndCity(itemEntity.getDistrictId());
					if(districtMap != null) {
						itemEntity.setProvince(districtMap.get("province"));
						itemEntity.setCity(districtMap.get("city"));
					}
				}
				application.getCoreClient().getRosterDao().saveUser(itemEntity);
                // The redraw is skipped once the activity is finishing, while the user is still
                // saved.
                if(!isFinishing()) {
                    loadFriendInfo();
                }
            }
        }
    }

    private class ApplyFriendTask extends RequestDialogTask{
        public ApplyFriendTask(Context context) {
            super(context);
            setShowOnStart(true);
        }

        @Override
        protected Response sendRequest(Request request) {
            long myId = request.getLongParam("my_uid");
            long friendId = request.getLongParam("friend_uid");
			// The boolean returned by the apply store decides whether the add request is sent, and
			// it is also the result the toast reports.
			boolean needNotify = application.getCoreClient().getApplyDao().updateApplyStatusAndDirection(myId,friendId, 1,
					2,2,true);
            if(needNotify){
				coreServiceClient.addRosterEntry(request.getLongParam("friend_uid"), application.getLoginUser().getNickname(),
						application.getLoginUser().getAvatar(), request.getStringParam("VerifyMsg"), "");
			}
            return new Response.Builder().getResponse().addParam("result",needNotify);
        }

        @Override
        protected void onResponse(Response response) {
            super.onResponse(response);
            boolean result = response.getBooleanParam("result");
            if(result) {
                CachedToast.showToastText(FriendBindActivity.this,getString(R.string.meet_send_verify_success),Toast.LENGTH_SHORT).show();
            } else {
                CachedToast.showToastText(FriendBindActivity.this,getString(R.string.meet_add_failed),Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Set only in onServiceConnected, so it is null until the service binds after onResume.
     */
    private RosterAdapter coreServiceClient;
    private MessageServiceCallback.Stub approveCallback;
    private Intent serviceIntent;
    private ServiceConnection serviceConnection;

    /**
     * Builds the intent and connection once, and bindCoreService and unbindCoreService reuse them
     * on each resume and pause. On connect, the binder is wrapped in a RosterAdapter and
     * approveCallback is registered.
     */
    private void initServiceConnection() {
        serviceIntent = new Intent(this, WeMeetCoreService.class);
        serviceIntent.setAction("com.lorvofen.wemeet.service.msg");
        serviceConnection = new ServiceConnection() {
            public void onServiceConnected(ComponentName name, IBinder service) {
                coreServiceClient = new RosterAdapter(MessageService.Stub.asInterface(service));
                if (coreServiceClient != null) {
                    coreServiceClient.registerCallback(approveCallback);
                }
            }
            public void onServiceDisconnected(ComponentName name) {
                coreServiceClient.unregisterCallback(approveCallback);
            }
        };
    }
    private void unbindCoreService() {
        // unbindService throws IllegalArgumentException when the connection is not bound; that
        // case is ignored, so pausing twice cannot crash.
        try {
            unbindService(serviceConnection);
        } catch (IllegalArgumentException e) {
        }
    }
    private void bindCoreService() {
        bindService(serviceIntent, this.serviceConnection, Context.BIND_AUTO_CREATE);
    }

    private void initApproveCallback() {
        // onCountChanged ignores its count, and onRefresh only writes log lines and changes no
        // state.
        approveCallback = new MessageServiceCallback.Stub() {
            @Override
            public void onCountChanged(int count) throws RemoteException {

            }
            @Override
            public void onRefresh() throws RemoteException {
                Logger.logInfo("-->called responseApproveSuccess()");
                if(applyFriendTask != null) {
                    Logger.logInfo("-->approve result");
                }
            }
        };
    }
}
