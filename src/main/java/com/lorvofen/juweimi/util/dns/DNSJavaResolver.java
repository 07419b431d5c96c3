package com.lorvofen.juweimi.util.dns;

import org.xbill.DNS.Address;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Resolves hosts with dnsjava, which asks the name servers itself instead of the platform's
 * resolver (and its cache).
 */
public class DNSJavaResolver implements DNSResolver {

    /**
     * It holds no state, so one shared instance serves every caller.
     */
    private static final DNSJavaResolver instance = new DNSJavaResolver();

    public static DNSJavaResolver getInstance() {
        return instance;
    }

    @Override
    public InetAddress lookup(String host) throws UnknownHostException {
        // An unresolvable name throws UnknownHostException, and DNSUtil answers that by asking the
        // platform.
        return Address.getByName(host);
    }
}
