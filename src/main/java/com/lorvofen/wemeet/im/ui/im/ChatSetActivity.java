/*
 * Shows chat settings for one friend: the friend's avatar and display name, two switches saved in
 * the notify store under "user_set_top" and "user_set_new_msg" with type 2, and an action that
 * clears chat history. onCreate reads the friend id from the intent, loads the saved prefs to set
 * each switch's starting state, and wires the click handlers. onToggled writes each change back at
 * once. Clearing runs a background task behind a dialog that deletes the messages and then, like
 * the back key and a title tap, reopens ChatActivity for this friend and finishes this screen;
 * onPause cancels any running clear task.
 */
package com.lorvofen.wemeet.im.ui.im;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorvofen.wemeet.IntentHelper;
import com.lorvofen.wemeet.MapDialogTask;
import com.lorvofen.wemeet.R;
import com.lorvofen.wemeet.base.ui.MainActivity;
import com.lorvofen.wemeet.base.ui.account.UserInfoActivity;
import com.lorvofen.wemeet.im.core.entity.account.User;
import com.lorvofen.wemeet.im.ui.AbstractMyActivity;
import com.lorvofen.wemeet.im.ui.im.chat.ChatActivity;
import com.lorvofen.wemeet.im.ui.im.chat.CreatNewTalkActivity;
import com.lorvofen.wemeet.im.util.ImageDisplayHelper;
import com.lorvofen.wemeet.im.widget.SlipButton;
import com.lorvofen.wemeet.im.widget.ToggleListener;
import com.lorvofen.wemeet.preference.WeMeetApplication;

import java.util.HashMap;
import java.util.Map;

/**
 * 聊天设置
 *
 */
public class ChatSetActivity extends AbstractMyActivity implements ToggleListener {

    private WeMeetApplication app;
    private TextView friendInfoView;
    private TextView clearChatView;
    private ImageView userIconView;
    private ImageView addFriendIconView;
    /**
     * Prefs loaded by loadPrefsByUuid; this may be null, in which case each switch falls back to
     * its default.
     */
    private Map<String, String> chatSettings;
    /**
     * Stays 0 until read from the intent; it also serves as the chat id when the chat is reopened.
     */
    private long friendId = 0;
    private User friendUser;
    private SlipButton topSwitch;
    private SlipButton newMessageSwitch;

    /**
     * Holds the latest clear task so that a new confirm or onPause can cancel it.
     */
    private ClearChatTask clearTask;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The content view is set before super.onCreate, so the base class's onCreate already sees
        // this layout.
        super.setContentView(R.layout.meet_chat_activity_chat_set);
        super.onCreate(savedInstanceState);
        setTitleText(getString(R.string.meet_chat_friend_chat_set));

        topSwitch = (SlipButton) findViewById(R.id.set_chat_totop);
        newMessageSwitch = (SlipButton) findViewById(R.id.set_chat_new_message);

        friendInfoView = (TextView) findViewById(R.id.wowo_friend_chat_info);
        clearChatView = (TextView) findViewById(R.id.clear_chat);
        userIconView = (ImageView) findViewById(R.id.set_user_icon);
        addFriendIconView = (ImageView) findViewById(R.id.set_add_friend_icon);

        app = (WeMeetApplication) getApplication();

        friendId = getIntent().getLongExtra("com.lorvofen.wemeet.extra.view.friend_info", 0);
        // A missing or non-positive friend id starts MainActivity and closes this screen without
        // loading settings.
        if (friendId <= 0) {
            startActivity(new Intent(this, MainActivity.class));
            finish();
            return;
        }
        chatSettings = app.getCoreClient().getNotifyStore().loadPrefsByUuid(app.getLoginUser().getUid(), friendId, 2);

        // Listener ids 0 and 1 are the values onToggled switches on to choose the pref key.
        topSwitch.setToggleListener(0, this);
        // Defaults to off when the prefs or the key are missing; a stored value is parsed as an
        // integer and any non-zero value means on, e.g. "1" gives true and "0" gives false.
        boolean userTop = chatSettings != null && chatSettings.get("user_set_top")!=null ?
                Integer.valueOf(chatSettings.get("user_set_top"))!=0 : false;
        topSwitch.setChecked(userTop);

        newMessageSwitch.setToggleListener(1, this);
        // Unlike the top switch, new-message alerts default to on when no value is stored.
        boolean newMsg = chatSettings != null && chatSettings.get("user_set_new_msg")!=null ?
                Integer.valueOf(chatSettings.get("user_set_new_msg"))!=0 : true;
        newMessageSwitch.setChecked(newMsg);

