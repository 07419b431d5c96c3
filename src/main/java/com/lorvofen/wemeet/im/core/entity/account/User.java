/*
 * Holds one account's profile, login and presence data, plus static helpers that convert between
 * numeric uids, JID strings, roster items and presences. Identity for equals and hashCode is mUid
 * alone, so objects with the same uid compare equal whatever else differs. mId is a separate
 * field, and the long constructor fills mId rather than mUid. Instance JID getters use the mDomain
 * captured at construction, while the static getFormatJID reads WeMeetApplication.serverDomain at
 * each call. Display helpers fall back from remark name to nickname to a non-numeric username, and
 * avatar URLs are empty when no avatar key is set.
 */
package com.lorvofen.wemeet.im.core.entity.account;

import android.location.Location;

import com.lorvofen.juweimi.packet.Presence;
import com.lorvofen.juweimi.packet.RosterPacket;
import com.lorvofen.wemeet.core.entity.AbstractEntity;
import com.lorvofen.wemeet.im.core.entity.facehub.FacehubAuth;
import com.lorvofen.wemeet.im.util.CommonUtils;
import com.lorvofen.wemeet.preference.WeMeetApplication;
import com.lorvofen.wemeet.story.core.entity.story.MediaItem;

import java.io.Serializable;
import java.util.regex.Pattern;

public class User extends AbstractEntity implements Serializable {
	
	public static final int USER_SEX_MAN = 1;
	public static final int USER_SEX_WOMAN = 2;

	public static final int ERROR_LOGIN_CONNECT = -90001;	//服务器连接异常
	public static final int ERROR_LOGIN_ACCOUNT = -50004;	//您的账号不存在，请先注册。
	public static final int ERROR_LOGIN_EXISTS = -50006;		//您已经登录，请退出后再试。
	public static final int ERROR_LOGIN_PASSWORD = -50007;	//您的密码填写有误，请重新输入。
	public static final int ERROR_LOGIN_UNKNOW = -50008;		//登录失败，请稍候再试。

	private static final long serialVersionUID = -5881371347898328962L;

	protected long mId;		//user id
	protected long mUid = 0;		//uid, 也是jid的用户名部分
	protected String mUsername;		//登录账号
	protected String mTelephone;	//telephone
	protected int mLoginType = 1;
	protected String mPassword;		//登录密码
	/**
	 * The default 0 is neither USER_SEX_MAN nor USER_SEX_WOMAN, so an unset sex matches neither
	 * constant.
	 */
	protected int mSex = 0;			//sex
	protected String mEmail;		//邮箱
	protected String mNickname;		//昵称(无备注名时显示此昵称)
	protected String mTruename;		//真实姓名
	protected String mAvatar;		//头像
	/**
	 * The field initializer copies the static value once, when the object is built, so later
	 * changes to WeMeetApplication.serverDomain do not reach existing objects.
	 */
	protected String mDomain = WeMeetApplication.serverDomain;		//jid 域名
	protected String mGroupDomain = WeMeetApplication.groupServerDomain;		//group jid 域名
	/**
	 * getUserJID appends this field as the resource, but the static getFormatJID always appends
	 * /android and does not read it.
	 */
	protected String mResource = "android";
	protected String mToken;
	protected int mDistrictId = 0;		//所在地域的id
	protected String mAddress;		//用户所填写的地址
	protected String mProvince;
	protected String mCity;
	protected String mArea;
	protected String mRemarkName;	//备注名称
	/**
	 * The value # stays whenever no letter index is computed; getFriendUserByItem and
	 * getFriendPresence, for example, skip the index for an empty nickname.
	 */
	protected String mLetter = "#";        //首字母
	/**
	 * Enum states are stored as ordinals, so reordering the constants of RosterPacket.ItemType or
	 * Presence.Mode would change what stored ints mean.
	 */
	protected int mApplyStatus = RosterPacket.ItemType.none.ordinal();        //好友关系状态
	protected int mLoginStatus = 0;			//登录态
	protected int mStatusMode = Presence.Mode.available.ordinal();		//用户在线态
	protected String mStatusMessage;		//状态说明
	protected int mStatusType;
	protected int mPriority = 0;		//当前用户账号登录终端优先级
	protected String mTelephoneNickname;//电话本用户昵称
	protected String mCurrentAddress;//当前地址
	protected String mCurrentLocInfo;//当前经纬度
	private long mActiveTimestamp = 0;//最近活跃时间
	protected FacehubAuth mFacehubAuthorization;// facehub 授权
	/**
	 * Transient fields are skipped by Java serialization and come back null after an object is
	 * deserialized.
	 */
	protected transient Location mLocation;
	protected transient Location mLastKnowLocation;
	protected MediaItem mMomentCover;//朋友圈封面

	
	public User(){
		
	}
	
