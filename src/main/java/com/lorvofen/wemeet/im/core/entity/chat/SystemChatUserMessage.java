/*
 * Gives system notices sent to one user the same fields and full constructor as UserMessage,
 * adding nothing of its own.
 */
package com.lorvofen.wemeet.im.core.entity.chat;

/**
 * 
 * 系统消息
 * 
 *
 */
public class SystemChatUserMessage extends UserMessage {



	public SystemChatUserMessage(){

	}




	/**
	 * Forwards every argument unchanged to UserMessage.
	 */
	public SystemChatUserMessage(int direction, long toUserID, long fromUserID,
			String message, int deliveryStatus, long timestamp,
			String packetID, String title, int type, int category, int mode) {
		super(direction, toUserID, fromUserID, message, deliveryStatus,
				timestamp, packetID, title,type, category,mode);

	}

}
