/*
 * Account entity for an IM user: it stores profile, login and status fields and builds Jabber IDs
 * and avatar URLs from them. Static helpers convert between numeric uids and JID strings and pick
 * a display name. They also turn a Presence packet or RosterItem into a User or Friend. equals and
 * hashCode both rest on uid alone, so users with the same uid collapse in sets and maps. Status
 * and apply state are held as enum ordinals.
 */
package com.lorvofen.wemeet.core.entity.account;

import com.lorvofen.juweimi.packet.Presence;
import com.lorvofen.juweimi.packet.Presence.Mode;
import com.lorvofen.juweimi.packet.RosterPacket.ItemType;
import com.lorvofen.juweimi.packet.RosterItem;
import com.lorvofen.wemeet.core.entity.AbstractEntity;
import com.lorvofen.wemeet.preference.WeMeetApplication;
import com.lorvofen.wemeet.utils.DateUtils;

import java.io.Serializable;

/**
 * Serializable, but AbstractEntity is not, so mCode and mMsg are not written by Java serialization
 * and come back as default values.
 */
public class User extends AbstractEntity implements Serializable {
	private static final long serialVersionUID = -5881371347898328962L;

	public static final int USER_SEX_MAN = 1;
	public static final int USER_SEX_WOMAN = 2;

	// 错误码
	public static final int ERROR_LOGIN_CONNECT = -90001; // 连接失败
	/**
	 * These login codes are a separate set from Result's; -50007 here and Result's -2004 share the
	 * name ERROR_LOGIN_PASSWORD.
	 */
	public static final int ERROR_LOGIN_ACCOUNT = -50004;
	public static final int ERROR_LOGIN_PASSWORD = -50007;
	public static final int ERROR_LOGIN_EXISTS = -50006; // 注册重复
	public static final int ERROR_LOGIN_UNKNOW = -50008; // 未知错误

	protected int mId;

	/**
	 * Identity used by equals, hashCode, the JID getters and getAvatarFileName; it defaults to 0,
	 * which getFormatUID also returns for null or empty input.
	 */
	protected int mUid = 0;

	protected int mLoginType = 1;
	protected int mSex = 0; // 0：未设置，1：男，2：女

	
	protected String mTelephone;
	protected String mPassword;
	protected String mUsername;	// 用户名

	protected String mNickname;	// 昵称

	protected String mToken; // Token口令

	
	protected String mProvince; // 省
	protected String mCity; // 市
	protected String mArea; // 区县
	protected String mAddress; // 地址

	protected String mRemarkName;
	protected String mEmail;
	protected String mAvatar;
	protected String mTruename; // 真实姓名
	protected String mStatusMessage;

	/**
	 * Read by getUserBareJID and getUserJID; the static getFormatJID uses the literals
	 * "im.example" and "android" instead, so setDomain and the resource field do not change its
	 * output.
	 */
	protected String mDomain = "im.example"; // 服务器地址
	protected String mGroupDomain = "group.im.example"; // 群组服务器地址
	protected String mResource = "android";

	protected int mDistrictId = 0;

	/**
	 * Defaults to "#" and is replaced by DateUtils.getFirstLetter when a nonempty nickname arrives
	 * through getFriendPresence or getFriendUserByItem.
	 */
	protected String mLetter = "#";	// 字母排序

    /**
     * RosterPacket.ItemType ordinal; ApplyUser hides this field with its own copy.
     */
    protected int mApplyStatus = ItemType.none.ordinal(); // 对方状态

	// 登陆状态
	protected int mLoginStatus = 0;

    /**
     * Presence.Mode ordinal that starts as available; getFriendPresence writes unavailable when
     * the packet carries no mode.
     */
    protected int mStatusMode = Mode.available.ordinal(); // 状态模式
    protected int mStatusType;

	protected int mPriority = 0;

	
	public User() {}
	
	/**
	 * The uid argument is stored in mUid, so getUid returns it afterwards.
	 */
	public User(int uid) {
		super();
		setUid(uid);
	}
	
