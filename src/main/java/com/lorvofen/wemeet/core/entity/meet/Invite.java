/*
 * Models one group invitation: an invite code with its creator, the target group, the inviting
 * member, status, direction, times, type, level and message. Most underscore-named setters do not
 * store their value here. They forward it into the held InviteCode's creator or the held Group,
 * which is why those nested objects start non-null. Replacing them with setGroup or setInviteCode
 * after the forwarding setters have run drops the values those setters wrote.
 */
package com.lorvofen.wemeet.core.entity.meet;

import com.lorvofen.wemeet.core.entity.AbstractEntity;

public class Invite extends AbstractEntity {

	// id
	protected int mId;
	// 认识码
	protected InviteCode mInviteCode = new InviteCode();
	// 群组
	protected Group mGroup = new Group();
	// 发邀请者
	protected Member mMember = new Member();
	// 加入状态
	protected int mStatus = -1;
	// 邀请id
	protected int mInviteId = 0;
	// 加入方式
	protected int mDirection = 0;
	// 加入时间
	protected long mAddtime;
	// 到期时间
	protected long mExpiretime;
	// 服务器时间
	protected long mSystemTime;
	// 类别
	protected int mType;
	// 级别
	protected int mLevel;
	// 消息
	protected String mMessage;
	// 宝贝
	protected Child mChild;

	@Override
	public boolean equals(Object o) {
		return ((Invite) o).getInviteCode() == mInviteCode;
	}

	public long getAddTime() {
		return mAddtime;
	}

	/**
	 * Category is stored on the group, not here; setCategory and setGroup_type both write it
	 * there.
	 */
	public int getCategory() {
		return mGroup.getCategory();
	}

	public long getExpireTime() {
		return mExpiretime;
	}

	public Group getGroup() {
		return mGroup;
	}

	public int getId() {
		return mId;
	}

	public InviteCode getInviteCode() {
		return mInviteCode;
	}

	public int getInviteDirection() {
		return mDirection;
	}

	public int getInviteId() {
		return mInviteId;
	}

	public String getInviteMessage() {
		return mMessage;
	}

	public int getLevel() {
		return mLevel;
	}

	public Member getMember() {
		return mMember;
	}

	public int getStatus() {
		return mStatus;
	}

	public long getSystemTime() {
		return mSystemTime;
	}

	public int getType() {
		return mType;
	}

	public void setAddTime(long time) {
		mAddtime = time;
	}

	public void setCategory(int category) {
		mGroup.setCategory(category);
	}

	/**
	 * The four creator setters write into the creator Member held by the current InviteCode, whose
	 * constructor gives it the creator role.
	 */
	public void setCreator_avatar(String creator_avatar) {
		mInviteCode.getCreator().setAvatar(creator_avatar);
	}

	public void setCreator_nick(String creator_nick) {
		mInviteCode.getCreator().setNickname(creator_nick);
	}

	public void setCreator_uid(int creator_uid) {
		mInviteCode.getCreator().setUid(creator_uid);
	}

	public void setCreator_user(String creator_user) {
		mInviteCode.getCreator().setUsername(creator_user);
	}

	/**
	 * Member count and capacity also live on the group; setCur_mem and setMax_mem only route
	 * values into it.
	 */
	public void setCur_mem(int count) {
		mGroup.setMemberNum(count);
	}

	public void setExpireTime(long expiretime) {
		mExpiretime = expiretime;
	}

	public void setGroup(Group group) {
		mGroup = group;
	}

	public void setGroup_avatar(String group_avatar) {
		mGroup.setAvatar(group_avatar);
	}

	public void setGroup_id(int group_id) {
		mGroup.setGid(group_id);
	}

	public void setGroup_name(String group_name) {
		mGroup.setName(group_name);
	}

	/**
	 * Writes the group's category; the group's type is set by setInvite_type.
	 */
	public void setGroup_type(int group_type) {
		mGroup.setCategory(group_type);
	}

	public void setId(int id) {
		mId = id;
	}

	public void setInviteCode(InviteCode inviteCode) {
		mInviteCode = inviteCode;
	}

	public void setInviteCodeStr(String invite) {
		mInviteCode.setInvite_code(invite);
	}

	public void setInviteDirection(int direction) {
		mDirection = direction;
	}

	public void setInviteId(int inviteId) {
		mInviteId = inviteId;
	}

	public void setInviteMessage(String message) {
		mMessage = message;
	}

	/**
	 * Sets both this invite's type and the group's type. For example, 2 makes getType() and
	 * getGroup().getType() both return 2, whereas setType changes only the invite's.
	 */
	public void setInvite_type(int invite_type) {
		mType = invite_type;
		mGroup.setType(invite_type);
	}

	public void setLevel(int level) {
		mLevel = level;
	}

	public void setMax_mem(int max_mem) {
		mGroup.setCapacityNum(max_mem);
	}

	public void setMember(Member member) {
		mMember = member;
	}

	public void setStatus(int status) {
		mStatus = status;
	}

	public void setSystemTime(long systemTime) {
		mSystemTime = systemTime;
	}

	public void setType(int type) {
		mType = type;
	}

	@Override
	public String toString() {
		// The invite code part uses InviteCode.toString.
		return "{_id:" + mId + ", inviteCode:" + mInviteCode + ", status:" + mStatus + "}";
	}

}
