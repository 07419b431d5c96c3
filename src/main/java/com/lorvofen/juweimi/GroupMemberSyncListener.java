package com.lorvofen.juweimi;

import com.lorvofen.juweimi.packet.GroupMemberItem;

import java.util.List;

/**
 * Keeps the local member list of each group in step with the server (wo:gm:list).
 */
public interface GroupMemberSyncListener {

    /** The stored member version of the group (its jid), "0" for none. */
    String getMemberMetadata(String gid);

    /** The members changed since, the members gone, and the new version. */
    void onMembersChanged(String gid, String lastModified, List<GroupMemberItem> memberItems,
                          List<GroupMemberItem> removeItems, String metadata);
}
