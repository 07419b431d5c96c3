/*
 * Shows one friend's profile, identified by the uid extra, and offers chat, settings, avatar and
 * phone actions. On each resume it renders the locally stored roster entry, binds the core
 * messaging service and starts LoadUserTask. That task fetches the user from the server, fills
 * province and city from the district table, saves the user to the roster store and re-renders on
 * success. The service binding supplies imClient, which SendChatTask uses to clear the friend's
 * notification before the chat opens. onPause unbinds the service and cancels both tasks, so
 * binding and loading happen again on every return to the screen.
 */
package com.lorvofen.wemeet.base.ui.account;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.ContactsContract;
import android.text.ClipboardManager;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lorvofen.juweimi.packet.RosterPacket;
import com.lorvofen.wemeet.IntentHelper;
import com.lorvofen.wemeet.R;
import com.lorvofen.wemeet.RequestDialogTask;
import com.lorvofen.wemeet.base.ui.MainActivity;
import com.lorvofen.wemeet.im.RosterAdapter;
import com.lorvofen.wemeet.im.core.api.UserApi;
import com.lorvofen.wemeet.im.core.entity.account.Friend;
import com.lorvofen.wemeet.im.core.entity.account.User;
import com.lorvofen.wemeet.im.core.entity.net.Request;
import com.lorvofen.wemeet.im.core.entity.net.Response;
import com.lorvofen.wemeet.im.core.service.MessageService;
import com.lorvofen.wemeet.im.core.service.WeMeetCoreService;
import com.lorvofen.wemeet.im.ui.AbstractMyActivity;
import com.lorvofen.wemeet.im.ui.AvatarShowerActivity;
import com.lorvofen.wemeet.im.ui.im.chat.ChatActivity;
import com.lorvofen.wemeet.im.util.CommonUtils;
import com.lorvofen.wemeet.im.util.ImageDisplayHelper;
import com.lorvofen.wemeet.im.util.Logger;
import com.lorvofen.wemeet.preference.WeMeetApplication;
import com.lorvofen.wemeet.utils.NetUtils;
import com.lorvofen.wemeet.widget.CachedToast;
import com.liuguangqiang.swipeback.SwipeBackLayout;

import java.util.HashMap;
import java.util.Map;

/**
 * 用户好友信息页
 *
 */


public class FriendInfoActivity extends AbstractMyActivity {

    protected int statusCode = 0;

    /**
     * Wrapper around the core service's AIDL interface; it stays null until onServiceConnected
     * runs after bindCoreService, so each user must check it.
     */
    private RosterAdapter imClient;
    private ServiceConnection serviceConnection;
    private Intent serviceIntent;

    private ImageView avatarView;
    private TextView nameText;
    private TextView trueNameText;
    private TextView codeText;
    private TextView addressText;
    private TextView statusText;
    private View  dialogView;
    private TextView askPhoneText;
    private TextView callPhoneText;
    private RelativeLayout phoneRow;
    private ImageView   settingsButton;
    private Button sendMessageButton;

    private View divider;

    /**
     * Roster entry loaded in onCreate; bindPhoneActions reads this copy, while showFriendInfo
     * replaces it with a fresh lookup on each call.
     */
    private Friend  friend;

    protected long lastUpdated = 0L;
    /**
     * Friend's uid from the intent extra; 0 when the extra is absent.
     */
    private long friendUid = 0L;

    private Dialog dialog;

    private LoadUserTask loadTask;
    private SendChatTask sendTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        setContentView(R.layout.meet_activity_friend_info);
        super.onCreate(savedInstanceState);
        application =(WeMeetApplication) getApplication();

        setDragEdge(SwipeBackLayout.DragEdge.LEFT);

