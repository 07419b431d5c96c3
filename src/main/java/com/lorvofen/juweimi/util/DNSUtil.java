package com.lorvofen.juweimi.util;

import com.lorvofen.juweimi.util.dns.DNSResolver;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Resolves the server host through the resolver set at start, falling back to the platform.
 */
public class DNSUtil {

    /**
     * Null until set. Once set, every lookup tries it before the platform.
     */
    private static DNSResolver dnsResolver = null;

    public static void setDNSResolver(DNSResolver resolver) {
        dnsResolver = resolver;
    }

    public static InetAddress resolve(String host) throws UnknownHostException {
        if (dnsResolver != null) {
            try {
                return dnsResolver.lookup(host);
            } catch (UnknownHostException e) {
                // fall back to the platform below
            }
        }
        // Reached with no resolver set, or when the resolver could not find the host. Runtime
        // exceptions from the resolver are not caught.
        return InetAddress.getByName(host);
    }
}
