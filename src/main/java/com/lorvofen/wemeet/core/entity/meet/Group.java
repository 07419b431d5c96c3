/*
 * Models a chat group: id, name and derived index letter, type, status, member count and capacity,
 * avatar key, creation time, category, a member list and an optional child list. Static helpers
 * convert between a numeric group id and its room JID on the rooms.chat.example domain; the full
 * form adds an /android resource. Members are added by wrapping a User in a Member with a fixed
 * role. Several differently named setters write the same field, so input using either key fills
 * one value.
 */
package com.lorvofen.wemeet.core.entity.meet;

import com.lorvofen.wemeet.core.entity.AbstractEntity;
import com.lorvofen.wemeet.core.entity.account.User;
import com.lorvofen.wemeet.preference.WeMeetApplication;
import com.lorvofen.wemeet.im.util.PinyinUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 关于群组信息的相关Entity
 */
public class Group extends AbstractEntity implements Serializable {

	private static final long serialVersionUID = -5560652077754780673L;

	public static String getFormatBareJID(int gid) {
		return getFormatJID(gid, true);
	}

	public static int getFormatGID(String gjid) {
		if (gjid != null) {
			return Integer.valueOf(gjid.split("@")[0]);
		}
		return 0;
	}

	public static String getFormatJID(int gid, boolean getBareJID) {
		String jid = gid + "@";
		jid += "rooms.chat.example";
		if (!getBareJID)
			jid += "/android";
		return jid;
	}

	/**
	 * The application argument is not read; this always returns the full JID with the /android
	 * resource.
	 */
	public static String getFormatJID(WeMeetApplication mApplication, int gid) {
		return getFormatJID(gid, false);
	}

	// 群组id
	protected int mGroupId = -1;
	// 群名
	protected String mName;
	// 群名字母缩写
	protected String mLetter = null;
	// 类型
	protected int mType = 1;
	// 状态
	protected int mStatus = -1;
	// 现在群成员数
	protected int mMemberNum = 0;
	// 群成员上限
	protected int mCapacityNum = -1;
	// 群头像
	protected String mAvatar;
	// 群创建时间
	protected long mAddTime = 0;
	// 群类别
	protected int mCategory = 1;

	// 群成员
	protected List mMembers = new ArrayList<Member>();
	// 孩子列表
	protected List mChilds = null;

	public Group() {
	}

	public Group(int gid, String name, int type) {
		mGroupId = gid;
		mName = name;
		mType = type;
	}

	/**
	 * The three add methods differ only in the role given to the new Member. Each appends to the
	 * live mMembers list without checking whether that user is already present.
	 */
	public void addAdministrator(User user) {
		Member member = new Member(user);
		member.setRole(Member.Role.MEMBER_ROLE_ADMIN);
		mMembers.add(member);
	}

	public void addCreator(User user) {
		Member member = new Member(user);
		member.setRole(Member.Role.MEMBER_ROLE_CREATOR);
		mMembers.add(member);
	}

	public void addMember(User user) {
		Member member = new Member(user);
		member.setRole(Member.Role.MEMBER_ROLE_NONE);
		mMembers.add(member);
	}

	public long getAddTime() {
		return mAddTime;
	}

	public String getAvatar() {
		return mAvatar;
	}

	public String getAvatarFileName() {
		return "g" + mGroupId;
	}

	/**
	 * Same URL scheme as the child avatar. A null, empty or "0" key gives "", otherwise fkey is
	 * the key with a "T" prefix; getOriginAvatarUrl omits the prefix.
	 */
	public String getAvatarUrl(WeMeetApplication application) {
		String avatarUrl = "";
		if (mAvatar != null && !mAvatar.equals("") && !mAvatar.equals("0")) {
			StringBuilder builder = new StringBuilder();
			builder.append("http://static.avatars.example").append("/v1/get_avatar");
			builder.append("?fkey=").append("T").append(mAvatar);
			builder.append("&app_uuid=").append(application.getUuid());
			avatarUrl = builder.toString();
		}
		return avatarUrl;
	}

	public int getCapacityNum() {
		return mCapacityNum;
	}

	public int getCategory() {
		return mCategory;
	}

	/**
	 * Null until setChilds is called.
	 */
	public List getChilds() {
		return mChilds;
	}

	public int getGid() {
		return mGroupId;
	}

	public String getGroupJID() {
		String jid = mGroupId + "@";
		jid += "rooms.chat.example";
		jid += "/android";
		return jid;
	}

	public String getLetter() {
		return mLetter;
	}

	public int getMemberNum() {
		return mMemberNum;
	}

	/**
	 * Returns the stored list itself, so callers that add to it change this group.
	 */
	public List getMembers() {
		return mMembers;
	}

	public String getName() {
		return mName;
	}

	public String getOriginAvatarUrl(WeMeetApplication application) {
		String groupAvatarUrl = "";
		if (mAvatar != null && !mAvatar.equals("") && !mAvatar.equals("0")) {
			StringBuilder builder = new StringBuilder();
			builder.append("http://static.avatars.example").append("/v1/get_avatar");
			builder.append("?fkey=").append(mAvatar);
			builder.append("&app_uuid=").append(application.getUuid());
			groupAvatarUrl = builder.toString();
		}
		return groupAvatarUrl;
	}

	public int getStatus() {
		return mStatus;
	}

	public int getType() {
		return mType;
	}

	public void setAddTime(long addTime) {
		mAddTime = addTime;
	}

	public void setAvatar(String avatar) {
		mAvatar = avatar;
	}

	public void setAvatar_version(String avatar_version) {
		mAvatar = avatar_version;
	}

	public void setCapacityNum(int capacityNum) {
		mCapacityNum = capacityNum;
	}

	public void setCategory(int category) {
		mCategory = category;
	}

	public void setChilds(List childs) {
		mChilds = childs;
	}

	/**
	 * setCount, setMax_mem and setCapacityNum all write mCapacityNum.
	 */
	public void setCount(int count) {
		mCapacityNum = count;
	}

	public void setGid(int gid) {
		mGroupId = gid;
	}

	public void setGroup_type(int family_type) {
	}

	/**
	 * Overrides the derived letter; a later setName recomputes it.
	 */
	public void setLetter(String letter) {
		mLetter = letter;
	}

	public void setMax_mem(int max_mem) {
		mCapacityNum = max_mem;
	}

	public void setMemberNum(int num) {
		mMemberNum = num;
	}

	public void setMembers(List members) {
		mMembers = members;
	}

	public void setName(String name) {
		mName = name;
		mLetter = PinyinUtils.firstLetter(mName);
	}

	/**
	 * Writes the same field as setGid.
	 */
	public void setOrg_id(int org_id) {
		mGroupId = org_id;
	}

	public void setStatus(int status) {
		mStatus = status;
	}

	/**
	 * Writes the same field as setAddTime.
	 */
	public void setTime(long time) {
		mAddTime = time;
	}

	public void setTimestamp(long timestamp) {
	}

	public void setType(int type) {
		mType = type;
	}

	@Override
	public String toString() {
		return "{" //
				+ "name:" + mName //
				+ ", gid:" + mGroupId //
				+ ", type:" + mType //
				+ ", status:" + mStatus //
				+ ", avatar:" + mAvatar //
				+ ", letter:" + mLetter //
				+ "}";
	}

}