	public User(long uid){
		// setId writes mId, not mUid, so mUid stays 0 after this constructor. equals, hashCode and
		// the JID getters then treat the object as uid 0 until setUid is called; Friend(int)
		// reaches this constructor too.
		this.setId(uid);
	}
	
	public User(String username, String password){
		// The first argument is stored as the telephone, and mUsername is left null.
		this.mTelephone = username;
		this.mPassword = password;
	}

	public String getStatusMessage(){
		return mStatusMessage;
	}

	public void setStatusMessage(String statusMessage){
		mStatusMessage = statusMessage;
	}

	public void setCurrentLocInfo(String locInfo){
		this.mCurrentLocInfo = locInfo;
	}

	public String getCurrentLocInfo(){
		return mCurrentLocInfo;
	}

	public void setTelephoneNickname(String nickname){
		this.mTelephoneNickname = nickname;
	}
	
	public String getTelephoneNickname(){
		return mTelephoneNickname;
	}
	
	public void setNote(String note){
		// setNote, setSign and setStatusMessage all write mStatusMessage, so whichever of them
		// runs last wins.
		this.mStatusMessage = note;
	}
	
	public void setSign(String sign){
		this.mStatusMessage = sign;
	}
	

	public void setAvatar_version(String avatar_version){
		// This writes mAvatar, the same field as setAvatar, so it replaces any avatar key set
		// earlier.
		this.mAvatar = avatar_version;
	}
	
	public int getStatusMode(){
		return mStatusMode;
	}
	
	public void setStatusMode(int statusMode){
		this.mStatusMode = statusMode;
	}
	
	public void setStatusType(int statusType){
		this.mStatusType = statusType;
	}
	
	public int getStatusType(){
		return mStatusType;
	}
	
	public void setTruename(String truename){
		this.mTruename = truename;
	}
	
	public String getTruename(){
		return mTruename;
	}
	
	public int getDistrictId() {
		return mDistrictId;
	}

	public void setDistrict_id(int districtId){
		this.mDistrictId = districtId;
	}
	
	public String getLetter() {
		return mLetter;
	}

	public void setLetter(String letter) {
		mLetter = letter;
	}

	public void setApplyStatus(int status){
		this.mApplyStatus = status;
	}
	
	public int getApplyStatus(){
		return mApplyStatus;
	}

	/**
	 * 当前用户账号登录终端优先级
	 */
	public int getPriority(){
		return mPriority;
	}

	public void setPassword(String password){
		this.mPassword = password;
	}
	
	public String getPassword(){
		return mPassword;
	}
	
	public void setId(long uid){
		this.mId = uid;
	}

	public long getId(){
		return this.mId;
	}
	
	public void setUid(long uid) {
		this.mUid = uid;
	}

	public long getUid() {
		return mUid;
	}

	public String getUidStr(){
		// A zero or negative uid counts as unset; for example, 0 gives "" and 42 gives "42".
		return (mUid <= 0) ? "" :String.valueOf(mUid);
	}
	
	public String getUserJID() {
		// For uid 42, domain d and the default resource, this gives 42@d/android; getUserBareJID
		// gives the same string without the /resource part.
		return mUid + "@" + mDomain + "/" + mResource;
	}

	public String getUserBareJID(){
		return mUid + "@" + mDomain;
	}

	public String getUsername() {
		return mUsername;
	}
	
	public String getUsernameDisplay() {
		// Returns "" for a null, empty or all-digit username and never returns null; for example,
		// 12345 gives "" and alice7 gives alice7. The pattern is compiled again on each call.
		if((mUsername != null) && !mUsername.equals("")){
			Pattern pattern = Pattern.compile("^[0-9]+$");
			if(pattern.matcher(mUsername).matches()){
				return "";
			}
			return mUsername;
		}
		return "";
	}

	public String getAvatar() {
		return mAvatar;
	}

	public String getAddress() {
		return mAddress;
	}

	public String getProvince() {
		return mProvince;
	}

	public String getCity() {
		return mCity;
	}

	public String getArea() {
		return mArea;
	}

	public String getTelephone() {
		return mTelephone;
	}

	public String getResource() {
		return mResource;
	}

	public void setUsername(String username){
		this.mUsername = username;
	}

	public void setTelephone(String telephone){
		this.mTelephone = telephone;
	}

	public void setEmail(String email){
		this.mEmail = email;
	}

	public void setNickname(String nickname){
		this.mNickname = nickname;
	}

	public void setDomain(String domain){
		this.mDomain = domain;
	}

	public void setAvatar(String avatar){
		this.mAvatar = avatar;
	}

	public void setProvince(String province) {
		this.mProvince = province;
	}

	public void setCity(String city) {
		this.mCity = city;
	}

	public void setArea(String area) {
		this.mArea = area;
	}
	
