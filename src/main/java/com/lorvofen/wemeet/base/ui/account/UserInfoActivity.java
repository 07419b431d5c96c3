/*
 * Shows a friend's profile from the local roster and offers actions on it: chat, friend settings,
 * full-size avatar and phone actions. onCreate reads the friend uid and chat flag, renders from
 * the roster store and wires the buttons. Each onResume renders again, binds WeMeetCoreService and
 * starts a UserInfoLoadTask, which fetches the user from the server, saves it into the roster and,
 * on code 0, renders once more from the store. The binding only supplies coreService, which
 * ChatStartTask uses to clear the friend's notifications before opening the chat. onPause unbinds
 * the service and cancels both tasks.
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
import android.provider.ContactsContract.Intents;
import android.text.ClipboardManager;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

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
import com.lorvofen.wemeet.utils.NetUtils;
import com.lorvofen.wemeet.widget.CachedToast;

import java.util.HashMap;
import java.util.Map;

public class UserInfoActivity extends AbstractMyActivity {

    /**
     * Built once in initService and reused by every bind in onResume.
     */
    private Intent serviceIntent;
    /**
     * Null until the first onServiceConnected; onServiceDisconnected leaves the old value in
     * place.
     */
    private RosterAdapter coreService;
    private ImageView avatarView;
    private TextView nameView;
    private TextView trueNameView;
    private TextView codeView;
    private TextView addressView;
    private TextView statusView;
    private ImageView sexIcon;
    private ImageView settingsIcon;
    private long friendUid = 0;
    /**
     * 2 makes the message button open the chat before finishing; any other value, including the
     * default 1, only finishes the screen.
     */
    private int chatFlag = 1;
    /**
     * The same instance is passed to bindService and unbindService; it must exist before onResume
     * binds, which is why onCreate ends with initService.
     */
    private ServiceConnection serviceConnection;
    private UserInfoLoadTask userTask;
    private Friend friend;
    private Button messageButton;
    private Dialog callDialog;
    private View callDialogView;
    private ChatStartTask chatTask;
    protected int sourceType = 0;
    protected long sourceId = 0;
    private TextView askPhoneView;
    private TextView callPhoneView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.setContentView(R.layout.meet_activity_user_info);
        super.onCreate(savedInstanceState);

        Intent intent = this.getIntent();
        this.friendUid = intent.getLongExtra("com.lorvofen.wemeet.extra.view.friend_info", 0);
        chatFlag = intent.getIntExtra("com.lorvofen.wemeet.extra.chat", 1);
        // A uid of 0 or less opens the main screen, but setup here still runs to the end.
        if (friendUid <= 0) {
            startActivity(new Intent(this, MainActivity.class));
        }
        avatarView = (ImageView) this.findViewById(R.id.wowo_friend_icon);
        messageButton = (Button) this.findViewById(R.id.wowo_send_message);
        nameView = (TextView) this.findViewById(R.id.wowo_friend_name);
        trueNameView = (TextView) this.findViewById(R.id.wowo_home_trueName);
        codeView = (TextView) this.findViewById(R.id.wowo_home_code);
        addressView = (TextView) this.findViewById(R.id.wowo_friend_address_detail);
        statusView = (TextView) this.findViewById(R.id.wowo_status_message);
        sexIcon = (ImageView) this.findViewById(R.id.wowo_user_info_sex);
        settingsIcon = (ImageView) this.findViewById(R.id.wowo_friend_info_set);
        askPhoneView = (TextView) findViewById(R.id.meet_ask_friends_phonenumber);
        callPhoneView = (TextView) findViewById(R.id.meet_call_friends_phonenumber);
        // Null when the uid is not in the logged-in user's roster; showFriendInfo then fills
        // nothing but the title.
        friend = application.getCoreClient()
                .getRosterDao()
                .findFriend(application.getLoginUser().getUid(),
                        friendUid);
        showFriendInfo();

        if (chatFlag == 2) {
            messageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openChat();
                    finish();
                }
            });
        } else {
            messageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish();
                }
            });

        }
        // Opens the friend settings screen for this uid and closes this one.
        settingsIcon.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                Intent intent = new IntentHelper.IntentBuilder(UserInfoActivity.this, FriendInfoSetActivity.class).withFriendInfoId(friendUid).build();
                                                startActivity(intent);
                                                finish();
                                            }
                                        }
        );
        avatarView.setOnClickListener(new View.OnClickListener() {
                                          @Override
                                          public void onClick(View view) {
                                              Intent intent = new IntentHelper.IntentBuilder(UserInfoActivity.this, AvatarShowerActivity.class).withFriendInfoId(friendUid).build();
                                              // Passes 2 under the avatar extra key to the avatar
                                              // viewer.
                                              intent.putExtra("com.lorvofen.wemeet.extra.view.user_avater", 2);
                                              startActivity(intent);
                                          }
                                      }
        );
        // The phone actions are chosen once from the roster entry read at creation; a later reload
        // does not run this again.
        refreshPhoneActions();
        this.initService();
    }

    /**
     * When Friend.hasFriendPermission(friend, 1) is false the ask view is shown and a tap starts a
     * ChatStartTask, which opens the chat; when it is true the call view shows the friend's
     * telephone and a tap opens the call dialog.
     */
    public void refreshPhoneActions() {
        if (!Friend.hasFriendPermission(friend, 1)) {
            askPhoneView.setVisibility(View.VISIBLE);
            callPhoneView.setVisibility(View.GONE);

            askPhoneView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (NetUtils.isNetworkAvailable(UserInfoActivity.this)) {
                        // Only one chat-start task is kept; a new tap cancels the previous one.
                        if (chatTask != null) {
                            chatTask.cancel(true);
                        }
                        chatTask = new ChatStartTask(UserInfoActivity.this);
                        chatTask.execute(new Request().addParam("mChatWith", friendUid));
                    } else {
                        CachedToast.showToastResId(UserInfoActivity.this, R.string.meet_network_error, Toast.LENGTH_SHORT).show();
                    }
                }
            });
        } else {
            askPhoneView.setVisibility(View.GONE);
            callPhoneView.setVisibility(View.VISIBLE);

            callPhoneView.setText(friend.getTelephone());
            callPhoneView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (NetUtils.isNetworkAvailable(UserInfoActivity.this)) {
                        // Needs a network connection even though the dialog itself only offers
                        // call, save and copy.
                        showCallDialog(friend.getTelephone(), friend.getNickname());
                    } else {
                        CachedToast.showToastResId(UserInfoActivity.this, R.string.meet_network_error, Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
    }

    /**
     * Each call creates a new dialog and overwrites callDialog. The window content is set after
     * show(), because an AlertDialog installs its own layout when first shown; the width is then
     * set to the full display width and the dialog sits at the bottom.
     */
    public void showCallDialog(final String telephone, final String nickname) {
        callDialog = new AlertDialog.Builder(this).create();
        callDialog.show();
        callDialogView = View.inflate(this, R.layout.meet_chat_layout_callphone_dialog, null);
        callDialog.getWindow().setContentView(callDialogView);
        Display d = getWindowManager().getDefaultDisplay();
        WindowManager.LayoutParams params = callDialog.getWindow().getAttributes();
        params.width = d.getWidth();
        params.gravity = Gravity.BOTTOM;

        callDialog.getWindow().setAttributes(params);

        TextView callPhoneTxt = (TextView) callDialogView.findViewById(R.id.meet_call_phone);
        TextView collectPhoneTxt = (TextView) callDialogView.findViewById(R.id.meet_collect_phone);
        TextView copyPhoneTxt = (TextView) callDialogView.findViewById(R.id.meet_copy_phone);
        TextView cancleTxt = (TextView) callDialogView.findViewById(R.id.meet_call_cancle);

        callPhoneTxt.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setAction(checkCallingOrSelfPermission(Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED
                        ? Intent.ACTION_CALL : Intent.ACTION_DIAL);
                // ACTION_CALL dials at once rather than opening the dialer, which on Android needs
                // the CALL_PHONE permission; without it (not granted at run time) the dialer opens.
                intent.setData(Uri.parse("tel:" + telephone));
                startActivity(intent);
                callDialog.dismiss();
            }
        });

        // Dismisses the dialog while it is still showing, opens the contact editor with the
        // nickname and number and no email, then calls dismiss again.
        collectPhoneTxt.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isFinishing() && callDialog != null) {
                    if (callDialog.isShowing()) {
                        callDialog.dismiss();
                    }
                }
                addToContacts(nickname, telephone, null);
                callDialog.dismiss();
            }
        });

        copyPhoneTxt.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the older android.text.ClipboardManager, whose setText puts the plain
                // number on the clipboard.
                ClipboardManager copy = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                if (copy != null) {
                    copy.setText(telephone);
                }
                CachedToast.showToastResId(UserInfoActivity.this, R.string.meet_chat_copy_phone_ok, Toast.LENGTH_SHORT).show();
                callDialog.dismiss();
            }
        });

        // Dismisses only while the activity is not finishing.
        cancleTxt.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isFinishing()) {
                    callDialog.dismiss();
                }
            }
        });
    }

    /**
     * ACTION_INSERT_OR_EDIT with the single-contact type lets the user add the data to a new or
     * existing contact. On SDK versions above 14 the "finishActivityOnSaveCompleted" extra is
     * added so that saving returns to this app.
     */
    public void addToContacts(String userName, String phoneNumber, String eamil) {
        Intent addContactIntent = new Intent(Intent.ACTION_INSERT_OR_EDIT);
        if (Build.VERSION.SDK_INT > 14) {
            addContactIntent.putExtra("finishActivityOnSaveCompleted", true);
        }
        addContactIntent.setType("vnd.android.cursor.item/contact");
        addContactIntent.putExtra(Intents.Insert.NAME, userName);
        addContactIntent.putExtra(Intents.Insert.PHONE, phoneNumber);
        addContactIntent.putExtra(Intents.Insert.EMAIL, eamil);
        startActivity(addContactIntent);
    }

    /**
     * Reads the friend from the roster again on each call, so data saved by UserInfoLoadTask
     * appears after its refresh; with no roster entry only the title changes.
     */
    private void showFriendInfo() {
        titleView.setText(getString(R.string.meet_friend_info));
        friend = application.getCoreClient()
                .getRosterDao()
                .findFriend(application.getLoginUser().getUid(),
                        friendUid);
        if (friend != null) {
            ImageDisplayHelper.displaySampledUserHead(this, friend.getAvatarUrl(application), avatarView);
            // INVISIBLE rather than GONE keeps the account line's space when there is no display
            // name.
            if (friend.getUsernameDisplay() != null && !friend.getUsernameDisplay().equals("")) {
                codeView.setVisibility(View.VISIBLE);
                codeView.setText(getString(R.string.meet_my_account, friend.getUsernameDisplay()));
            } else {
                codeView.setVisibility(View.INVISIBLE);
            }
            // With a remark name the remark becomes the main name and the nickname goes below it,
            // e.g. remark "Bob" and nickname "Robert" show "Bob" over the nickname label followed
            // by "Robert"; without one, the nickname is the main name and the second line is
            // hidden.
            if (friend.getRemarkName() != null && !friend.getRemarkName().equals("")) {
                nameView.setText(friend.getRemarkName());
                trueNameView.setVisibility(View.VISIBLE);
                trueNameView.setText(getString(R.string.meet_chat_friend_nickname) + friend.getNickname());
            } else {
                nameView.setText(friend.getNickname());
                trueNameView.setVisibility(View.GONE);
            }
            String tempAddress = User.getDisplayDistrict(friend);
            // An empty district string is replaced by the area-not-set text.
            if (tempAddress.equals("")) {
                tempAddress = getString(R.string.meet_user_not_set_area);
                addressView.setText(tempAddress);
            } else {
                addressView.setText(tempAddress);
            }
            // Sex 1 shows the man icon, any other positive value the woman icon, and 0 or below
            // leaves the icon as it is.
            if (friend.getSex() > 0) {
                if (friend.getSex() == 1) {
                    sexIcon.setBackgroundResource(R.drawable.meet_group_creator_man);
                } else {
                    sexIcon.setBackgroundResource(R.drawable.meet_group_creator_women);
                }
            }
            if (friend.getStatusMessage() != null && !friend.getStatusMessage().equals("")) {
                statusView.setText(friend.getStatusMessage());
            } else {
                statusView.setText(R.string.meet_user_not_set_sign);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Only builds the intent and the connection; binding happens in onResume and unbinding in
     * onPause.
     */
    private void initService() {
        serviceIntent = new Intent(this, WeMeetCoreService.class);
        serviceIntent.setAction("com.lorvofen.wemeet.service.msg");
        serviceConnection = new ServiceConnection() {

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                Logger.logInfoTag("UserInfoActivity", "called ContactsActivity onServiceConnected()");
                // Wraps the binder through the AIDL stub so ChatStartTask can call the service.
                coreService = new RosterAdapter(MessageService.Stub.asInterface(service));
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                Logger.logInfoTag("UserInfoActivity", "called onServiceDisconnected()");
            }
        };
    }

    /**
     * unbindService throws IllegalArgumentException for a connection that is not bound; it is
     * caught and logged so onPause cannot crash here.
     */
    private void unbindCoreService() {
        try {
            unbindService(serviceConnection);
        } catch (IllegalArgumentException ex) {
            Logger.logErrorTag("UserInfoActivity", "Service wasn't bound!");
        }
    }

    private void bindCoreService() {
        bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onPause() {
        super.onPause();
        unbindCoreService();
        if (userTask != null) {
            userTask.cancel(true);
        }
        if (chatTask != null) {
            chatTask.cancel(true);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Renders the stored data first, then binds, then starts a fresh server load, cancelling any
     * earlier one.
     */
    @Override
    protected void onResume() {
        super.onResume();
        this.showFriendInfo();
        this.bindCoreService();
        if (userTask != null) {
            userTask.cancel(true);
        }
        userTask = new UserInfoLoadTask(this);
        userTask.execute(new Request().addParam("uid", friendUid).addParam("my_uid", application.getLoginUser().getUid()));
    }

    /**
     * The friend uid goes both into the chat-id extra and into the intent data as plain text, e.g.
     * uid 42 becomes data "42".
     */
    private void openChat() {
        Intent intent = new IntentHelper.IntentBuilder(UserInfoActivity.this, ChatActivity.class).withChatId(friendUid).build();
        intent.setData(Uri.parse(String.valueOf(friendUid)));
        startActivity(intent);
    }

    /**
     * Unlike the other tasks it passes false to setShowOnStart, and it also routes onPostExecute
     * into onResponse by casting to Response.
     */
    private class UserInfoLoadTask extends RequestDialogTask {

        @Override
        protected void onPostExecute(Object result) {
            onResponse((Response) result);
        }

        public UserInfoLoadTask(Context context) {
            super(context);
            setShowOnStart(false);
        }

        @Override
        protected Response sendRequest(Request request) {
            UserApi repository = new UserApi(UserInfoActivity.this);
            User user = repository.getUserInfo(request.getLongParam("uid"));
            if (user != null && user.getCode() == 0) {
                // Only users with a district id above 0 are enriched with province and city; all
                // successful users are saved.
                if (user.getDistrictId() > 0) {
                    Map<String, String> map = application.getCoreClient().getDistrictDao().getProvinceAndCity(user.getDistrictId());
                    if (map != null) {
                        user.setProvince(map.get("province"));
                        user.setCity(map.get("city"));
                    }
                }
                user.setLetter(CommonUtils.getLetterIndex(user.getNickname()));
                application.getCoreClient().getRosterDao().saveUserWithRoster(request.getLongParam("my_uid"), user);
            }
            Map<String, Object> data = new HashMap<String, Object>();
            data.put("user", user);
            return new Response.Builder().getResponse().addParam("result", user);
        }

        @Override
        protected void onResponse(Response response) {
            super.onResponse(response);
            // Responses with a null user or a non-zero code leave the screen unchanged.
            User user = (User) response.getObjectParam("result");
            if (user != null) {
                if (user.getCode() == 0) {
                    // A successful load only refreshes the screen from the store, which
                    // sendRequest has updated.
                    showFriendInfo();
                }
            }
        }

    }

    /**
     * Keeps the base task's default start setting; after the response it opens the chat and closes
     * this screen whatever the response holds.
     */
    private class ChatStartTask extends RequestDialogTask {

        @Override
        protected void onPostExecute(Object result) {
            onResponse((Response) result);
        }

        public ChatStartTask(Context context) {
            super(context);
        }

        @Override
        protected Response sendRequest(Request request) {
            // The notification clear is skipped when the uid is 0 or the service is not connected
            // yet, but the chat still opens.
            if (request.getLongParam("mChatWith") != 0 && coreService != null) {
                coreService.clearUserNotification(friendUid);
            }
            return super.sendRequest(request);
        }

        @Override
        protected void onResponse(Response response) {
            super.onResponse(response);
            openChat();
            finish();
        }
    }

}
