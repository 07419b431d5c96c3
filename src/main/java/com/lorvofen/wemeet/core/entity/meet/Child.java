/*
 * Holds one child's profile: id, name with a derived index letter, birthday, sex, status, join
 * time, an avatar key and the group it belongs to. Several differently named setters write the
 * same field, so whichever runs last wins. setFamily_id writes into the held Group rather than
 * into this object.
 */
package com.lorvofen.wemeet.core.entity.meet;

import com.lorvofen.wemeet.core.entity.AbstractEntity;
import com.lorvofen.wemeet.preference.WeMeetApplication;
import com.lorvofen.wemeet.im.util.PinyinUtils;

public class Child extends AbstractEntity {

	// id
	protected long _id;
	// 孩子id
	protected int mChildId = 0;
	// 名字
	protected String mName;
	// 字母首字缩写
	protected String mLetter;
	// 生日
	protected long mBirthday = 0;
	// 性别
	protected int mSex = 0;
	// 群组
	protected Group mGroup = new Group();
	// 头像
	private String mAvatar;
	// 状态
	private int mStatus = 1;
	// 加入时间
	protected long mAddtime;

	public long getAddTime() {
		return mAddtime;
	}

	public String getAvatar() {
		return mAvatar;
	}

	/**
	 * Child avatars use a "c" prefix before the child id, e.g. child 7 gives "c7", which keeps
	 * them apart from group avatars that use "g".
	 */
	public String getAvatarFileName() {
		return "c" + mChildId;
	}

	/**
	 * Returns "" when the avatar key is null, empty or "0". Otherwise the key gets a "T" prefix,
	 * so key "42" yields ...?fkey=T42&app_uuid= followed by the application's uuid.
	 * getOriginalAvatarUrl builds the same URL without the prefix.
	 */
	public String getAvatarUrl(WeMeetApplication application) {
		String avatar_url = "";
		if (mAvatar != null && !mAvatar.equals("") && !mAvatar.equals("0")) {
			StringBuilder builder = new StringBuilder();
			builder.append("http://static.avatars.example").append("/v1/get_avatar");
			builder.append("?fkey=").append("T").append(mAvatar);
			builder.append("&app_uuid=").append(application.getUuid());
			avatar_url = builder.toString();
		}
		return avatar_url;
	}

	public long getBirhday() {
		return mBirthday;
	}

	public int getChildId() {
		return mChildId;
	}

	public String getChildLetter() {
		return mLetter;
	}

	public Group getGroup() {
		return mGroup;
	}

	public String getName() {
		return mName;
	}

	public String getOriginalAvatarUrl(WeMeetApplication application) {
		String avatar_url = "";
		if (mAvatar != null && !mAvatar.equals("") && !mAvatar.equals("0")) {
			StringBuilder builder = new StringBuilder();
			builder.append("http://static.avatars.example").append("/v1/get_avatar");
			builder.append("?fkey=").append(mAvatar);
			builder.append("&app_uuid=").append(application.getUuid());
			avatar_url = builder.toString();
		}
		return avatar_url;
	}

	public int getSex() {
		return mSex;
	}

	public int getStatus() {
		return mStatus;
	}

	public void setAvatar(String avatar) {
		mAvatar = avatar;
	}

	public void setAvatar_version(String avatar_version) {
		mAvatar = avatar_version;
	}

	public void setBirth(long birth) {
		mBirthday = birth;
	}

	public void setBirthday(long birthday) {
		mBirthday = birthday;
	}

	public void setChild_id(int child_id) {
		mChildId = child_id;
	}

	/**
	 * Writes the id into the current mGroup, so a later setGroup call replaces that group and
	 * drops this value.
	 */
	public void setFamily_id(int gid) {
		mGroup.setGid(gid);
	}

	public void setGroup(Group group) {
		mGroup = group;
	}

	public void setId(int id) {
		_id = id;
	}

	public void setName(String name) {
		mName = name;
		// The letter is recomputed on every call, so renaming through this setter keeps mLetter in
		// step with mName.
		mLetter = PinyinUtils.firstLetter(mName);
	}

	public void setSex(int sex) {
		mSex = sex;
	}

	public void setStatus(int status) {
		mStatus = status;
	}

	public void setTime(long time) {
		mAddtime = time;
	}

	@Override
	public String toString() {
		return "{child_name:" + mName + ", child_id:" + mChildId + ", child_sex:" + mSex + ", child_birth:" + mBirthday + "}";
	}

}
