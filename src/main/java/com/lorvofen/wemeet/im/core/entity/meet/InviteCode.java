/*
 * Holds one invite code string with its status, type, group id, times and a creator Member, which
 * the constructor creates with the creator role. Equality compares the code strings only, and two
 * null codes count as equal.
 */
package com.lorvofen.wemeet.im.core.entity.meet;

import com.lorvofen.wemeet.core.entity.AbstractEntity;

public class InviteCode extends AbstractEntity {
	
	public static final int ERROR_UPDATE_CODE = -9999;
	
	protected String mInviteCode;
	protected long mAddtime;
	protected Member mCreator;
	protected int mStatus;
	protected int mType;
	protected long mSystemTime;
	protected long mExpiretime;
	protected int mGroupId;
	
	
	public InviteCode(){
		mCreator = new Member();
		mCreator.setRole(Member.Role.MEMBER_ROLE_CREATOR);
	}
	
	public void setCreatorUid(long creatorUid){
		this.mCreator.setUid(creatorUid);
	}
	
	public void setCreatorNickname(String nickname){
		this.mCreator.setNickname(nickname);
	}
	
	public void setCreatorAvatar(String avatar){
		this.mCreator.setAvatar(avatar);
	}
	
	public Member getCreator(){
		return this.mCreator;
	}
	
	public int getType(){
		return this.mType;
	}
	
	/**
	 * setLevel and setType both write mType.
	 */
	public void setLevel(int level){
		this.mType = level;
	}
	
	public long getAddTime(){
		return this.mAddtime;
	}
	
	public long getSysTime(){
		return this.mSystemTime;
	}
	
	public int getStatus(){
		return this.mStatus;
	}
	
	public int getGroupId(){
		return this.mGroupId;
	}
	
	public void setGroupId(int gid){
		this.mGroupId = gid;
	}
	
	public void setStatus(int status){
		this.mStatus = status;
	}
	
	public void setType(int type){
		this.mType = type;
	}
	
	public void setInvite_code(String inviteCode){
		this.mInviteCode = inviteCode;
	}
	
	public String getInviteCode(){
		return this.mInviteCode;
	}
	
	public long getExpireTime(){
		return this.mExpiretime;
	}
	
	/**
	 * Always multiplies by 1000, so 3600 becomes 3600000, unlike Invite.setAddTime, which skips
	 * the scaling for values longer than 10 digits.
	 */
	public void setExpire(long expire){
		this.mExpiretime = expire*1000;
	}
	
	public boolean equals(Object obj){
		InviteCode code = (InviteCode)obj;
		String other = code.getInviteCode();
		// Only the argument's code is checked for null up front. When it is non-null, equals is
		// called on it, so a null own code simply compares unequal.
		return other == null ? this.mInviteCode == null : other.equals(this.mInviteCode);
	}
	
	@Override
	public String toString() {
		return "{invitecode:" + mInviteCode + ", status:" + mStatus + ", expire:" + mExpiretime + "}";
	}
}
