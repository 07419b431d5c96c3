package com.lorvofen.juweimi;

import com.lorvofen.juweimi.packet.GroupItem;

import java.util.List;

/**
 * Keeps the local group list in step with the server (wo:g:list).
 */
public interface GroupSyncListener {

    /** The stored group list version for the id the request was made with, "0" for none. */
    String getGroupMetadata(long gid);

    /** The groups changed since, the ids of the groups gone, and the new version. */
    void onGroupsChanged(String uid, List<GroupItem> groupItems, List<Long> groupDeletedIds, String metadata);
}
