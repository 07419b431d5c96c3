package com.lorvofen.juweimi.filter;

import com.lorvofen.juweimi.packet.Packet;

/**
 * Lets through the packets of one class and its subclasses.
 */
public class PacketTypeFilter {

    private final Class<? extends Packet> packetType;

    public PacketTypeFilter(Class<? extends Packet> packetType) {
        this.packetType = packetType;
    }

    public boolean accept(Packet packet) {
        // isInstance lets subclasses match as well, and a null packet never matches.
        return packetType.isInstance(packet);
    }
}