	/**
	 * Sets only telephone and password; uid stays 0.
	 */
	public User(String telephone, String password) {
		super();
		this.mTelephone = telephone;
		this.mPassword = password;
	}

	
	/**
	 * 获取Bare JabberID（去掉资源部分并转为小写）.
	 * 
	 * @param from
	 * @return
	 */
	public static String getBareJID(String from) {
		return from.split("/")[0].toLowerCase();
	}
	
	
	/**
	 * 获取显示名称.
	 * 优先返回备注名称，其次返回昵称，最后返回用户名.
	 * 
	 * @param user
	 * @return
	 */
	public static String getDisplayName(User user) {
		// Falls back from remark name to nickname to username. An empty remark or nickname is
		// skipped, but the username is returned even when empty. A null user or all-null names
		// give "".
		String name = "";
		if (null != user) {
			if (null != user.getRemarkName() && !user.getRemarkName().equals("")) {
				name = user.getRemarkName();
			} else if (null != user.getNickname() && !user.getNickname().equals("")) {
				name = user.getNickname();
			} else if (null != user.getUsername()) {
				name = user.getUsername();
			}
		}
		return name;
	}
	
	public static String getFormatBareJID(int uid) {
		return getFormatJID(uid, true);
	}

	public static String getFormatJID(int uid) {
		return getFormatJID(uid, false);
	}
	
	
	/**
	 * 获取JabberID.
	 * 
	 * @param uid
	 * @return
	 */
	public static String getFormatJID(int uid, boolean isBareJID) {
		String jidStr = String.valueOf(uid) + "@";
		jidStr += "im.example";
		if (!isBareJID) {	// 如果不是BareJID
			jidStr += "/" + "android";
		}
		return jidStr;
	}
	
	public static int getFormatUID(String uid) {
		int tJID = 0;
		if(uid != null && !uid.equals("")){
			String[] tArrays = uid.split("@");
			tJID = Integer.valueOf(tArrays[0]);
		}
		return tJID;
	}
	
	

	public static String getDisplayDistrict(User user) {
		StringBuilder addressStr = new StringBuilder();
		// Province comes first, then a space and the city; with only a city set the result starts
		// with a space, and with neither set it is empty.
		if (null != user.getProvince() && !user.getProvince().equals("")) {
			addressStr.append(user.getProvince());
		}
		if (null != user.getCity() && !user.getCity().equals("")) {
			addressStr.append(" ");
			addressStr.append(user.getCity());
		}

		return addressStr.toString();
	}
	

	public String getAddress() {
		return mAddress;
	}
	
	public int getApplyStatus() {
		return mApplyStatus;
	}
	
	public String getArea() {
		return mArea;
	}
	
	public String getAvatar() {
		return mAvatar;
	}
	
	public String getAvatarFileName() {
		// e.g. uid 12 gives "u12".
		return "u" + this.mUid;
	}

	/**
	 * 获取缩略图.
	 * 
	 * @param application
	 * @return
	 */
	public String getAvatarUrl(WeMeetApplication application) {
		StringBuilder avatarUrl = new StringBuilder("");
		// A null, empty or "0" avatar yields an empty string. The T before the avatar value in
		// fkey is what separates this thumbnail URL from getOriginAvatarUrl. Avatar "5" gives
		// ...?fkey=T5&app_uuid= followed by the application's uuid.
		if (this.mAvatar != null && !this.mAvatar.equals("") && !this.mAvatar.equals("0")) {
			avatarUrl.append("http://cdn.im.example");
			avatarUrl.append("/v1/get_avatar");
			avatarUrl.append("?").append("fkey=T").append(mAvatar);
			avatarUrl.append("&app_uuid=").append(application.getUuid());
		}
		return avatarUrl.toString();
	}
	
	public String getCity() {
		return mCity;
	}

	public int getDistrictId() {
		return mDistrictId;
	}

	public String getDomain() {
		return mDomain;
	}

	public String getEmail() {
		return mEmail;
	}
	
	public int getId() {
		return mId;
	}
	
	public String getLetter() {
		return this.mLetter;
	}

	public int getLoginStatus() {
		return mLoginStatus;
	}

	public int getLoginType() {
		return this.mLoginType;
	}

	public String getNickname() {
		return mNickname;
	}
	

