/*
 * Holds two public string fields, n and t; toString prints t first.
 */
package com.lorvofen.wemeet.im.core.entity.account;

public class SyncContactItem {

    public String n;
    public String t;

    @Override
    public String toString() {
        return "SyncContactItem [t=" + t + ", n="	+ n + "]";
    }
}
