/*
 * Holds a host and port pair, which start as null and 0 until their setters are called.
 */
package com.lorvofen.wemeet.im.core.entity.net;

import com.lorvofen.wemeet.core.entity.AbstractEntity;

public class Server extends AbstractEntity {
	
	private int mPort;
	
	private String mHost;
	
	public int getPort() {
		return mPort;
	}
	
	public String getHost() {
		return mHost;
	}
	
	public void setPort(int port) {
		mPort = port;
	}
	
	public void setHost(String host) {
		mHost = host;
	}

}
