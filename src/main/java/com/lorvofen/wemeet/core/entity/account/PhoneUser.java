/*
 * Phone contact entry holding a nickname, sort letter, telephone and avatar URI through plain
 * getters and setters; every field starts as null.
 */
package com.lorvofen.wemeet.core.entity.account;

import com.lorvofen.wemeet.core.entity.AbstractEntity;

public class PhoneUser extends AbstractEntity {
	private String mNickname;
	private String mLetter;
	private String mTelephone;
	private String mAvatarUri;
	
	
		
	public String getAvatarUri() {
		return mAvatarUri;
	}

	public String getLetter() {
		return mLetter;
	}

	public String getNickname() {
		return mNickname;
	}

	public String getTelephone() {
		return mTelephone;
	}

	public void setAvatarUri(String avatarUri) {
		this.mAvatarUri = avatarUri;
	}

	public void setLetter(String letter) {
		this.mLetter = letter;
	}
	
	public void setNickname(String nickname) {
		this.mNickname = nickname;
	}
		
	public void setTelephone(String telephone) {
		this.mTelephone = telephone;
	}

	
	@Override
	public String toString() {
		// Only nickname and telephone are printed; the letter and avatar URI are left out, and
		// unset fields print as "null".
		return "{nickname:" + mNickname + ", telephone:" + mTelephone + "}";
	}
}
