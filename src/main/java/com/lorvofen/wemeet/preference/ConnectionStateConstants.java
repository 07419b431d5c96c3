package com.lorvofen.wemeet.preference;

/**
 * States of the message connection. The service hands them to its clients as ordinals, so the
 * order here is part of that contract.
 */
public enum ConnectionStateConstants {
	/**
	 * Add new states only at the end; reordering changes the ordinals clients already read.
	 */
	OFFLINE,
	CONNECTING,
	ONLINE,
	DISCONNECTING,
	DISCONNECTED,
	RECONNECT_NETWORK,
	RECONNECT_DELAYED
}
