/*
 * Reloads dnsjava's resolver configuration and default lookup on its own thread, logging any
 * failure instead of throwing it.
 */
package com.lorvofen.wemeet.im.core.service;

import com.lorvofen.wemeet.im.util.Logger;

import org.xbill.DNS.Lookup;
import org.xbill.DNS.ResolverConfig;

public class DnsRefreshThread extends Thread {
	@Override
	public void run() {
		try {
			ResolverConfig.refresh();
			Lookup.refreshDefault();
		} catch (Exception e) {
			Logger.logInfoTag("WeMeet.DNSRefresh", "DNS init failed: " + e.getMessage());
		}
	}
}
