/*
 * Settings screen with one switch for out-side mode, stored per user as a global pref of "1" or
 * "0" with type 0 in the notify store. onCreate reads the stored value to set the switch. Each
 * toggle saves the new value and sends an action to the story queue service. Turning the mode on
 * ends the queue and clears delete syncs, but only on a mobile network. Turning it off always asks
 * the queue to continue.
 */
package com.lorvofen.wemeet.base.ui.account;

import android.content.Intent;
import android.os.Bundle;

import com.lorvofen.wemeet.R;
import com.lorvofen.wemeet.im.ui.AbstractMyActivity;
import com.lorvofen.wemeet.im.widget.SlipButton;
import com.lorvofen.wemeet.im.widget.ToggleListener;
import com.lorvofen.wemeet.story.core.service.StoryQueueService;
import com.lorvofen.wemeet.utils.NetUtils;

import java.util.Map;

public class OutSideModeActivity extends AbstractMyActivity implements ToggleListener{

    private SlipButton slipButton;
    private Map<String, String> settings;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_out_side_setting);

        super.onCreate(savedInstanceState);

        setTitleText(getString(R.string.meet_out_side_mode));

        setTitleColor(R.drawable.text_back_selector_green);
        setBackButtonIcon(R.drawable.back_selector_green);

        slipButton =(SlipButton)findViewById(R.id.meet_set_out_side);

        settings = application.getCoreClient().getNotifyStore().loadPrefsByType(application.getLoginUser().getUid(), 0);
        // The switch starts on only when the settings map exists, holds "out_side_mode" and that
        // value parses to 1. A missing map or key leaves it off, while a non-numeric value makes
        // Integer.valueOf throw.
        boolean isOpen = settings!=null && settings.get("out_side_mode") != null ? (Integer.valueOf(settings.get("out_side_mode")))==1:false;

        // The switch is registered with object id 0, the only id that onToggled acts on.
        slipButton.setToggleListener(0, this);
        slipButton.setChecked(isOpen);

    }

    @Override
    public void onToggled(int objectId, boolean onState) {
        if(onState) {
            switch (objectId) {
                case 0:{
                    //on mobile network, end the story queue
                    if (NetUtils.getNetworkType(application) == NetUtils.NetworkType.NETWORK_MOBILE) {
                        Intent intent = new Intent(application, StoryQueueService.class);
                        intent.setAction("com.lorvofen.wemeet.story.download.action.queue.end");
                        application.startService(intent);
                        application.getStoryCore().getSyncDao().clearDeleteSyncs(application.getLoginUser().getUid());
                    }
                    application.getCoreClient().getNotifyStore().saveGlobalPref(application.getLoginUser().getUid(), "out_side_mode", "1",0);
                    application.getCoreClient().getNotifyStore().loadPref(application.getLoginUser().getUid(), "out_side_mode", 0);
                    slipButton.setChecked(true);
                    break;
                }
                default:
                    break;
            }
        }else{
            switch (objectId){
                case 0:{
                    // Switching off saves "0" and sends the continue action whatever the current
                    // network type.
                    application.getCoreClient().getNotifyStore().saveGlobalPref(application.getLoginUser().getUid(), "out_side_mode", "0",0);
                    slipButton.setChecked(false);
                    //continue the story queue
                    Intent intent = new Intent(application, StoryQueueService.class);
                    intent.setAction("com.lorvofen.wemeet.story.action.queue.continue");
                    application.startService(intent);
                    break;
                }
                default:
                    break;
            }

        }
    }
}
