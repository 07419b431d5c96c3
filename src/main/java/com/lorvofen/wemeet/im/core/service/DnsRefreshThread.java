package com.lorvofen.wemeet.im.core.service;

import com.lorvofen.wemeet.im.util.Logger;

import org.xbill.DNS.q;
import org.xbill.DNS.z;

/**
 * Refreshes the DNS library's state; failures are only logged.
 */
public class DnsRefreshThread extends Thread {
	@Override
	public void run() {
		try {
			z.f();
			q.a();
		} catch (Exception e) {
			Logger.logInfoTag("WeMeet.DNSRefresh", "DNS init failed: " + e.getMessage());
		}
	}
}