	public void setLoginType(int type){
		this.mLoginType = type;
	}
	
	public int getLoginType(){
		return mLoginType;
	}
	
	public void setRemarkName(String remarkName){
		this.mRemarkName = remarkName;
	}
	
	public String getRemarkName(){
		return mRemarkName;
	}
	
	public void setToken(String token){
		this.mToken = token;
	}

	public int getSex(){
		return mSex;
	}
	
	public void setSex(int sex){
		this.mSex = sex;
	}
	
	public void setLogin_status(int statusType){
		this.mLoginStatus = statusType;
	}
	
	public int getLoginStatus(){
		return mLoginStatus;
	}
	
	public String getToken(){
		return mToken;
	}

	public String getDomain() {
		return mDomain;
	}

	public String getNickname() {
		return mNickname;
	}

	public void setAddress(String address){
		this.mAddress = address;
	}

	public String getEmail() {
		return mEmail;
	}

	/**
	 * Equality is by uid alone. Any non-User argument or null gives false. hashCode is also based
	 * on uid alone.
	 */
	@Override
	public boolean equals(Object o) {
		if (!(o instanceof User)) {
			return false;
		}
		User user =(User)o;
		return  (user.getUid() == this.mUid);
	}

	@Override
	public int hashCode() {
		// Folds the two 32-bit halves of the uid together, which matches equals because both use
		// mUid only. For example, uid 5 gives 5, and uid 2^32+1 gives (2^32+1) ^ 1 = 2^32, which
		// truncates to 0.
		return (int) (mUid ^ (mUid >>> 32));
	}

	@Override
	public String toString() {
		return "{" + "uid:" + mUid + ", username:" + mUsername
				+ ",nickname:" + ", remark_name:" + this.mRemarkName
				+ ", telephone:" + mTelephone + ", sex:" + mSex + "}";
	}

	public static String getDisplayName(User user){
		// The order is a non-empty remark name, then a non-empty nickname, then
		// getUsernameDisplay. That last method never returns null, so its branch always runs when
		// reached and may still yield "". A null user also yields "".
		String name = "";
		if (user != null){
			if((user.getRemarkName() != null) && !user.getRemarkName().equals("")) {
				name = user.getRemarkName();
			} else if((user.getNickname() != null) && !user.getNickname().equals("")) {
				name = user.getNickname();
			} else if(user.getUsernameDisplay() != null) {
				name = user.getUsernameDisplay();
			}
		}
		return  name;
	}
	
	public static boolean hasFriendPermission(Friend friend, int perm){
		// Every bit of perm must be set in the friend's mask; for example, perm 0b0110 passes for
		// mask 0b0111 and fails for 0b0101. perm 0 passes for any non-null friend, and a null
		// friend always fails.
		boolean has = false;
		if(friend != null){
			if((friend.getPermission() & perm) == perm){
				has = true;
			}
		}
		return has;
	}
	
	public static String getDisplayDistrict(User user){
		// The user must be non-null. The city is prefixed with a space even when the province is
		// missing, so province "" with city B gives " B".
		StringBuilder builder = new StringBuilder();
		if(user.getProvince() != null && !user.getProvince().equals("")){
			builder.append(user.getProvince());
		}
		if(user.getCity()!= null && !user.getCity().equals("")){
			builder.append(" ");
			builder.append(user.getCity());
		}
		return builder.toString();
	}
	
	public static long getFormatUID(String jid){
		// Parses the text before the first @ as the uid, so 42@d/android gives 42, and a string
		// with no @ is parsed whole. Null or "" gives 0, and a non-numeric part makes Long.valueOf
		// throw NumberFormatException.
		if((jid != null) && !jid.equals("")){
			String[] array = jid.split("@");
			return Long.valueOf(array[0]);
		}
		return 0;
	}
	
	public static String getFormatJID(Long uid) {
        // The Long is unboxed for the two-argument overload, so a null argument throws
        // NullPointerException.
        return getFormatJID(uid, false);
	}
	
    public static String getFormatJID(long uid, boolean bareOnly) {
        // The domain is read from WeMeetApplication.serverDomain on each call, so uid 42 gives
        // 42@<domain>/android, or 42@<domain> when bareOnly is true.
        String jid = uid + "@";
        jid += WeMeetApplication.serverDomain;
        if(!bareOnly){
			jid += "/android";
		}
		return jid;
    }
    
    public static String getFormatBareJID(long uid){
        return getFormatJID(uid, true);
    }
    
    public static String getBareJID(String jid) {
		// Keeps the text before the first / and lowercases it, so 42@D/android gives 42@d. A null
		// jid throws NullPointerException.
		String[] array = jid.split("/");
		return array[0].toLowerCase();
	}