	/**
	 * 获取原始图.
	 * 
	 * @param application
	 * @return
	 */
	public String getOriginAvatarUrl(WeMeetApplication application) {
		StringBuilder avatarUrl = new StringBuilder("");
		// Same checks and URL as getAvatarUrl, except that fkey carries the avatar value with no T
		// prefix.
		if (this.mAvatar != null && !this.mAvatar.equals("") && !this.mAvatar.equals("0")) {
			avatarUrl.append("http://cdn.im.example");
			avatarUrl.append("/v1/get_avatar");
			avatarUrl.append("?").append("fkey=").append(mAvatar);
			avatarUrl.append("&app_uuid=").append(application.getUuid());
		}
		return avatarUrl.toString();
	}
	
	public String getPassword() {
		return mPassword;
	}
	
	public int getPriority() {
		return this.mPriority;
	}
	
	public String getProvince() {
		return mProvince;
	}
	
	public String getRemarkName() {
		return mRemarkName;
	}
	
	/**
	 * 获取用户登录资源.
	 * 
	 * @return
	 */
	public String getResource() {
		return this.mResource;
	}

	public int getSex() {
		return mSex;
	}
	
	
	public String getStatusMessage() {
		return mStatusMessage;
	}
	
	public int getStatusMode() {
		return this.mStatusMode;
	}
	
	public int getStatusType() {
		return this.mStatusType;
	}
	
	public String getTelephone() {
		return mTelephone;
	}
	
	public String getToken() {
		return mToken;
	}

	public String getTruename() {
		return this.mTruename;
	}
	
	public int getUid() {
		return mUid;
	}

	/**
	 * 获取Jabber ID（未带资源部分）.
	 * 
	 * @return
	 */
	public String getUserBareJID() {
		String jidStr = String.valueOf(this.mUid) + "@";
		jidStr += mDomain;
		return jidStr;
	}

	/**
	 * 获取Jabber ID（带资源部分）.
	 * 
	 * @return
	 */
	public String getUserJID() {
		String jidStr = String.valueOf(mUid) + "@";
		jidStr += mDomain;
		jidStr += "/" + mResource;

		return jidStr;
	}

	public String getUsername() {
		return mUsername;
	}

	public void setAddress(String address) {
		this.mAddress = address;
	}

	public void setApplyStatus(int applyStatus) {
		this.mApplyStatus = applyStatus;
	}

	public void setArea(String area) {
		this.mArea = area;
	}

	
	public void setAvatar(String avatar) {
		this.mAvatar = avatar;
	}

	/**
	 * Writes the same mAvatar field as setAvatar.
	 */
	public void setAvatar_version(String avatar) {
		this.mAvatar = avatar;
	}

	public void setCity(String city) {
		this.mCity = city;
	}

	public void setDistrict_id(int districtId) {
		this.mDistrictId = districtId;
	}
	
	public void setDomain(String domain) {
		this.mDomain = domain;
	}

	public void setEmail(String email) {
		this.mEmail = email;
	}
	
	public void setId(int id) {
		this.mId = id;
	}
	
	public void setLetter(String letter) {
		this.mLetter = letter;
	}
	
	public void setLoginType(int loginType) {
		this.mLoginType = loginType;
	}
	
	public void setLogin_status(int loginStatus) {
		this.mLoginStatus = loginStatus;
	}
	
	public void setNickname(String nickname) {
		this.mNickname = nickname;
	}


	/**
	 * setNote, setSign and setStatusMessage all write mStatusMessage, so whichever runs last wins.
	 */
	public void setNote(String note) {
		this.mStatusMessage = note;
	}
	
	public void setPassword(String password) {
		this.mPassword = password;
	}
	
	public void setProvince(String province) {
		this.mProvince = province;
	}
	
	public void setRemarkName(String remark_name) {
		this.mRemarkName = remark_name;
	}
	
	public void setSex(int sex) {
		this.mSex = sex;
	}
	
	
	public void setSign(String sign) {
		this.mStatusMessage = sign;
	}
	
	public void setStatusMessage(String statusMessage) {
		this.mStatusMessage = statusMessage;
	}
	
	public void setStatusMode(int statusMode) {
		this.mStatusMode = statusMode;
	}
	
