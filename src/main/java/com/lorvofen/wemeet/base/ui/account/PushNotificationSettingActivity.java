/*
 * Edits the logged-in user's three notification preferences: new messages, sound and vibration,
 * each stored as the string "0" or "1" under preference type 0 in the notify store. The stored
 * values are read once at creation into three switches. Each toggle writes its change straight to
 * the store, with no save step on exit. The new-message switch acts as the master: turning it on
 * or off sets and saves all three, turning sound or vibration on also turns the master on, and
 * while the master is off the other two are shown off.
 */
package com.lorvofen.wemeet.base.ui.account;

import android.os.Bundle;

import com.lorvofen.wemeet.R;
import com.lorvofen.wemeet.im.ui.AbstractMyActivity;
import com.lorvofen.wemeet.im.widget.SlipButton;
import com.lorvofen.wemeet.im.widget.ToggleListener;
import com.liuguangqiang.swipeback.SwipeBackLayout;

import java.util.Map;

/**
 * 消息通知设置
 */

public class PushNotificationSettingActivity extends AbstractMyActivity implements ToggleListener {

    /**
     * Preference key to stored string value; it may be null, and then all defaults apply.
     */
    private Map<String, String> settings;
    private SlipButton messageSwitch;
    private SlipButton soundSwitch;
    private SlipButton vibrateSwitch;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.meet_activity_push_notification);
        super.onCreate(savedInstanceState);
        setTitleText(getString(R.string.meet_notifiction_title));
        setDragEdge(SwipeBackLayout.DragEdge.LEFT);
        setTitleColor(R.drawable.text_back_selector_green);
        setBackButtonIcon(R.drawable.back_selector_green);
        messageSwitch = (SlipButton) findViewById(R.id.set_message);
        soundSwitch = (SlipButton) findViewById(R.id.set_sound);
        vibrateSwitch = (SlipButton) findViewById(R.id.set_shake);

        settings = application.getCoreClient().getNotifyStore().loadPrefsByType(application.getLoginUser().getUid(), 0);
        // Each flag defaults to on when the map is null or its key is absent.
        boolean messageFlag = true;
        boolean soundFlag = true;
        boolean vibrateFlag = true;

        if (settings != null && settings.get("set_new_msg") != null) {
            // Any non-zero integer counts as on; text that is not an integer makes Integer.valueOf
            // throw NumberFormatException.
            int flag = Integer.valueOf(settings.get("set_new_msg")).intValue();
            messageFlag = flag == 0 ? false : true;
        }

        if (settings != null && settings.get("set_sound_msg") != null) {
            int flag = Integer.valueOf(settings.get("set_sound_msg")).intValue();
            soundFlag = flag == 0 ? false : true;
        }

        if (settings != null && settings.get("set_vibrator_msg") != null) {
            int flag = Integer.valueOf(settings.get("set_vibrator_msg")).intValue();
            vibrateFlag = flag == 0 ? false : true;
        }

        // The positions 0, 1 and 2 given here are the values onToggled switches on.
        messageSwitch.setToggleListener(0, this);
        soundSwitch.setToggleListener(1, this);
        vibrateSwitch.setToggleListener(2, this);

        messageSwitch.setChecked(messageFlag);

        // With the master off, the other two are shown off whatever is stored; e.g. new_msg "0"
        // with sound "1" still shows sound off.
        if (messageFlag) {
            soundSwitch.setChecked(soundFlag);
            vibrateSwitch.setChecked(vibrateFlag);
        } else {
            soundSwitch.setChecked(false);
            vibrateSwitch.setChecked(false);
        }
    }

    /*
     * (non-Javadoc)
     * @see
     * com.lorvofen.wemeet.im.widget.ToggleListener#onToggled(int, boolean)
     */
    @Override
    public void onToggled(int position, boolean isOn) {
        if (isOn) {
            switch (position) {
                case 0:
                    // Turning the master on saves all three as "1", overwriting any earlier "0"
                    // for sound or vibration.
                    application.getCoreClient().getNotifyStore().saveGlobalPref(application.getLoginUser().getUid(), "set_new_msg", "1", 0);
                    application.getCoreClient().getNotifyStore().saveGlobalPref(application.getLoginUser().getUid(), "set_sound_msg", "1", 0);
                    application.getCoreClient().getNotifyStore().saveGlobalPref(application.getLoginUser().getUid(), "set_vibrator_msg", "1", 0);
                    soundSwitch.setChecked(true);
                    vibrateSwitch.setChecked(true);
                    break;
                case 1:
                    // Turning sound on also stores new_msg "1" and checks the master, so a
                    // sub-switch is never saved on while the master is off.
                    application.getCoreClient().getNotifyStore().saveGlobalPref(application.getLoginUser().getUid(), "set_new_msg", "1", 0);
                    application.getCoreClient().getNotifyStore().saveGlobalPref(application.getLoginUser().getUid(), "set_sound_msg", "1", 0);
                    messageSwitch.setChecked(true);
                    break;
                case 2:
                    application.getCoreClient().getNotifyStore().saveGlobalPref(application.getLoginUser().getUid(), "set_new_msg", "1", 0);
                    application.getCoreClient().getNotifyStore().saveGlobalPref(application.getLoginUser().getUid(), "set_vibrator_msg", "1", 0);
                    messageSwitch.setChecked(true);
                    break;
            }
            // Returning here keeps the on branch from falling into the off branch.
            return;
        } else {
            switch (position) {
                case 0:
                    // Turning the master off stores and shows all three as off.
                    application.getCoreClient().getNotifyStore().saveGlobalPref(application.getLoginUser().getUid(), "set_new_msg", "0", 0);
                    application.getCoreClient().getNotifyStore().saveGlobalPref(application.getLoginUser().getUid(), "set_sound_msg", "0", 0);
                    application.getCoreClient().getNotifyStore().saveGlobalPref(application.getLoginUser().getUid(), "set_vibrator_msg", "0", 0);
                    soundSwitch.setChecked(false);
                    vibrateSwitch.setChecked(false);
                    break;
                case 1:
                    // Turning a sub-switch off leaves the master alone, so the master can stay on
                    // with both others off.
                    application.getCoreClient().getNotifyStore().saveGlobalPref(application.getLoginUser().getUid(), "set_sound_msg", "0", 0);
                    break;
                case 2:
                    application.getCoreClient().getNotifyStore().saveGlobalPref(application.getLoginUser().getUid(), "set_vibrator_msg", "0", 0);
                    break;
            }
        }
    }
}
