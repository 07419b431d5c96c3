package com.lorvofen.juweimi;

import com.lorvofen.juweimi.packet.Presence;
import com.lorvofen.juweimi.packet.RosterPacket;

/**
 * Told of friend list packets (results and pushes) and of friends' presence changes.
 */
public interface RosterListener {

    void presenceChanged(Presence presence);

    /**
     * Called with both the server's roster results and its roster pushes.
     */
    void rosterChanged(RosterPacket rosterPacket);
}
