/*
 * Models a child record that is tied to a group through an embedded Group, which carries only the
 * group id written by setFamily_id. Setting the name also caches its first letter from
 * PinyinUtils. The avatar key drives two CDN URL builders that differ only in a "T" placed before
 * the key. Several setters are aliases that write the same field, such as setBirthday and
 * setBirth, or setAvatar and setAvatar_version.
 */
package com.lorvofen.wemeet.im.core.entity.meet;

import com.lorvofen.wemeet.core.entity.AbstractEntity;
import com.lorvofen.wemeet.im.util.PinyinUtils;
import com.lorvofen.wemeet.preference.WeMeetApplication;

public class Child extends AbstractEntity {

	protected int mChildId = 0;
	protected String mName;
	protected String mLetter;
	protected long mBirthday = 0;
	protected int mSex = 0;
	protected long mAddtime;
	/**
	 * Created eagerly so that setFamily_id can write the id before any group is attached; setGroup
	 * replaces the object wholesale and drops that id.
	 */
	protected Group mGroup = new Group();
	private String mAvatar;
	private int mStatus = 1;
	protected long _id;
	
	public String getChildLetter(){
		return mLetter;
	}
	
	public void setFamily_id(int mFamilyId){
		this.mGroup.setGid(mFamilyId);
	}
	
	public void setTime(long mTime){
		this.mAddtime = mTime;
	}
	
	public long getAddTime(){
		return this.mAddtime;
	}
	
	public void setGroup(Group group){
		this.mGroup = group;
	}
	
	public Group getGroup(){
		return this.mGroup;
	}
	
	public String getAvatar() {
		return mAvatar;
	}
	
	public void setAvatar(String mAvatar) {
		this.mAvatar = mAvatar;
	}

	public void setAvatar_version(String mAvatar) {
		this.mAvatar = mAvatar;
	}
	
	public int getStatus() {
		return mStatus;
	}
	public void setStatus(int mStatus) {
		this.mStatus = mStatus;
	}
	
	public void setChild_id(int mChildId) {
		this.mChildId = mChildId;
	}
	
	public void setId(int id){
		this._id = id;
	}
	
	public int getChildId() {
		return mChildId;
	}
	public void setName(String mName) {
		this.mName = mName;
		// The letter is recomputed only here, so assigning mName by any other path would leave
		// getChildLetter stale.
		this.mLetter = PinyinUtils.firstLetter(mName);
	}
	public String getName() {
		return mName;
	}
	public void setSex(int mSex) {
		this.mSex = mSex;
	}
	public int getSex() {
		return mSex;
	}
	public void setBirthday(long mBirthday) {
		this.mBirthday = mBirthday;
	}
	
	public void setBirth(long mBirth){
		this.mBirthday = mBirth;
	}
	
	public long getBirhday() {
		return mBirthday;
	}
	
	public Child() {
	}
	
	public String getAvatarUrl(WeMeetApplication application){
		String avatarUrl = "";
		// An avatar key that is null, empty or "0" yields an empty string instead of a URL, so
		// callers must check for "" rather than null.
		if(mAvatar != null && !mAvatar.equals("") && !mAvatar.equals("0") ){
			StringBuilder sb = new StringBuilder();
			sb.append(WeMeetApplication.cdnHost).append("/v1/get_avatar?fkey=T")
				.append(mAvatar).append("&app_uuid=").append(application.getUuid());
			avatarUrl = sb.toString();
		}
		return avatarUrl;
	}
	
	public String getOriginalAvatarUrl(WeMeetApplication application){
		String avatarUrl = "";
		if(mAvatar != null && !mAvatar.equals("") && !mAvatar.equals("0") ){
			StringBuilder sb = new StringBuilder();
			sb.append(WeMeetApplication.cdnHost).append("/v1/get_avatar?fkey=")
				.append(mAvatar).append("&app_uuid=").append(application.getUuid());
			avatarUrl = sb.toString();
		}
		return avatarUrl;
	}
	
	public String getAvatarFileName(){
		return "c" + this.mChildId;
	}
	
	@Override
	public String toString() {
		return "{child_name:" + mName + ", child_id:" + mChildId + ", child_sex:" + mSex + ", child_birth:" + mBirthday + "}";
	}
}
