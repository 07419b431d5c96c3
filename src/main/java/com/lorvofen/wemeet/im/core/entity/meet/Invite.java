/*
 * Models one group invitation, assembled through setters that spread incoming values across an
 * embedded Group, an InviteCode and that code's creator Member. Group fields such as name,
 * capacity, member count, id and avatar go to mGroup, and creator details go to
 * mInviteCode.getCreator(). Only the id, type, level, times, direction, status and message stay on
 * Invite itself. Because mGroup and mInviteCode are created eagerly, these setters can run in any
 * order. A later setGroup or setInviteCode replaces the object and drops what was written.
 */
package com.lorvofen.wemeet.im.core.entity.meet;

import com.lorvofen.wemeet.core.entity.AbstractEntity;

public class Invite extends AbstractEntity {
	
	/**
	 * mId and mInviteId are separate ids, each with its own accessors.
	 */
	protected int mId;
	protected Member mMember = new Member();
	protected int mType;
	protected int mLevel;
	protected Child mChild;
	protected InviteCode mInviteCode = new InviteCode();
	protected Group mGroup = new Group();
	protected long mSystemTime;
	protected long mExpiretime;
	protected int mDirection = 0;
	protected long mAddtime;
	protected int mInviteId = 0;
	protected int mStatus = -1;
	protected String mMessage;
	
	
	public Invite(){
		
	}
	
	public int getId(){
		return this.mId;
	}
	public void setId(int id){
		this.mId = id;
	}
	public void setMember(Member m){
		this.mMember = m;
	}
	
	public void setInviteCode(InviteCode code){
		this.mInviteCode = code;
	}
	public void setLevel(int level){
		this.mLevel = level;
	}
	
	public int getLevel(){
		return this.mLevel;
	}
	
	/**
	 * Writes the type both here and on the group; setType writes only the field here.
	 */
	public void setInvite_type(int type){
		this.mType = type;
		mGroup.setType(type);
	}
	
	/**
	 * Despite the name, this method and setCategory both set the group's category, not its type.
	 */
	public void setGroup_type(int type){
		mGroup.setCategory(type);
	}
	
	public int getType(){
		return this.mType;
	}
	
	public void setType(int type){
		this.mType = type;
	}
	
	public void setCategory(int type){
		mGroup.setCategory(type);
	}
	public int getCategory(){
		return mGroup.getCategory();
	}
	
	public void setGroup_name(String name){
		mGroup.setName(name);
	}
	
	public void setMax_mem(int max){
		mGroup.setCapacityNum(max);
	}
	public void setCur_mem(int mem){
		mGroup.setMemberNum(mem);
	}
	public void setGroup_id(int gid){
		mGroup.setGid(gid);
	}
	
	public void setCreator_uid(long creatorUid){
		mInviteCode.getCreator().setUid(creatorUid);
	}
	
	public void setCreator_nick(String creatorNick){
		mInviteCode.getCreator().setNickname(creatorNick);
	}
	
	public void setCreator_user(String creatorUserName){
		mInviteCode.getCreator().setUsername(creatorUserName);
	}
	
	public void setCreator_avatar(String avatar){
		mInviteCode.getCreator().setAvatar(avatar);
	}
	
	public void setGroup_avatar(String avatar){
		mGroup.setAvatar(avatar);
	}
	
	public void setInviteCodeStr(String inviteCode){
		mInviteCode.setInvite_code(inviteCode);
	}
	
	public InviteCode getInviteCode(){
		return this.mInviteCode;
	}
	public Member getMember(){
		return this.mMember;
	}
	public void setGroup(Group group){
		this.mGroup = group;
	}
	public Group getGroup(){
		return this.mGroup;
	}
	
	public long getSystemTime(){
		return this.mSystemTime;
	}
	
	public void setSystemTime(long systemTime){
		this.mSystemTime = systemTime;
	}
	
	public long getExpireTime(){
		return this.mExpiretime;
	}
	
	public void setExpireTime(long expireTime){
		this.mExpiretime = expireTime;
	}
	
	public long getAddTime(){
		return this.mAddtime;
	}
	
	// values of up to 10 digits are taken as seconds and stored as milliseconds
	public void setAddTime(long addTime){
		String s = String.valueOf(addTime);
		// For example, 1234567890 (10 digits) becomes 1234567890000, while a 13-digit value is
		// kept as is. For a negative value the minus sign counts toward the length.
		this.mAddtime = s.length() > 10? addTime : addTime*1000;
	}
	
	/**
	 * Applies the same seconds-to-milliseconds rule as setAddTime and writes the same field.
	 */
	public void setGroup_ctime(long addTime){
		String s = String.valueOf(addTime);
		this.mAddtime = s.length() > 10? addTime : addTime*1000;
	}
	
	public void setInviteDirection(int direction){
		this.mDirection = direction;
	}
	public int getInviteDirection(){
		return this.mDirection;
	}
	
	public void setStatus(int status){
		this.mStatus = status;
	}
	public void setInviteId(int inviteId){
		this.mInviteId = inviteId;
	}
	public int getInviteId(){
		return this.mInviteId;
	}
	public int getStatus(){
		return this.mStatus;
	}
	public void setInviteMessage(String message){
		this.mMessage = message;
	}
	
	public String getInviteMessage(){
		return this.mMessage;
	}
	
	/**
	 * Two invites are equal when they hold the very same InviteCode object; this is reference
	 * identity, not InviteCode.equals.
	 */
	public boolean equals(Object obj){
		Invite invite = (Invite)obj;
		return invite.getInviteCode() == this.mInviteCode;
	}
	
	@Override
	public String toString() {
		return "{_id:" + mId + ", inviteCode:" + mInviteCode + ", status:" + mStatus + "}";
	}
}
