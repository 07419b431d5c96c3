/*
 * A group message type for notices that adds no fields; its full constructor forwards every
 * argument to GroupMessage.
 */
package com.lorvofen.wemeet.im.core.entity.chat;

/*
 * 提示信息
 * 
 */
public class SystemMessage extends GroupMessage {

	public SystemMessage(){


	}

	public SystemMessage( int direction, long toUserID, long fromUserID,
	        long groupId, String message, int deliveryStatus, long timestamp,
			String packetID, String title, int type, int category,int mode) {
		super(direction, toUserID, fromUserID, groupId,message, deliveryStatus,
				timestamp, packetID, title,type,category,mode);
	}

}