	public void setStatusType(int statusType) {
		this.mStatusType = statusType;
	}
	
	public void setTelephone(String telephone) {
		this.mTelephone = telephone;
	}
	
	public void setToken(String token) {
		this.mToken = token;
	}
	
	public void setTruename(String truename) {
		this.mTruename = truename;
	}
	
	
	public void setUid(int uid) {
		this.mUid = uid;
	}
	

	public void setUsername(String username) {
		this.mUsername = username;
	}
	

	/**
	 * 重载Equals.
	 * 
	 * 覆盖父类Object的Equals方法（按UID判断的）
	 */
	@Override
	public boolean equals(Object obj) {
		// Returns false for null or a non-User argument. hashCode is based on uid as well.
		if (!(obj instanceof User)) {
			// Any User subclass with the same uid is equal here, e.g. a Friend and a User that
			// both have uid 12.
			return false;
		}
		User user = (User) obj;
		return user.getUid() == this.mUid;
	}

	@Override
	public int hashCode() {
		// Returns uid directly, matching equals so that equal users land in the same hash bucket.
		return mUid;
	}
	
	public static boolean hasFriendPermission(Friend friend, int permission) {
		if (friend == null) {
			return false;
		}
		// Every bit of permission must be set. With perm 6 (binary 110), permission 4 gives true
		// and 5 gives false. Permission 0 gives true for any non-null friend.
		if ((friend.getPermission() & permission) == permission) {
			return true;
		}
		return false;
	}
	
	
	/**
	 * 获取朋友的状态.
	 * 
	 * 通过服务器推过来的PRESENCE状态包
	 * 
	 * @param presence
	 * @return
	 */
	public static User getFriendPresence(Presence presence) {
		// The uid comes from the packet's from address via getFormatUID, so a null from gives uid
		// 0 and a non-numeric prefix throws.
		User user = new User();

		// UID
		user.setUid(getFormatUID(presence.getFrom()));


    	// 昵称
    	String nickname = presence.getNickname();
    	// Nickname and letter are set only for a nonempty nickname; otherwise the nickname stays
    	// null and the letter stays "#".
    	if (null != nickname && !nickname.equals("")) {
	    	user.setNickname(nickname);
    		user.setLetter(DateUtils.getFirstLetter(nickname));
    	}
		
    	// 头像
    	if (null != presence.getAvatar() && !presence.getAvatar().equals("")) {
    		user.setAvatar(presence.getAvatar());
    	}

		// 账号在线状态
		if (null != presence.getMode()) {
			// Stores the mode's ordinal; a packet without a mode is recorded as unavailable.
			user.setStatusMode(presence.getMode().ordinal());
		} else {
			user.setStatusMode(Mode.unavailable.ordinal());
		}

		// 个人签名
		String statusMessage = presence.getStatus();
		// Unlike the nickname and avatar, an empty status string is still copied; only null is
		// skipped.
		if (null != presence.getStatus())
			user.setStatusMessage(statusMessage);

		return user;
	}

	public static Friend getFriendUserByItem(RosterItem item) {
		Friend friend = new Friend();

		// Roster fields are copied straight across, nulls included; only the sort letter is
		// guarded.
		friend.setUid(item.getUid());
		friend.setNickname(item.getNickname());
		friend.setTelephone(item.getTelephone());
		friend.setUsername(item.getUsername());
		// Stores the ordinal of the item's status type; calling ordinal() on a null status type
		// would throw NullPointerException.
		friend.setStatusType(item.getStatusType().ordinal());
		friend.setAvatar(item.getAvatar());
		friend.setPermission(item.getPermission());

		// Without a nonempty nickname the letter keeps its default "#".
		if (item.getNickname() != null && !item.getNickname().equals("")) {
			friend.setLetter(DateUtils.getFirstLetter(item.getNickname()));
		}

		return friend;
	}
	
	
	/**
	 * toString()方法.
	 * 
	 * 方便于输出取值
	 */
	@Override
	public String toString() {
		return "{uid:" + mUid + ", username:" + mUsername + ",nickname:" + ", remark_name:" + mRemarkName  + ", telephone:" + mTelephone + ", sex:" + mSex  + "}";
	}
}
