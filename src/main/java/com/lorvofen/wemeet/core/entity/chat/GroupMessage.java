/*
 * Extends the base message with a group id and a flag that marks whether the current user is
 * addressed. Constructors taking an int sender delegate to base constructors that build a User
 * from that id. Constructors taking a Member use the sender-less base constructor and then store
 * that Member itself as mFromUser, so getFromUser returns the same object.
 */
package com.lorvofen.wemeet.core.entity.chat;

import com.lorvofen.wemeet.core.entity.meet.Member;

public class GroupMessage extends AbstractMessage {

	protected int mGid;
	protected boolean mAtUser = false;

	public GroupMessage() {

	}

	public GroupMessage(int direction, int toId, int fromId, int groupId, String message, int deliveryStatus, long timestamp, String packetId,
			String threadId, int type, int category) {
		super(direction, toId, fromId, message, deliveryStatus, timestamp, packetId, threadId, type, category);
		mGid = groupId;

	}
	public GroupMessage(int direction, int toId, int fromId,int groupId, String message, int deliveryStatus, long timestamp, String packetId,
			String threadId, int type, int category, int mode) {
		super(direction, toId, fromId, message, deliveryStatus, timestamp, packetId, threadId, type, category, mode);
		mGid = groupId;

	}
	public GroupMessage(int direction, int toId, Member fromUser, int groupId,String message, int deliveryStatus, long timestamp, String packetId,
			String threadId, int type, int category, int mode) {
		super(direction, toId, message, deliveryStatus, timestamp, packetId, threadId, type, category, mode);
		mGid = groupId;
		mFromUser = fromUser;

	}

	/**
	 * atUser is stored in mAtUser and read back by isAtMe. Every other constructor leaves the flag
	 * false.
	 */
	public GroupMessage(int direction, int toId, Member fromUser, boolean atUser, int groupId,String message, int deliveryStatus, long timestamp, String packetId,
			String threadId, int type, int category, int mode) {
		super(direction, toId, message, deliveryStatus, timestamp, packetId, threadId, type, category, mode);
		mGid = groupId;
		mFromUser = fromUser;
		mAtUser = atUser;

	}
	public int getGid() {
		return mGid;
	}
	public boolean isAtMe(){
		return mAtUser;
	}
	public void setGid(int gid) {
		mGid = gid;
	}

	/**
	 * Builds a brace-wrapped summary of gid, sender, body, type and mode. The sender is rendered
	 * by its own toString, so a missing sender prints as null.
	 */
	@Override
	public String toString() {
		return 	"{" +
				"gid:" 			+ mGid + ", " +
				"fromUser:" 	+ mFromUser + ", " +
				"message:" 		+ mMessage + ", " +
				"type:" 		+ mType + ", " +
				"mode:" 		+ mMode + "}";
	}
	
	
	
}
