/*
 * Describes an upgrade notice: how it is applied, how urgent it is, the version, download link and
 * message, a timestamp and a login flag. Setters use underscore names such as setUpgrade_ver,
 * while getters use camel case. The constants give the codes used for type, level and login flag.
 */
package com.lorvofen.wemeet.im.core.entity.net;

import com.lorvofen.wemeet.core.entity.AbstractEntity;

public class Upgrade extends AbstractEntity {
	
	/**
	 * Type codes for mUpgradeType; the field defaults to 0, which matches neither.
	 */
	public static final int UPGRADE_TYPE_AUTO = 1;
	
	public static final int UPGRADE_TYPE_MANUAL = 2;
	
	/**
	 * Level codes for mUpgradeLevel; the default 0 equals UPGRADE_LEVEL_NONE.
	 */
	public static final int UPGRADE_LEVEL_NONE = 0;
	
	public static final int UPGRADE_LEVEL_SUGGEST = 1;

	public static final int UPGRADE_LEVEL_FORCE = 2;
	
	public static final int LOGIN_FLAG_ON = 1;
	
	public static final int LOGIN_FLAG_OFF = 0;
	
	protected int mUpgradeType;
	
	protected int mUpgradeLevel;
	
	protected String mUpgradeVer;
	
	protected String mUpgradeUrl;
	
	protected String mUpgradeMsg;
	
	protected long mTimeStamp;
	
	/**
	 * Defaults to LOGIN_FLAG_ON, so an Upgrade whose flag is never set reports 1.
	 */
	protected int mLoginFlag = LOGIN_FLAG_ON;

	public void setLoginflag(int loginflag ) {
		mLoginFlag = loginflag;
	}
	
	public int getLoginFlag() {
		return mLoginFlag;
	}
	
	public void setUpgrade_ver(String upgradeVer) {
		mUpgradeVer = upgradeVer;
	}

	public void setUpgrade_level(int upgradeLevel) {
		mUpgradeLevel = upgradeLevel;
	}

	public void setUpgrade_url(String upgradeUrl) {
		mUpgradeUrl = upgradeUrl;
	}

	public void setUpgrade_msg(String upgradeMsg) {
		mUpgradeMsg = upgradeMsg;
	}

	public void setUpgrade_type(int type) {
		mUpgradeType = type;
	}
	
	public int getUpgradeType() {
		return mUpgradeType;
	}
	
	public void setTimestamp(long time) {
		mTimeStamp = time;
	}
	
	public long getTimestamp() {
		return mTimeStamp;
	}
	
	/**
	 * Returns the same string as getUpgradeVer.
	 */
	public String getUpgradeVerStr() {
		return mUpgradeVer;
	}
	
	public String getUpgradeVer() {
		return mUpgradeVer;
	}

	public String getUpgradeUrl() {
		return mUpgradeUrl;
	}

	public String getUpgradeMsg() {
		return mUpgradeMsg;
	}
	
	public int getUpgradeLevel() {
		return mUpgradeLevel;
	}

	@Override
	public String toString() {
		// Leaves out the URL, timestamp and login flag.
		return "[type:" + mUpgradeType + "], [ver:" + mUpgradeVer + "], [level:" + mUpgradeLevel + "], [msg:" + mUpgradeMsg + "]";
	}

}
