/*
 * User message subtype that adds no state. Its full constructor passes every argument unchanged to
 * UserMessage, which passes them on to the base message.
 */
package com.lorvofen.wemeet.core.entity.chat;

public class SystemChatUserMessage extends UserMessage {

	public SystemChatUserMessage() {

	}

	public SystemChatUserMessage(
			int direction,
			int toId, 
			int fromId,
			String message, 
			int deliveryStatus, 
			long timestamp,
			String packetId,
			String threadId, 
			int type, 
			int category, 
			int mode) {
		super(
				direction, 
				toId,
				fromId,
				message,
				deliveryStatus,
				timestamp,
				packetId,
				threadId, 
				type, 
				category, 
				mode);
	}
}