        // A missing or non-positive uid opens the main screen; the rest of onCreate still runs
        // with that uid.
        friendUid = getIntent().getLongExtra("com.lorvofen.wemeet.extra.view.friend_info", 0L);
        if (friendUid<=0L) {
            startActivity(new Intent(this, MainActivity.class));
        }
        // Roster relation between the logged-in user and this friend, as an ordinal of
        // RosterPacket.ItemType.
        int friendTyep = application.getCoreClient().getRosterStore().getRosterStatus(application.getLoginUser().getUid(), friendUid);

        settingsButton = (ImageView) findViewById(R.id.wowo_friend_info_set);
        avatarView = (ImageView) findViewById(R.id.wowo_friend_icon);
        sendMessageButton = (Button)findViewById(R.id.wowo_send_message);
        nameText = (TextView) findViewById(R.id.wowo_friend_name);
        trueNameText = (TextView) findViewById(R.id.wowo_home_trueName);
        codeText = (TextView) findViewById(R.id.wowo_home_code_text);
        addressText = (TextView) findViewById(R.id.wowo_friend_address_detail);
        statusText = (TextView) findViewById(R.id.wowo_status_message);
        askPhoneText = (TextView) findViewById(R.id.meet_ask_friends_phonenumber);
        callPhoneText = (TextView) findViewById(R.id.meet_call_friends_phonenumber);
        phoneRow = (RelativeLayout)findViewById(R.id.meet_friends_phonenumber_rela);
        divider  = (View)findViewById(R.id.meet_view_two);

