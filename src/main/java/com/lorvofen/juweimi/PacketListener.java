package com.lorvofen.juweimi;

import com.lorvofen.juweimi.packet.Packet;

/**
 * Receives the packets of a connection that pass the filter it was added with. Called on the
 * connection's listener thread, one packet at a time, in the order they arrived.
 */
public interface PacketListener {

    /**
     * A slow implementation delays every later packet for all listeners of the connection.
     */
    void processPacket(Packet packet);
}