        clearChatView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showClearChatDialog();
            }
        });

        // Tapping the title returns to the chat, the same as pressing back.
        titleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openChat(friendId);
            }
        });

        addFriendIconView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new IntentHelper.IntentBuilder(ChatSetActivity.this, CreatNewTalkActivity.class).withFriendInfoId(friendId).build();
                startActivity(intent);
            }
        });

        // Runs after the listeners are set; if the friend is not in the roster, the icon and name
        // stay unset.
        refreshFriendInfo();



        userIconView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new IntentHelper.IntentBuilder(ChatSetActivity.this, UserInfoActivity.class).withFriendInfoId(friendId).build();
                startActivity(intent);
            }
        });
    }


    /**
     * The id goes both into the extras and into the intent data as a plain string URI (e.g. "42");
     * finishing afterwards takes this screen off the back stack, and the animation slides the chat
     * in from the left.
     */
    private void openChat(long chatId) {
        Intent intent = new IntentHelper.IntentBuilder(ChatSetActivity.this, ChatActivity.class)
                .withChatId(chatId).build();
        intent.setData(Uri.parse(String.valueOf(chatId)));
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_right);
        this.finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = false;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                openChat(friendId);
                result = true;
                break;

            default:
                result =  super.onKeyDown(keyCode, event);
                break;
        }
        return result;
    }

    public void refreshFriendInfo() {

        // findRosterUser may return null for an unknown id; nothing is shown in that case.
        friendUser = app.getCoreClient().getRosterDao().findRosterUser(app.getLoginUser().getUid(),friendId);
        if (friendUser == null) {
            return;
        }
        ImageDisplayHelper.displaySampledUserHead(this,friendUser.getAvatarUrl(app), userIconView);

        friendInfoView.setText(User.getDisplayName(friendUser));

    }


    /**
     * id 0 is the top switch and id 1 is the new-message switch; b true stores "1" and false
     * stores "0", always with type 2 for the login user and this friend; any other id is ignored.
     */
    @Override
    public void onToggled(int id, boolean b) {
         if (b) {
             switch (id) {
                 case 0:
                     app.getCoreClient().getNotifyStore().savePref(app.getLoginUser().getUid(), friendId, "user_set_top", "1", 2);
                     break;
                 case 1:
                     app.getCoreClient().getNotifyStore().savePref(app.getLoginUser().getUid(), friendId, "user_set_new_msg", "1", 2);
                     break;
             }
         }  else {
             switch (id) {
                 case 0:
                     app.getCoreClient().getNotifyStore().savePref(app.getLoginUser().getUid(), friendId, "user_set_top", "0", 2);
                     break;
                 case 1:
                     app.getCoreClient().getNotifyStore().savePref(app.getLoginUser().getUid(), friendId, "user_set_new_msg", "0", 2);
                     break;
             }
         }
    }



    public void showClearChatDialog(){
        AlertDialog dialog = new AlertDialog.Builder(this)
                                .setTitle(getString(R.string.meet_chat_confirm_operation))
                                .setMessage(getString(R.string.meet_chat_sureclear))
                                .setNegativeButton(getString(R.string.meet_reg_cancel), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                })
                                .setPositiveButton(getString(R.string.meet_tip_dialog_sure), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // An earlier clear task is cancelled before a new one
                                        // starts, so repeated confirms do not leave two tasks
                                        // running.
                                        if (clearTask != null) {
                                            clearTask.cancel(true);
                                        }
                                        clearTask = new ClearChatTask(ChatSetActivity.this);
                                        // Passes the login uid first and the friend id second, as
                                        // strings; request parses them back to longs in that
                                        // order.
                                        clearTask.execute(String.valueOf(app.getLoginUser().getUid()),String.valueOf(friendId));
                                    }
                                })
                                .create();

        dialog.show();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Also runs when openChat starts ChatActivity, so an outstanding clear task is cancelled
        // whenever the screen pauses.
        if (clearTask!=null)
            clearTask.cancel(true);
    }

    /**
     * Uses MapDialogTask with its dialog shown at start; the result map carries the friend id
     * under the key "uid".
     */
    private class ClearChatTask extends MapDialogTask<Object> {

        public ClearChatTask(Context context) {
            super(context);
            setShowOnStart(true);
        }

        @Override
        protected Map<String, Object> request(String... strings) {
            // strings[0] is the login uid and strings[1] is the friend id, matching the order of
            // the execute call.
            app.getCoreClient().getMessageDao().clearChatMessages(Long.valueOf(strings[0]), Long.valueOf(strings[1]));
            Map<String, Object> map = new HashMap<>();
            map.put("uid", Long.valueOf(strings[1]));
            return map;
        }


        @Override
        protected void onComplete(Map<String, Object> stringObjectMap) {
            super.onComplete(stringObjectMap);
            // The map holds a Long, so the unboxing cast succeeds; e.g. 42 leads to openChat(42),
            // while a non-positive id leaves this screen open.
            long chatId = (Long) stringObjectMap.get("uid");
            if (chatId>0)
                openChat(chatId);
        }

    }


}
