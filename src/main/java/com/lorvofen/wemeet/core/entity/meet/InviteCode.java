/*
 * Holds one invite code with its type, group id, status and times, plus a creator Member given the
 * creator role at construction. Two instances are equal when their code strings match.
 */
package com.lorvofen.wemeet.core.entity.meet;

import com.lorvofen.wemeet.core.entity.AbstractEntity;

public class InviteCode extends AbstractEntity {

	public final static int ERROR_UPDATE_CODE = -9999;

	// 类型
	protected int mType;
	// 认识码
	protected String mInviteCode;
	// 创建者
	protected Member mCreator = new Member();
	// 群id
	protected int mGroupId;
	// 状态
	protected int mStatus;
	// 到期时间
	protected long mExpiretime;
	// 服务器时间
	protected long mSystemTime;
	// 加入时间
	protected long mAddtime;

	/**
	 * Because the role is set here, the creator filled through Invite's forwarding setters also
	 * carries the creator role.
	 */
	public InviteCode() {
		mCreator.setRole(Member.Role.MEMBER_ROLE_CREATOR);
	}

	@Override
	public boolean equals(Object o) {
		// The argument must be an InviteCode. Two objects with null codes are equal, and a null
		// code never equals a non-null one.
		String other = ((InviteCode) o).getInviteCode();
		return mInviteCode == null ? other == null : mInviteCode.equals(other);
	}

	public long getAddTime() {
		return mAddtime;
	}

	public Member getCreator() {
		return mCreator;
	}

	public long getExpireTime() {
		return mExpiretime;
	}

	public int getGroupId() {
		return mGroupId;
	}

	public String getInviteCode() {
		return mInviteCode;
	}

	public int getStatus() {
		return mStatus;
	}

	public long getSysTime() {
		return mSystemTime;
	}

	public int getType() {
		return mType;
	}

	public void setCreatorAvatar(String avatar) {
		mCreator.setAvatar(avatar);
	}

	public void setCreatorNickname(String nickname) {
		mCreator.setNickname(nickname);
	}

	public void setCreatorUid(int userId) {
		mCreator.setUid(userId);
	}

	// 秒转为毫秒
	public void setExpire(long expire) {
		// For example, 1500 seconds becomes 1500000, which getExpireTime returns.
		mExpiretime = expire * 1000;
	}

	public void setGroupId(int group_id) {
		mGroupId = group_id;
	}

	public void setInvite_code(String invite_code) {
		mInviteCode = invite_code;
	}

	/**
	 * Level and type share mType, so setLevel and setType overwrite each other.
	 */
	public void setLevel(int level) {
		mType = level;
	}

	public void setStatus(int status) {
		mStatus = status;
	}

	public void setType(int type) {
		mType = type;
	}

	@Override
	public String toString() {
		return "{invitecode:" + mInviteCode + ", status:" + mStatus + ", expire:" + mExpiretime + "}";
	}

}
