/*
 * Stand-in for the Huawei push SDK's PushReceiver (com.huawei.android.pushagent), which is not
 * served: here only the kinds of push event a PushEventReceiver is told about.
 */
package com.huawei.android.pushagent;

public class PushReceiver {

    public enum Event {
        NOTIFICATION_OPENED, NOTIFICATION_CLICK_BTN
    }

    private PushReceiver() {
    }
}
