package com.lorvofen.juweimi;

import com.lorvofen.juweimi.packet.RosterPacket;

/**
 * Keeps the local friend list in step with the server: gives the stored version sent with the
 * roster request and takes the items changed since.
 */
public interface RosterSyncListener {

    /** The stored friend list version of the user, "0" for none. */
    String getFriendMetadata(String uid);

    /**
     * The contact list counterpart of getFriendMetadata.
     */
    String getContactMetadata(String uid);

    void checkFriendRelation(String uid, String organizeIdsStr);

    /** The items changed since the version sent; metadataType 1 = friend list. */
    void onRosterChanged(String uid, RosterPacket.Item[] rosterItems, String metadata, int metadataType);
}