        friend = application.getCoreClient().getRosterDao().findFriend(application.getLoginUser().getUid(), friendUid);
        // The phone row and its divider appear only for the mutual 'both' relation; any other
        // ordinal hides them.
        if(friendTyep == RosterPacket.ItemType.both.ordinal()) {
            phoneRow.setVisibility(View.VISIBLE);
            divider.setVisibility(View.VISIBLE);

        }else{
            phoneRow.setVisibility(View.GONE);
            divider.setVisibility(View.GONE);
        }
        // Phone listeners are attached once here; later roster refreshes in showFriendInfo do not
        // rebuild them.
        bindPhoneActions();
        setupClickListeners();
        setupServiceConnection();
    }
    /**
     * Chooses between two phone actions based on permission 1 of the friend entry loaded in
     * onCreate. Without it, the 'ask' text starts SendChatTask, which clears the friend's
     * notification and opens the chat. With it, the stored telephone is shown, and tapping it
     * opens the call sheet. Both paths require a network connection and otherwise show a
     * network-error toast.
     */
    public void bindPhoneActions() {
        if (!Friend.hasFriendPermission(friend, 1)) {
            askPhoneText.setVisibility(View.VISIBLE);
            callPhoneText.setVisibility(View.GONE);
            askPhoneText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (NetUtils.isNetworkAvailable(FriendInfoActivity.this)) {
                        // Only one SendChatTask runs at a time; a repeated tap cancels the earlier
                        // one.
                        if (sendTask != null) {
                            sendTask.cancel(true);
                        }
                        sendTask = new SendChatTask(FriendInfoActivity.this);
                        sendTask.execute(new Request().addParam("mChatWith", friendUid));
                    } else {
                        CachedToast.showToastResId(FriendInfoActivity.this, R.string.meet_network_error,
                                Toast.LENGTH_SHORT).show();
                    }
                }
            });
        } else {
            askPhoneText.setVisibility(View.GONE);
            callPhoneText.setVisibility(View.VISIBLE);
            callPhoneText.setText(friend.getTelephone());
            callPhoneText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (NetUtils.isNetworkAvailable(FriendInfoActivity.this)) {
                        showCallDialog(friend.getTelephone(), friend.getNickname());
                    } else {
                        CachedToast.showToastResId(FriendInfoActivity.this, R.string.meet_network_error,
                                Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
    }

    /**
     * Hands name, phone and email to the system contacts editor, which lets the user update an
     * existing contact or create a new one.
     */
    public void insertContact(String name, String tel, String email){
        Intent intent = new Intent(Intent.ACTION_INSERT_OR_EDIT);  //有则更新，无则添加。
        // On API levels above 14 this extra asks the contacts app to close after saving, which
        // returns the user here.
        if (Build.VERSION.SDK_INT > 14) {
            intent.putExtra("finishActivityOnSaveCompleted", true);
        }
        intent.setType("vnd.android.cursor.item/contact");
        intent.putExtra(ContactsContract.Intents.Insert.NAME, name);
        intent.putExtra(ContactsContract.Intents.Insert.PHONE, tel);
        intent.putExtra(ContactsContract.Intents.Insert.EMAIL, email);
        startActivity(intent);
    }

    /**
     * Builds a full-width sheet anchored to the bottom of the screen, with call, save-to-contacts,
     * copy and cancel actions for the given number. The dialog is kept in the dialog field, and
     * each action dismisses it.
     */
    public void showCallDialog(final String telephone, final String nickname){
        dialog = new AlertDialog.Builder(this).create();
        // AlertDialog installs its own layout when first shown, so the custom view is set on the
        // window after show().
        dialog.show();
        dialogView = View.inflate(this, R.layout.meet_chat_layout_callphone_dialog, null);
        dialog.getWindow().setContentView(dialogView);
        Display mWindowManager = getWindowManager().getDefaultDisplay();
        WindowManager.LayoutParams layout = dialog.getWindow().getAttributes();
        // Width equals the default display's width in pixels, e.g. 1080 on a 1080-pixel-wide
        // screen, and the gravity pins the sheet to the bottom.
        layout.width = mWindowManager.getWidth();
        layout.gravity = Gravity.BOTTOM;
        dialog.getWindow().setAttributes(layout);
        TextView callPhoneText   = (TextView) dialogView.findViewById(R.id.meet_call_phone);
        TextView collectPhoneText = (TextView) dialogView.findViewById(R.id.meet_collect_phone);
        TextView copyPhoneText = (TextView) dialogView.findViewById(R.id.meet_copy_phone);
        TextView cancelPhoneText = (TextView) dialogView.findViewById(R.id.meet_call_cancle);

        callPhoneText.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
               Intent  intent = new Intent();
                intent.setAction(checkCallingOrSelfPermission(Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED
                        ? Intent.ACTION_CALL : Intent.ACTION_DIAL);
                // ACTION_CALL dials straight away instead of opening the dialer, so it needs the
                // CALL_PHONE permission; without it (not granted at run time) the dialer opens.
                intent.setData(Uri.parse("tel:" + telephone));
                startActivity(intent);
                dialog.dismiss();
            }
        });
        collectPhoneText.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // The contact editor opens after the dialog is closed; dismissing a dialog that is
                // already hidden has no effect.
                if (!isFinishing()) {
                    if (dialog != null && dialog.isShowing()) {
                            dialog.dismiss();
                    }
                }
                insertContact(nickname, telephone, null);
                dialog.dismiss();
            }
        });
        copyPhoneText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the android.text ClipboardManager, whose setText stores the number as plain
                // text; the toast appears even when no clipboard service is returned.
                ClipboardManager clipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                if (clipboardManager != null) {
                    clipboardManager.setText(telephone);
                }
                CachedToast.showToastResId(FriendInfoActivity.this, R.string.meet_chat_copy_phone_ok, Toast.LENGTH_SHORT).show();
                dialog.dismiss();
            }
        });
        cancelPhoneText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isFinishing()) {
                    dialog.dismiss();
                }
            }
        });
    }




    /**
     * Re-reads the roster entry and fills the header and fields. It is called from onResume with
     * cached data and again after LoadUserTask has saved fresh server data. Nothing changes when
     * no entry exists.
     */
    private void showFriendInfo() {
        titleView.setText(getString(R.string.meet_friend_info));
        friend = application.getCoreClient().getRosterDao().findFriend(application.getLoginUser().getUid(), friendUid);
        Logger.logInfo("mUser--ABS-->>>"+friend);
        if(friend!=null){

            ImageDisplayHelper.displaySampledUserHead(this, friend.getAvatarUrl(application), avatarView);

            // The account line is shown only for a non-empty display username; INVISIBLE keeps its
            // space in the layout.
            if(friend.getUsernameDisplay()!=null&&!friend.getUsernameDisplay().equals("")){
                codeText.setVisibility(View.VISIBLE);
                codeText.setText(getString(R.string.meet_my_account, friend.getUsernameDisplay()));
            }else{
                codeText.setVisibility(View.INVISIBLE);
            }

            // A remark name becomes the title and the real nickname moves to a second line;
            // otherwise the nickname is the title and that line is removed.
            if(friend.getRemarkName()!=null&&!friend.getRemarkName().equals("")){
                nameText.setText(friend.getRemarkName());
                trueNameText.setVisibility(View.VISIBLE);
                trueNameText.setText(getString(R.string.meet_chat_friend_nickname)+friend.getNickname());
            }else{
                nameText.setText(friend.getNickname());
                trueNameText.setVisibility(View.GONE);
            }

            // An empty district string falls back to the 'area not set' text.
            String  dis= User.getDisplayDistrict(friend);
            if(dis.equals("")){
                addressText.setText(R.string.meet_user_not_set_area);
            }else{
                addressText.setText(dis);
            }

            // Sex 1 adds the male icon to the right of the name, any other positive value adds the
            // female icon, and 0 or less adds none; e.g. 2 shows the female icon.
            if(friend.getSex()>0){
                if(friend.getSex()==1){
                    nameText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.meet_group_creator_man, 0);
                }else {
                    nameText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.meet_group_creator_women, 0);
                }
            }

            // A null or empty status message shows the 'no signature' placeholder.
            if(friend.getStatusMessage()!=null&&!friend.getStatusMessage().equals("")){
                statusText.setText(friend.getStatusMessage());
            }else{
                statusText.setText(R.string.meet_user_not_set_sign);
            }

        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Prepares the connection to the core service but does not bind it; binding happens in
     * onResume.
     */
    private void setupServiceConnection() {
        /* Set the Intent used to bind to the core service */
        serviceIntent = new Intent(this, WeMeetCoreService.class);
        serviceIntent.setAction("com.lorvofen.wemeet.service.msg");
        /* Connection to the service in question which fires callback methods when the service is bound/unbound */
        serviceConnection = new ServiceConnection() {

            public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                Logger.logInfoTag("FriendInfoActivity", "called ContactsActivity onServiceConnected()");
                //初始化AIDL Service
                imClient = new RosterAdapter(MessageService.Stub.asInterface(iBinder));
            }

            public void onServiceDisconnected(ComponentName componentName) {
                Logger.logInfoTag("FriendInfoActivity", "called onServiceDisconnected()");
            }
        };
    }

    /**
     * Called on every pause; unbindService throws IllegalArgumentException when the connection is
     * not bound, and that exception is logged and ignored.
     */
    private void unbindCoreService() {
        try {
            unbindService(serviceConnection);
        } catch (IllegalArgumentException e) {
            Logger.logErrorTag("FriendInfoActivity", "Service wasn't bound!");
        }
    }

    private void bindCoreService() {
        //绑定Service 使Activity与Service交互
        bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onPause() {
        super.onPause();
        unbindCoreService();
        // Both tasks are cancelled on pause; onResume starts a new load, while a cancelled send
        // needs another tap.
        if (loadTask != null) {
            loadTask.cancel(true);
        }
        if (sendTask != null) {
            sendTask.cancel(true);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Shows the cached roster data at once and binds the service. It then replaces any running
     * load with a new LoadUserTask keyed by the friend's uid and the logged-in uid.
     */
    @Override
    protected void onResume() {
        super.onResume();
        showFriendInfo();
        bindCoreService();
        if (loadTask != null) {
            loadTask.cancel(true);
        }
        loadTask = new LoadUserTask(this);
        loadTask.execute(new Request().addParam("uid", friendUid).addParam("my_uid", application.getLoginUser().getUid()));
    }

    /**
     * Opens the chat with this friend; the uid is also set as the intent data, e.g. uid 42 gives
     * data '42'.
     */
    private void openChat() {
        Intent intent = new IntentHelper.IntentBuilder(FriendInfoActivity.this, ChatActivity.class)
                .withChatId(friendUid).build();
        intent.setData(Uri.parse(String.valueOf(friendUid)));
        startActivity(intent);
    }

    private void setupClickListeners() {
        settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new IntentHelper.IntentBuilder(FriendInfoActivity.this, FriendInfoSetActivity.class)
                        .withFriendInfoId(friendUid).build();
                startActivity(intent);
            }
        });

        sendMessageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openChat();
            }
        });

        avatarView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new IntentHelper.IntentBuilder(FriendInfoActivity.this, AvatarShowerActivity.class)
                        .withFriendInfoId(friendUid).build();
                intent.putExtra("com.lorvofen.wemeet.extra.view.user_avater",2);
                startActivity(intent);
            }
        });
    }


    /**
     * Fetches the friend's profile from the server, stores it in the local roster and refreshes
     * the screen. setShowOnStart(false) is set here, unlike SendChatTask, which sets true.
     */
    private class LoadUserTask extends RequestDialogTask {

        public LoadUserTask(Context context) {
            super(context);
            setShowOnStart(false);
        }

        @Override
        protected Response sendRequest(Request params) {
            UserApi userApi = new UserApi(FriendInfoActivity.this);
            User user = userApi.getUserInfo(params.getLongParam("uid"));
            // Only a non-null user with code 0 is enriched and saved; other results pass through
            // unchanged and onResponse ignores them.
            if(user!=null &&user.getCode() == 0) {
                // A positive district id is resolved through the district table into province and
                // city; a null map leaves both unset.
                if (user.getDistrictId() > 0) {
                    Map<String, String> map = application.getCoreClient().getDistrictDao().getProvinceAndCity(user.getDistrictId());
                    if (map != null) {
                        user.setProvince(map.get("province"));
                        user.setCity(map.get("city"));
                    }
                }
                // The index letter comes from the nickname, and the user is saved as a roster
                // entry of the logged-in uid, where showFriendInfo looks it up.
                user.setLetter(CommonUtils.getLetterIndex(user.getNickname()));
                application.getCoreClient().getRosterDao().saveUserWithRoster(params.getLongParam("my_uid"), user);
            }
            Map<String, User> userMap = new HashMap<String, User>();
            userMap.put("user", user);
            // The fetched user, possibly null, is returned under the 'result' key.
            return new Response.Builder().getResponse().addParam("result", user);
        }

        @Override
        protected void onResponse(Response response) {
            super.onResponse(response);
            User result = (User) response.getObjectParam("result");
            // Re-renders from the roster store, which sendRequest has just updated.
            if (result != null && result.getCode() == 0) {
                showFriendInfo();
            }
        }
    }

    /**
     * Used when the friend has not granted permission 1. It clears the friend's notification
     * through the service and, once the base request completes, opens the chat and closes this
     * screen.
     */
    private class SendChatTask extends RequestDialogTask {

        public SendChatTask(Context context) {
            super(context);
            setShowOnStart(true);
        }

        @Override
        protected Response sendRequest(Request params) {
            // imClient is assigned only after the core service connects; a click before
            // onServiceConnected skips the roster call.
            long id = params.getLongParam("mChatWith");
            // An id of 0 also skips the call.
            if(id != 0 && imClient != null)
                imClient.clearUserNotification(id);
            return super.sendRequest(params);
        }

        @Override
        protected void onResponse(Response response) {
            super.onResponse(response);
            // The chat is started before finish(), so this profile is gone from the back stack
            // when the chat opens.
            openChat();
            finish();
        }
    }
}
