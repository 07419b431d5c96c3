/*
 * Handles push-agent callbacks. onToken logs the delivered token and passes it to
 * WeMeetApplication.setQrContent. onPushMsg returns false for every message. onEvent opens the
 * app's main screen when a pushed notification or its button is tapped.
 */
package com.lorvofen.wemeet.im.core.service;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.lorvofen.wemeet.IntentHelper;
import com.lorvofen.wemeet.base.ui.MainActivity;
import com.lorvofen.wemeet.im.util.Logger;
import com.lorvofen.wemeet.preference.WeMeetApplication;
import com.huawei.android.pushagent.PushReceiver;
import com.huawei.android.pushagent.api.PushEventReceiver;

public class HuaWeiMessageReceiver extends PushEventReceiver {

    @Override
    public void onToken(Context context, String token, Bundle extras) {
        Logger.logInfo("获取token和belongId成功，token = " + token + ",belongId = " +extras.getString("belongId"));
        WeMeetApplication.setQrContent(token);
    }

    @Override
    public boolean onPushMsg(Context context, byte[] msg, Bundle bundle) {
        return false;
    }

    @Override
    public void onEvent(Context context, PushReceiver.Event event, Bundle extras) {
        if(PushReceiver.Event.NOTIFICATION_OPENED.equals(event) || PushReceiver.Event.NOTIFICATION_CLICK_BTN.equals(event)) {
            // Selects main page index 2; FLAG_ACTIVITY_NEW_TASK is required because the context
            // passed to a receiver is not an Activity.
            Intent intent = new IntentHelper.IntentBuilder(context, MainActivity.class)
                    .withSelectedMainPage(2)
                    .build();
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }
}
