/*
 * Group message subtype with no extra state. Its constructor forwards all twelve arguments to
 * GroupMessage's int-sender form with mode.
 */
package com.lorvofen.wemeet.core.entity.chat;

public class SystemMessage extends GroupMessage {

	

	public SystemMessage() {

	}

	public SystemMessage(int direction, int toId, int fromId, int gid, String message, int deliveryStatus, long timestamp, String packetId,
			String threadId, int type, int category, int mode) {
		super(direction, toId, fromId, gid, message, deliveryStatus, timestamp, packetId, threadId, type, category, mode);

	}
}
