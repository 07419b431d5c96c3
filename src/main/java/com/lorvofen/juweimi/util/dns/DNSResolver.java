package com.lorvofen.juweimi.util.dns;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Turns the configured server host into an address.
 */
public interface DNSResolver {

    /**
     * Throws UnknownHostException when the host has no address; DNSUtil then falls back to the
     * platform.
     */
    InetAddress lookup(String host) throws UnknownHostException;
}
