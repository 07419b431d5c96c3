/*
 * Adapts the account User type for story screens, copying selected fields in and mapping id and
 * name setters onto the uid and nickname fields.
 */
package com.lorvofen.wemeet.story.core.entity.user;

import com.lorvofen.wemeet.im.core.entity.account.User;

import java.io.Serializable;

public class StoryUser extends User implements Serializable {

	private static final long serialVersionUID = -7806500339420524117L;

	public StoryUser() {
		super();
	}

	/**
	 * Copies only the uid and raw nickname; avatar and other fields keep their defaults, unlike
	 * copy().
	 */
	public StoryUser(User user) {
		this.mUid = user.getUid();
		this.mNickname = user.getNickname();
	}

	public void setName(String name) {
		mNickname = name;
	}

	/**
	 * Redirected so that setting the id writes mUid, which keeps id-based callers and uid-based
	 * readers on one value.
	 */
	@Override
	public void setId(long id) {
		this.mUid = id;
	}

	public StoryUser(long id, String name) {
		super();
		this.mUid = id;
		this.mNickname = name;
	}

	/**
	 * Returns null for a null user; otherwise builds a new instance with the uid, the avatar and
	 * the display name from User.getDisplayName rather than the stored nickname.
	 */
	public static StoryUser copy(User user) {
		StoryUser tu;

		if (user == null) {
			tu = null;
		} else {
			tu = new StoryUser();
			tu.setUid(user.getUid());
			tu.setNickname(User.getDisplayName(user));
			tu.setAvatar(user.getAvatar());
		}

		return tu;
	}

	@Override
	public String toString() {
		return "StoryUser [mId=" + mId + ", mUid=" + mUid + ", mLoginType=" + mLoginType + ", mTelephone=" + mTelephone
				+ ", mUsername=" + mUsername + ", mSex=" + mSex + ", mDomain=" + mDomain + ", mGroupDomain="
				+ mGroupDomain + ", mResource=" + mResource + ", mPassword=" + mPassword + ", mEmail=" + mEmail
				+ ", mNickname=" + mNickname + ", mTruename=" + mTruename + ", mToken=" + mToken + ", mAddress="
				+ mAddress + ", mProvince=" + mProvince + ", mArea=" + mArea + ", mAvatar=" + mAvatar + ", mCity="
				+ mCity + ", mCurrentLocInfo=" + mCurrentLocInfo + ", mRemarkName=" + mRemarkName + ", mDistrictId="
				+ mDistrictId + ", mStatusType=" + mStatusType + ", mLetter=" + mLetter + ", mApplyStatus="
				+ mApplyStatus + ", mLoginStatus=" + mLoginStatus + ", mStatusMessage=" + mStatusMessage
				+ ", mStatusMode=" + mStatusMode + ", mPriority=" + mPriority + ", mCurrentAddress=" + mCurrentAddress
				+ ", mLocation=" + mLocation + ", mLastKnowLocation=" + mLastKnowLocation + ", mMomentCover="
				+ mMomentCover + ", mCode=" + mCode + ", mMsg=" + mMsg + "]";
	}
}
