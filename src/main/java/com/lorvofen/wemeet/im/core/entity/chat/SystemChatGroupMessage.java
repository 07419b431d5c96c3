/*
 * Adds an invite code and invite id to a group message, and keeps its group id in a field of its
 * own.
 */
package com.lorvofen.wemeet.im.core.entity.chat;

/**
 * 
 * 系统消息
 * 
 *
 */
public class SystemChatGroupMessage extends GroupMessage {

	protected String mInviteCode;

	protected long mInviteId;

	protected long mGroupId;
	
	public SystemChatGroupMessage(){
		
	}

    public void setInviteCode(String inviteCode) {
        mInviteCode = inviteCode;
    }
    
    /**
     * Reads and writes mGroupId, so the inherited mGid is never touched here and keeps its default
     * of 0.
     */
    @Override
    public void setGid(long gid) {
        mGroupId = gid;
    } 
    
    @Override
    public long getGid() {
        return mGroupId;
    }    

    public String getInviteCode() {
        return mInviteCode;
    }

    public long getInviteId() {
        return mInviteId;
    }

    public void setInviteId(long inviteId) {
        mInviteId = inviteId;
    }
    
    @Override
    public String toString() {
        return "{invite_id:" + mInviteId + ", invite_code:" + mInviteCode + ", group_id:" + mGroupId + ", category:" + mCategory + "}";
    }
}
