package com.lorvofen.juweimi;

/**
 * Settings shared by all connections.
 */
public final class JvmConfiguration {

    /**
     * In milliseconds: 5000 is five seconds.
     */
    private static int packetReplyTimeout = 5000;

    private JvmConfiguration() {
    }

    /** How long (ms) login and requests wait for the server's answer. */
    public static int getPacketReplyTimeout() {
        return packetReplyTimeout;
    }

    /**
     * Must be positive. It also bounds the socket connect, and applies to waits started
     * afterwards.
     */
    public static void setPacketReplyTimeout(int timeout) {
        if (timeout <= 0) {
            throw new IllegalArgumentException();
        }
        packetReplyTimeout = timeout;
    }
}
