/*
 * Serializable entry for one follower, carrying uid, phone, nickname, avatar key and a both value,
 * plus a static builder for the follower photo URL.
 */
package com.lorvofen.wemeet.im.core.entity.meet;

import com.lorvofen.wemeet.core.entity.AbstractEntity;
import com.lorvofen.wemeet.preference.WeMeetApplication;

import java.io.Serializable;

public class FansUser extends AbstractEntity implements Serializable{
	private static final long serialVersionUID = 1L;
	
	protected String number;
	protected long uid=0;
	protected String telephone;
	protected String nickname;
	protected String avatar;
	protected String both;
	
	/**
	 * The fanscount accessors read and write the field called number.
	 */
	public String getFanscount() {
		return number;
	}
	public void setFanscount(String fanscount) {
		this.number = fanscount;
	}
	public long getUid() {
		return uid;
	}
	public void setUid(long uid) {
		this.uid = uid;
	}
	public String getTelephone() {
		return telephone;
	}
	public void setTelephone(String telephone) {
		this.telephone = telephone;
	}
	public String getNickname() {
		return nickname;
	}
	public void setNickname(String nickname) {
		this.nickname = nickname;
	}
	public String getAvatar() {
		return avatar;
	}
	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}
	public String getBoth() {
		return both;
	}
	public void setBoth(String both) {
		this.both = both;
	}
	public static long getSerialversionuid() {
		return serialVersionUID;
	}
	
	/**
	 * Builds the URL by plain concatenation of the CDN host, a path ending in a slash, the key as
	 * given with no empty check, the current login user's token and the app uuid. Unlike the Group
	 * and Child builders, it always returns a URL.
	 */
	public static String getFansPhotoUrl(String fkey,WeMeetApplication application){
		return WeMeetApplication.cdnHost+"/v1/get_avatar/?fkey=" + fkey
				+ "&token=" + application.getLoginUser().getToken()
				+ "&app_uuid=" + application.getUuid();
	}
	
	@Override
	public String toString() {
		return "FansUser [number=" + number + ", uid=" + uid
				+ ", telephone=" + telephone + ", nickname=" + nickname
				+ ", avatar=" + avatar + ", both=" + both + "]";
	}
}
