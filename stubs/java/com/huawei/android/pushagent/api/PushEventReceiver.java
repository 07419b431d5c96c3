/*
 * Stand-in for the Huawei push SDK's PushEventReceiver (com.huawei.android.pushagent.api), which is
 * not served. The token, messages and notification events come from Huawei's push service on the
 * device, which cannot be had here; this plain stand-in is the receiver's base, which nothing sends
 * to, so its callbacks stay uncalled.
 */
package com.huawei.android.pushagent.api;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.huawei.android.pushagent.PushReceiver;

public class PushEventReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    }

    /** The device's push token. */
    public void onToken(Context context, String token, Bundle extras) {
    }

    /** A pushed message; returns whether it was handled. */
    public boolean onPushMsg(Context context, byte[] msg, Bundle bundle) {
        return false;
    }

    /** The user opened a notification or tapped its button. */
    public void onEvent(Context context, PushReceiver.Event event, Bundle extras) {
    }
}