	public static Friend getFriendUserByItem(RosterPacket.Item item){
		// The status type starts as the roster item type's ordinal and is then possibly replaced
		// by the pending rule below. The letter index is computed only for a non-empty nickname;
		// otherwise it stays #.
		Friend user = new Friend();
		user.setUid(item.getUid());
		user.setNickname(item.getNickname());
		user.setTelephone(item.getTelephone());
		user.setUsername(item.getUsername());
		user.setStatusType(item.getItemType().ordinal());
		// a pending item without a relation yet is shown as "from"
		if((item.getItemStatus() == RosterPacket.ItemStatus.UNSUBSCRIPTION_PENDING || item.getItemStatus() == RosterPacket.ItemStatus.SUBSCRIPTION_PENDING)
				&& item.getItemType().ordinal() == 0){
			user.setStatusType(RosterPacket.ItemType.valueOf("from").ordinal());
		}
		user.setAvatar(item.getAvatar());
		user.setPermission(item.getPermission());
		if(item.getNickname() != null && !item.getNickname().equals("")){
			user.setLetter(CommonUtils.getLetterIndex(item.getNickname()));
		}
		return user;
	}

	/**
	 * 根据 presence 构建用户
	 * @param presence
	 * @return user
	 */
    public static User getFriendPresence(Presence presence) {
        // The uid is the part of the sender address before @, parsed through getFormatUID.
        // Nickname, letter and avatar are set only when non-empty, and a presence with no mode is
        // recorded as unavailable.
        User user = new User();
        
        user.setUid(getFormatUID(presence.getFrom()));
        String nickname = presence.getNickname();
        if(nickname != null && !nickname.equals("")) {
            user.setNickname(nickname);
            user.setLetter(CommonUtils.getLetterIndex(nickname));
        }
        if((presence.getAvatar() != null) && !presence.getAvatar().equals("")) {
            user.setAvatar(presence.getAvatar());
        }
        if(presence.getMode() == null) {
            user.setStatusMode(Presence.Mode.unavailable.ordinal());
        } else {
			user.setStatusMode(presence.getMode().ordinal());
		}
		String note = presence.getStatus();
		if(presence.getStatus() != null){
			user.setStatusMessage(note);
		}
        
        return user;
    }

	/**
     * 获取用户头像URL
     */
    public String getAvatarUrl(WeMeetApplication app) {
    	// Returns "" when the avatar key is null, empty or "0". Otherwise the URL is
    	// cdnHost/v1/get_avatar?fkey=T<key>&app_uuid=<uuid>, so key abc gives fkey=Tabc.
    	String url = "";
    	if(mAvatar == null || mAvatar.equals("") || mAvatar.equals("0")) {
    		return url;
    	}
    	
    	StringBuilder builder = new StringBuilder();
    	builder.append(WeMeetApplication.cdnHost).append("/v1/get_avatar?")
    	       .append("fkey=T").append(mAvatar)
    	       .append("&app_uuid=").append(app.getUuid());
    	url = builder.toString();
    	return url;
    }
    public String getOriginAvatarUrl(WeMeetApplication app){
		// This builds the same URL as getAvatarUrl without the T prefix, so key abc gives
		// fkey=abc, and it has the same empty-key rule.
		String url = "";
    	if(mAvatar == null || mAvatar.equals("") || mAvatar.equals("0")) {
    		return url;
    	}
    	StringBuilder builder = new StringBuilder();
    	builder.append(WeMeetApplication.cdnHost).append("/v1/get_avatar?")
    	       .append("fkey=").append(mAvatar)
    	       .append("&app_uuid=").append(app.getUuid());
    	url = builder.toString();
    	return url;
	}
    /**
     * 获取用户头像文件名称, 格式为u+uid
     */
    public String getAvatarFileName() {
    	// The name is built from mUid, so uid 42 gives u42, and an object whose mUid was never set
    	// gives u0.
    	return "u" + mUid;
    }

	public void setCurrentAddress(String address){
		this.mCurrentAddress = address;
	}

	public String getCurrentAddress(){
		return mCurrentAddress;
	}

	public void setCurrentLocation(Location location){
		this.mLocation = location;
	}
	public void setLastKnowLocation(Location location){
		this.mLastKnowLocation = location;
	}
	public Location getCurrentLocation(){
		return mLocation;
	}
	public Location getLastKnowLocation(){
		return mLastKnowLocation;
	}

	public long getLastActiveTimestamp(){
		return mActiveTimestamp;
	}

	public void setMomentCover(MediaItem cover){
		this.mMomentCover = cover;
	}

	public MediaItem getMomentCover(){
		return mMomentCover;
	}

	public FacehubAuth getFacehubAuth(){
		return mFacehubAuthorization;
	}
	public void setFacehubAuth(FacehubAuth auth){
		this.mFacehubAuthorization = auth;
	}
}
