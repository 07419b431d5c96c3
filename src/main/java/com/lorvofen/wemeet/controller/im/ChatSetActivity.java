/*
 * Lets the user change per-friend chat options: pin the chat to the top, new-message notice,
 * clearing the chat history, and the friend's avatar and name. onCreate reads the friend id, loads
 * the stored settings through the setting DAO and sets both switches from them. Flipping a switch
 * saves "1" or "0" at once under the same user, friend id and scope 2 used for reading. The back
 * key does not simply close the screen: it reopens the chat with this friend and finishes.
 */
package com.lorvofen.wemeet.controller.im;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorvofen.wemeet.IntentHelper.IntentBuilder;
import com.lorvofen.wemeet.R;
import com.lorvofen.wemeet.controller.AbstractMyActivity;
import com.lorvofen.wemeet.controller.MainActivity;
import com.lorvofen.wemeet.controller.im.chat.ChatActivity;
import com.lorvofen.wemeet.core.entity.account.User;
import com.lorvofen.wemeet.utils.ImageLoader;
import com.lorvofen.wemeet.widget.SlipButton;
import com.lorvofen.wemeet.widget.SlipListener;

import java.util.Map;

public class ChatSetActivity extends AbstractMyActivity implements SlipListener {

    private ImageView userIconView;
    private ImageView friendIconView;

    private User friend;
    private TextView friendInfoView;
    private TextView clearChatView;
    private SlipButton topSwitch;
    private SlipButton newMessageSwitch;

    /**
     * Setting key to stored string value; may be null, and the switch code checks for that.
     */
    private Map chatSettings;

    /**
     * Never started here; onPause only cancels it when it is set.
     */
    FriendSetTask loadTask;
    int friendId = 0;


    /**
     * The id goes into the intent both through IntentBuilder and as the data URI, for example 42
     * becomes the URI "42". The slide animation is applied before this screen finishes.
     */
    final void openChat(int groupId){
        Intent msgIntent = (new IntentBuilder(this, ChatActivity.class).withId(groupId)).build();
        msgIntent.setData(Uri.parse(String.valueOf(groupId)));
        startActivity(msgIntent);
        this.overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_from_right);
        finish();
    }

    public void loadFriendInfo(){
        // findFriend may return null for an unknown id; nothing is shown in that case.
        friend = application.getDataManager().getUserDao().findFriend(application.getCurrentUser().getUid(), friendId);
        if (friend == null) {
            return;
        }
        // The avatar goes into userIconView; friendIconView only gets a click listener in
        // onCreate.
        ImageLoader.displayImage(this, friend.getAvatarUrl(application), userIconView);
        friendInfoView.setText(User.getDisplayName(friend));
    }

    @Override
    public void onSwitchChanged(int switchId, boolean checkedState) {
        // The ids are those given to setListener in onCreate: 0 is the top switch, 1 is the
        // new-message switch.
        switch(switchId){
            case 0:
                if(checkedState) {
                    // Stored as "1" for on and "0" for off, the form that onCreate parses back.
                    application.getDataManager().getSettingDao().saveSetting(application.getCurrentUser().getUid(), friendId, "user_set_top", "1", 2);

                }else {
                    application.getDataManager().getSettingDao().saveSetting(application.getCurrentUser().getUid(), friendId, "user_set_top", "0", 2);

                }
                break;
            case 1:
                if(checkedState) {
                    application.getDataManager().getSettingDao().saveSetting(application.getCurrentUser().getUid(), friendId, "user_set_new_msg", "1", 2);

                }else {
                    application.getDataManager().getSettingDao().saveSetting(application.getCurrentUser().getUid(), friendId, "user_set_new_msg", "0", 2);

                }
                break;
        }
    }

    public void showClearConfirm(){

        // The actual clearing happens in the positive-button listener, and cancel is handled by
        // its own listener.
        new AlertDialog.Builder(this).setTitle(getString(R.string.wowo_chat_confirm_operation))
                .setMessage(getString(R.string.wowo_chat_sureclear))
                .setNegativeButton(getString(R.string.wowo_reg_cancel),new CancelClickListener2(this))
                .setPositiveButton(getString(R.string.meet_tip_dialog_sure),new ConfirmClickListener2(this))
                .create().show();
    }

    protected void onCreate(Bundle bundle) {
        super.setContentView(R.layout.activity_chat_set);
        super.onCreate(bundle);

        setTitleText(getString(R.string.friend_chat_set));
        topSwitch = (SlipButton)findViewById(R.id.set_chat_totop);
        newMessageSwitch = (SlipButton)findViewById(R.id.set_chat_new_message);
        friendInfoView = (TextView)findViewById(R.id.wowo_friend_chat_info);
        clearChatView = (TextView)findViewById(R.id.clear_chat);
        userIconView = (ImageView)findViewById(R.id.set_user_icon);
        friendIconView = (ImageView)findViewById(R.id.set_friend_icon);


        friendId = this.getIntent().getIntExtra("com.lorvofen.wemeet.extra.view.friend_info", 0);
        // A missing or invalid friend id opens the main screen and closes this activity.
        if(friendId <= 0) {
            startActivity(new Intent(this, MainActivity.class));
            finish();
            return;
        }


        // Scope 2 matches the value passed to saveSetting in onSwitchChanged, so settings saved
        // there are read back here.
        chatSettings = application.getDataManager().getSettingDao().getSettings(application.getCurrentUser().getUid(), this.friendId, 2);

        topSwitch.setListener(0, this);
        // The top switch is off unless a value is stored: "1" turns it on, "0" leaves it off, and
        // no entry means off.
        topSwitch.setChecked(chatSettings != null && chatSettings.get("user_set_top") != null ? Integer.valueOf((String) chatSettings.get("user_set_top")) != 0 : false);

        newMessageSwitch.setListener(1, this);
        // Unlike the top switch, the new-message switch defaults to on when no value is stored.
        newMessageSwitch.setChecked(chatSettings != null && chatSettings.get("user_set_new_msg") != null ? Integer.valueOf((String) chatSettings.get("user_set_new_msg")) != 0 : true);


        clearChatView.setOnClickListener(new ClearChatClickListener2(this));
        // titleView comes from the base activity.
        titleView.setOnClickListener(new SetAvatarClickListener(this));
        friendIconView.setOnClickListener(new FriendAvatarClickListener(this));

        // Runs last, after the friend id has been checked.
        loadFriendInfo();
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean boolValue = true;
        // Key code 4 is KEYCODE_BACK: it returns to this friend's chat instead of the default back
        // handling, and reports the key as handled.
        if (keyCode == 4) {
            openChat(friendId);

        } else {
            boolValue = super.onKeyDown(keyCode, event);
        }
        return boolValue;
    }

    @Override
    protected  void onPause(){
        super.onPause();

        if (loadTask != null)
            loadTask.cancel(true);
    }
}
