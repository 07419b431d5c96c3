/*
 * A one-to-one message with no fields beyond the shared ones. Its full constructor builds both
 * sender and recipient from numeric ids through AbstractMessage's init.
 */
package com.lorvofen.wemeet.im.core.entity.chat;

public class UserMessage extends AbstractMessage {
	

	public UserMessage(){
		
	}
	
	public UserMessage(int direction, long toUserID, long fromUserID,
			String message, int deliveryStatus, long timestamp,
			String packetID, String title, int type, int category, int mode) {
		super(direction, toUserID, fromUserID, message, deliveryStatus,
				timestamp, packetID, title, type, category, mode);
	}
	/**
	 * Prints the same field list as the base toString under its own label, so log lines show which
	 * type produced them.
	 */
	@Override
	public String toString() {
		return "UserMessage [_ID=" + _ID + ", mFromUser=" + mFromUser
				+ ", mToUser=" + mToUser + ", mDirection=" + mDirection
				+ ", mMessage=" + mMessage + ", mDeliveryStatus="
				+ mDeliveryStatus + ", mTimestamp=" + mTimestamp
				+ ", mSendTime=" + mSendTime + ", mPacketID=" + mPacketID
				+ ", mUnreadMsgCount=" + mUnreadMsgCount + ", mTitle=" + mTitle
				+ ", mType=" + mType + ", mThreadID=" + mThreadID + ", mEvent="
				+ mEvent + ", mEventId=" + mEventId + ", mMode=" + mMode
				+ ", mCategory=" + mCategory + "]";
	}
}
