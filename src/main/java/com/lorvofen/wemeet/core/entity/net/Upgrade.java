/*
 * Holds the result of an upgrade check: how strongly the upgrade is pushed, whether it installs
 * automatically or by hand, the target version, message and download address, a timestamp and a
 * login flag.
 */
package com.lorvofen.wemeet.core.entity.net;

import com.lorvofen.wemeet.core.entity.AbstractEntity;

public class Upgrade extends AbstractEntity {

    public static final int LOGIN_FLAG_OFF = 0;
    public static final int LOGIN_FLAG_ON = 1;
    public static final int UPGRADE_LEVEL_FORCE = 2;
    public static final int UPGRADE_LEVEL_NONE = 0;
    public static final int UPGRADE_LEVEL_SUGGEST = 1;
    public static final int UPGRADE_TYPE_AUTO = 1;
    public static final int UPGRADE_TYPE_MANUAL = 2;

    /**
     * Defaults to LOGIN_FLAG_ON until setLoginflag is called. The other int fields start at 0,
     * which for the level means UPGRADE_LEVEL_NONE and for the type matches neither type constant.
     */
    protected int mLoginFlag = LOGIN_FLAG_ON;
    protected long mTimeStamp;
    /**
     * Meant to hold one of the UPGRADE_LEVEL values 0, 1 or 2; nothing here checks the range.
     */
    protected int mUpgradeLevel;
    protected String mUpgradeMsg;
    protected int mUpgradeType;
    protected String mUpgradeUrl;
    protected String mUpgradeVer;

    public int getLoginFlag() {
        return mLoginFlag;
    }

    public long getTimestamp() {
        return mTimeStamp;
    }

    public int getUpgradeLevel() {
        return mUpgradeLevel;
    }

    public String getUpgradeMsg() {
        return mUpgradeMsg;
    }

    public int getUpgradeType() {
        return mUpgradeType;
    }

    public String getUpgradeUrl() {
        return mUpgradeUrl;
    }

    public String getUpgradeVer() {
        return mUpgradeVer;
    }

    /**
     * Returns the same field as getUpgradeVer, unchanged.
     */
    public String getUpgradeVerStr() {
        return mUpgradeVer;
    }

    /**
     * Setter names use lowercase and underscores (loginflag, upgrade_level), so the JavaBeans
     * property names they define differ from the getters' names.
     */
    public void setLoginflag(int loginFlag) {
        mLoginFlag = loginFlag;
    }

    public void setTimestamp(long timestamp) {
        mTimeStamp = timestamp;
    }

    public void setUpgrade_level(int upgradeLevel) {
        mUpgradeLevel = upgradeLevel;
    }

    public void setUpgrade_msg(String upgradeMsg) {
        mUpgradeMsg = upgradeMsg;
    }

    public void setUpgrade_type(int upgradeType) {
        mUpgradeType = upgradeType;
    }

    public void setUpgrade_url(String upgradeUrl) {
        mUpgradeUrl = upgradeUrl;
    }

    public void setUpgrade_ver(String upgradeVer) {
        mUpgradeVer = upgradeVer;
    }

    @Override
    public String toString() {
        // Leaves out the URL, the timestamp and the login flag.
        return "[type:" + mUpgradeType + "], [ver:" + mUpgradeVer + "], [level:" + mUpgradeLevel + "], [msg:"
                + mUpgradeMsg + "]";
    }
}
