/*
 * Message between users that adds nothing to the base class. Its eleven-argument constructor
 * forwards to the base form that sets thread id, type, category and mode after init.
 */
package com.lorvofen.wemeet.core.entity.chat;

public class UserMessage extends AbstractMessage {

	public UserMessage() {

	}

	public UserMessage(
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
