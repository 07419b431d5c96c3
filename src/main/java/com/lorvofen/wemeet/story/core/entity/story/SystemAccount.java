/*
 * Holds one account record as plain fields with getters and setters, and builds the avatar
 * download URL for a file key. The instance fields are independent of each other, and the static
 * URL helper reads only its arguments and the application's CDN host, login token and uuid.
 */
package com.lorvofen.wemeet.story.core.entity.story;

import com.lorvofen.wemeet.core.entity.AbstractEntity;
import com.lorvofen.wemeet.preference.WeMeetApplication;

import java.io.Serializable;

public class SystemAccount extends AbstractEntity implements Serializable {
	
	private static final long serialVersionUID = 1L;
	private String uid;// 系统账号
	public void setUid(String uid) {
		this.uid = uid;
	}
	public String getUid() {
		return uid;
	}
	private String type;
	public void setType(String type) {
		this.type = type;
	}
	public String getType() {
		return type;
	}
	private String nickname;// 系统账号昵称
	public void setNickname(String nickname) {
		this.nickname = nickname;
	}
	public String getNickname() {
		return nickname;
	}
	private String avatar1;// 系统账号头像文件标识
	public void setAvatar1(String avatar1) {
		this.avatar1 = avatar1;
	}
	public String getAvatar1() {
		return avatar1;
	}
	private String avatar2;// 系统账号头像文件标识
	public void setAvatar2(String avatar2) {
		this.avatar2 = avatar2;
	}
	public String getAvatar2() {
		return avatar2;
	}
	private String timestamp;
	public void setTimestamp(String timestamp) {
		this.timestamp = timestamp;
	}
	public String getTimestamp() {
		return timestamp;
	}
	private int state;
	public void setState(int state) {
		this.state = state;
	}
	public int getState() {
		return state;
	}
	
	/**
	 * Defaults to "#" until setLetter replaces it, so getLetter never returns null unless null is
	 * passed in.
	 */
	private String mLetter = "#";

	public String getLetter() {
		return mLetter;
	}

	public void setLetter(String letter) {
		mLetter = letter;
	}
	
	/**
	 * Concatenates the CDN host, the fixed avatar path, then picKey, the logged-in user's token
	 * and the app uuid as query parameters; for picKey "abc" the result is cdnHost +
	 * "/v1/get_avatar/?fkey=abc&token=<token>&app_uuid=<uuid>". A logged-in user is required,
	 * since its token is read directly.
	 */
	public static String getThumbPhotoUrl(String picKey, WeMeetApplication application) {
		return WeMeetApplication.cdnHost + "/v1/get_avatar/?fkey="
				+ picKey + "&token=" + application.getLoginUser().getToken()
				+ "&app_uuid=" + application.getUuid();
	}

	@Override
	public String toString() {
		return "SystemAccount [mLetter=" + mLetter + ", uid=" + uid + ", type=" + type + ", nickname=" + nickname
				+ ", avatar1=" + avatar1 + ", avatar2=" + avatar2 + ", timestamp=" + timestamp + ", state=" + state
				+ "]";
	}
}
