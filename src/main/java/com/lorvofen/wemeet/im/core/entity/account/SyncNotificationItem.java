/*
 * Holds one public string, way, which toString prints in single quotes.
 */
package com.lorvofen.wemeet.im.core.entity.account;

public class SyncNotificationItem {
    public String way;
    
    @Override
	public String toString() {
		return "SyncNotificationItem{" +
				"way='" + way + '\'' +
				'}';
	}
}
