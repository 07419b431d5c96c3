/*
 * Models a chat group as an entity: a server id, a name with a cached first letter, an avatar key,
 * type, category, counts, members and an embedded creator User. Many setters with underscore names
 * are aliases for one field. For example, setGroup_id, setGid and setOrg_id all write mGroupId,
 * and setMax_num, setCount, setCapacityNum and setMax_mem all write mCapacityNum. Static helpers
 * convert between numeric ids and JIDs of the form id@groupServerDomain, with an optional /android
 * resource. Instance helpers build CDN avatar URLs and a cache file name.
 */
package com.lorvofen.wemeet.im.core.entity.meet;

import com.lorvofen.wemeet.core.entity.AbstractEntity;
import com.lorvofen.wemeet.im.core.entity.account.User;
import com.lorvofen.wemeet.im.util.PinyinUtils;
import com.lorvofen.wemeet.preference.WeMeetApplication;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Group extends AbstractEntity implements Serializable {
	private static final long serialVersionUID = -5560652077754780673L;
	/**
	 * Starts at -1 until one of the id setters runs, so a JID built before that begins with -1@.
	 */
	protected long mGroupId = -1;
	protected String mName;
	protected String mAvatar;
	protected int mType = 1;
	protected String mLetter = null;
	protected int mStatus = -1;
	protected int mMemberNum = 0;
	protected int mCapacityNum = -1;
	protected long mAddTime = 0;
	protected int mCategory = 1;
	protected List<Member> mMembers = new ArrayList<Member>();
	/**
	 * Unlike mMembers, this list starts null, so getChilds returns null until setChilds is called.
	 */
	protected List<Child> mChilds = null;
	protected int mCurNum = 0;
	protected int mFriendNum = 0;
	protected int mAdmin = 0;
	protected boolean mAdminFlag = false;
	/**
	 * Created eagerly so that setCreator and setCreator_avatar can write into it; setCreatorUser
	 * replaces the object and drops values set earlier.
	 */
	protected User mCreatorUser = new User();
	protected long _id;
	
	public Group(){
		
	}
	
	public Group(int gid, String name, int type){
		this.mGroupId = gid;
		this.mName = name;
		this.mType = type;
	}
	
	/**
	 * Returns _id, which is kept apart from mGroupId, the id used in JIDs and file names.
	 */
	public long getLocalId(){
		return this._id;
	}
	
	public void setLocalId(long localId){
		this._id = localId;
	}
	
	/**
	 * The three add methods differ only in the role given to the new Member. Duplicates are not
	 * checked, so adding the same user twice gives two entries.
	 */
	public void addMember(User user) {
		Member m = new Member(user);
		m.setRole(Member.Role.MEMBER_ROLE_NONE);
		mMembers.add(m);
	}
	
	public void addAdministrator(User user) {
		Member m = new Member(user);
		m.setRole(Member.Role.MEMBER_ROLE_ADMIN);
		mMembers.add(m);
	}
	
	public void addCreator(User user) {
		Member m = new Member(user);
		m.setRole(Member.Role.MEMBER_ROLE_CREATOR);
		mMembers.add(m);
	}
	
	public void setCreatorUser(User user){
		this.mCreatorUser = user;
	}
	public User getCreatorUser(){
		return this.mCreatorUser;
	}

	/**
	 * The creator's uid and avatar live on mCreatorUser, not in fields of their own.
	 */
	public void setCreator(long mCreator) {
		this.mCreatorUser.setUid(mCreator);
	}

	public long getCreator() {
		return this.mCreatorUser.getUid();
	}

	public void setCreator_avatar(String mCreator_avatar) {
		this.mCreatorUser.setAvatar(mCreator_avatar);
	}
	
	public String getCreator_avatar(){
		return this.mCreatorUser.getAvatar();
	}

	public int getAdmin() {
		return mAdmin;
	}

	public void setAdmin(int mAdmin) {
		this.mAdmin = mAdmin;
	}

	public int getCur_num() {
		return mCurNum;
	}

	public void setCur_num(int mCurNum) {
		this.mCurNum = mCurNum;
	}

	public void setGroup_id(long mGroupId) {
		this.mGroupId = mGroupId;
	}
	
	public long getGroup_id() {
		return mGroupId;
	}

	public void setGroup_name(String mName) {
		this.mName = mName;
	}
	
	public String getGroup_name() {
		return mName;
	}

	public int getFriend_num() {
		return mFriendNum;
	}
	
	public boolean isAdminFlag() {
		return mAdminFlag;
	}

	public void setAdminFlag(boolean mAdminFlag) {
		this.mAdminFlag = mAdminFlag;
	}

	public void setFriend_num(int mFriendNum) {
		this.mFriendNum = mFriendNum;
	}

	public void setMax_num(int mMax_num) {
		this.mCapacityNum = mMax_num;
	}

	public int getMax_num() {
		return mCapacityNum;
	}

	public void setGtype(int mGType) {
		this.mType = mGType;
	}

	public int getGtype() {
		return mType;
	}

	public void setLetter(String mLetter) {
		this.mLetter = mLetter;
	}

	public String getLetter() {
		return mLetter;
	}

	public void setAddTime(long mAddTime) {
		this.mAddTime = mAddTime;
	}

	public long getAddTime() {
		return mAddTime;
	}

	public void setCount(int mCount) {
		this.mCapacityNum = mCount;
	}
	
	public void setCapacityNum(int capacityNum){
		this.mCapacityNum = capacityNum;
	}
	
	public void setMax_mem(int mMax_mem){
		this.mCapacityNum = mMax_mem;
	}
	
	public int getCapacityNum(){
		return this.mCapacityNum;
	}

	public void setCategory(int mCategory) {
		this.mCategory = mCategory;
	}

	public int getCategory() {
		return mCategory;
	}
	
	public int getMemberNum(){
		return this.mMemberNum;
	}

	public void setMemberNum(int memberNum) {
		this.mMemberNum = memberNum;
	}
	
	public void setGroup_type(int mGroup_type) {

	}

	public void setOrg_id(int mOrg_id) {
		this.mGroupId = mOrg_id;
	}
	
	public List<Child> getChilds() {
		return mChilds;
	}
	
	public void setChilds(List<Child> mChilds) {
		this.mChilds = mChilds;
	}

	public List<Member> getMembers() {
		return mMembers;
	}

	public void setMembers(List<Member> mMembers) {
		this.mMembers = mMembers;
	}
	
	
	public int getStatus() {
		return mStatus;
	}

	public void setTime(long mTime) {
		this.mAddTime = mTime;
	}

	public void setTimestamp(long mTimestamp) {
	}

	public void setStatus(int status) {
		this.mStatus = status;
	}

	public int getType() {
		return mType;
	}
	
	@Override
	public String toString() {
		return "{name:" + mName + ", gid:" + mGroupId  + ", type:" + mType  +", status:" + mStatus  +", avatar:" + mAvatar + ", letter:" + mLetter + ", admin:" + mAdmin
				+ ", cur_num:" + mCurNum + ", friend_num:" + mFriendNum + ", group_id:" + mGroupId + ", group_name:" + mName + ", max_num:" + mCapacityNum + "}";
	}

	public void setGid(long mGid) {
		this.mGroupId = mGid;
	}
	
	public long getGid() {
		return mGroupId;
	}

	/**
	 * Keeps mLetter in step with the name; setGroup_name writes mName only and leaves the letter
	 * unchanged.
	 */
	public void setName(String mName) {
		this.mName = mName;
		this.mLetter = PinyinUtils.firstLetter(mName);
	}

	public String getName() {
		return mName;
	}

	public String getAvatar() {
		return mAvatar;
	}

	public void setAvatar_version(String mAvatar_version) {
		this.mAvatar = mAvatar_version;
	}

	public void setAvatar(String avatar) {
		this.mAvatar = avatar;
	}

	public void setType(int mType) {
		this.mType = mType;
	}
	
	/**
	 * Takes the text before the first @ as the id, so "1024@host/android" gives 1024. A JID with
	 * no @ is parsed whole, a non-numeric prefix makes Long.valueOf throw NumberFormatException,
	 * and null gives 0.
	 */
	public static Long getFormatGID(String jid){
		Long gid = (long) 0;
		if(jid != null){
			String[] arr = jid.split("@");
			gid = Long.valueOf(arr[0]);
		}
		return gid;
	}
	
	public static String getFormatJID(WeMeetApplication app, int gid){
		return Group.getFormatJID(gid, false);
	}
	
	public static String getFormatBareJID(long gid){
		return Group.getFormatJID(gid,true);
	}
	
	/**
	 * Builds id@groupServerDomain and, unless a bare JID is asked for, adds the /android resource;
	 * for example, gid 42 gives 42@domain or 42@domain/android.
	 */
	public static String getFormatJID(long gid, boolean isBareJID){
		StringBuilder sb = new StringBuilder();
		sb.append(gid).append("@").append(WeMeetApplication.groupServerDomain);
		if(isBareJID){
			return sb.toString();
		}
		return sb.append("/").append("android").toString();
	}
	
	/**
	 * Both URL builders return "" when the avatar key is null, empty or "0". getAvatarUrl puts T
	 * before the key and getOriginAvatarUrl does not; otherwise they match.
	 */
	public String getAvatarUrl(WeMeetApplication application){
		String avatarUrl = "";
		if(mAvatar != null && !mAvatar.equals("") && !mAvatar.equals("0") ){
			StringBuilder sb = new StringBuilder();
			sb.append(WeMeetApplication.cdnHost).append("/v1/get_avatar?fkey=T")
				.append(mAvatar).append("&app_uuid=").append(application.getUuid());
			avatarUrl = sb.toString();
		}
		return avatarUrl;
	}
	
	public String getOriginAvatarUrl(WeMeetApplication application){
		String avatarUrl = "";
		if(mAvatar != null && !mAvatar.equals("") && !mAvatar.equals("0") ){
			StringBuilder sb = new StringBuilder();
			sb.append(WeMeetApplication.cdnHost).append("/v1/get_avatar?fkey=")
				.append(mAvatar).append("&app_uuid=").append(application.getUuid());
			avatarUrl = sb.toString();
		}
		return avatarUrl;
	}
	
	/**
	 * The g prefix keeps group file names apart from child ones, which use c plus the child id.
	 */
	public String getAvatarFileName(){
		return "g" + this.mGroupId;
	}
	
	/**
	 * Gives the same string as getFormatJID(mGroupId, false), built inline from the instance id.
	 */
	public String getGroupJID(){
		StringBuilder sb = new StringBuilder();
		sb.append(this.mGroupId).append("@").append(WeMeetApplication.groupServerDomain);
		sb.append("/").append("android");
		return sb.toString();
	}
}
