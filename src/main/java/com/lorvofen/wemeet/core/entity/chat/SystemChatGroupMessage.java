/*
 * Group message that adds an invite id and invite code and keeps a group id in its own field.
 */
package com.lorvofen.wemeet.core.entity.chat;

public class SystemChatGroupMessage extends GroupMessage {

	protected long mInviteId;
	protected String mInviteCode;
	protected int mGroupId;

	/**
	 * Reads mGroupId instead of GroupMessage's mGid. getGid and setGid here therefore never read
	 * or change mGid, including a group id set by a GroupMessage constructor.
	 */
	public int getGid() {
		return mGroupId;
	}

	public String getInviteCode() {
		return mInviteCode;
	}

	public long getInviteId() {
		return mInviteId;
	}

	public void setGid(int gid) {
		mGroupId = gid;
	}

	public void setInviteCode(String inviteCode) {
		mInviteCode = inviteCode;
	}

	public void setInviteId(long inviteId) {
		mInviteId = inviteId;
	}

	@Override
	public String toString() {
		return "{" + "invite_id:" + mInviteId + ", " + "invite_code:" + mInviteCode + ", " + "group_id:" + mGroupId + ", " + "category:" + mCategory + "}";
	}

}
