package com.lorvofen.juweimi;

import com.lorvofen.juweimi.packet.Packet;

/**
 * Where packets are written to; the parser answers unsupported requests through it.
 */
public interface PacketSink {

    /**
     * Connection's implementation throws IllegalStateException when not connected and turns write
     * failures into a closed connection.
     */
    void sendPacket(Packet packet);
}
