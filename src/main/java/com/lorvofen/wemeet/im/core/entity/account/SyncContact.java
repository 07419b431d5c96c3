/*
 * Wrapper around one public array of SyncContactItem entries.
 */
package com.lorvofen.wemeet.im.core.entity.account;

public class SyncContact{
    public SyncContactItem[] contacts;
}
