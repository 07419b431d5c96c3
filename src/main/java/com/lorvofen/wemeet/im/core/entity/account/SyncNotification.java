/*
 * Wrapper around one public array of SyncNotificationItem entries.
 */
package com.lorvofen.wemeet.im.core.entity.account;

public class SyncNotification {
    public SyncNotificationItem[] notifications;
}
