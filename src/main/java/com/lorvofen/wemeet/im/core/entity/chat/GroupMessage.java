/*
 * Adds a group id and an at-me flag to the shared message fields. Constructors taking a numeric
 * sender id go through AbstractMessage's init that builds both users. Those taking a Member use
 * the recipient-only constructor and then store the Member itself as the sender. SystemMessage and
 * SystemGroupMessage construct through the numeric-id path.
 */
package com.lorvofen.wemeet.im.core.entity.chat;

import com.lorvofen.wemeet.im.core.entity.meet.Member;

/***
 * 
 * *公聊消息
 * 
 *
 */
public class GroupMessage extends AbstractMessage {
	protected long mGid;
	/**
	 * Stays false unless the last constructor passes true, since nothing else here sets it.
	 */
	protected boolean mAtUser = false;

	
	
	public GroupMessage(){
	    super();
	}
	

	/**
	 * Passes no mode, so the mode stays at its text default.
	 */
	public GroupMessage(int direction, long toUserID, long fromUserID,
			long groupId, String message, int deliveryStatus, long timestamp,
			String packetID, String title, int type, int category) {
		super(direction, toUserID, fromUserID, message, deliveryStatus, timestamp, packetID, title, type, category);
		mGid = groupId;
	}

	public GroupMessage(int direction, long toUserID, long fromUserID,
			long groupId, String message, int deliveryStatus, long timestamp,
			String packetID, String title, int type, int category, int mode) {
		super(direction, toUserID, fromUserID, message, deliveryStatus,
				timestamp, packetID, title,type, category,mode);
		mGid = groupId;
	}

	/**
	 * The Member is stored after super returns because the recipient-only constructor leaves the
	 * sender null.
	 */
	public GroupMessage(int direction, long toUserID, Member fromUser,
			long groupId, String message, int deliveryStatus, long timestamp,
			String packetID, String title, int type, int category, int mode) {
		super(direction, toUserID, message, deliveryStatus,
				timestamp, packetID, title,type, category,mode);
		mGid = groupId;
		mFromUser = fromUser;

	}

    /**
     * groupId is a Long unboxed into mGid, so passing null throws NullPointerException.
     */
    public GroupMessage(int direction, long toUserID, Member fromUser, boolean isAtMe,
            Long groupId, String message, int deliveryStatus, long timestamp,
            String packetID, String title, int type, int category, int mode) {
        super(direction, toUserID, message, deliveryStatus, timestamp,
                packetID, title, type, category, mode);
        mGid = groupId;
        mFromUser = fromUser;
        mAtUser = isAtMe;
    }


	public boolean isAtMe() {
		return mAtUser;
	}

	public long getGid() {
		return mGid;
	}

	public void setGid(long gid) {
		mGid = gid;
	}




	/**
	 * Prints only group id, sender, body, type and mode rather than the base class's full field
	 * list.
	 */
	@Override
	public String toString() {
	    return "{gid:" + mGid +
	            ", fromUser:" + mFromUser +
	            ", message:" + mMessage +
	            ", type:" + mType +
	            ", mode:" + mMode +
	            "}";
	}
}
