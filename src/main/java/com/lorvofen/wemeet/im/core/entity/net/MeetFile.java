/*
 * Carries the key of a stored file alongside the inherited result data, code and message.
 */
package com.lorvofen.wemeet.im.core.entity.net;

import com.lorvofen.wemeet.core.entity.Result;

public class MeetFile extends Result {
	
	/**
	 * Avatar type codes are kept as strings, one per owner kind named by each constant.
	 */
	public static final String AVATAR_TYPE_USER = "1";
	public static final String AVATAR_TYPE_FAMILY = "2";
	public static final String AVATAR_TYPE_ORG = "3";
	public static final String AVATAR_TYPE_CHILD = "4";
	
	private String mFileKey;

	public String getFileKey() {
		return mFileKey;
	}

	/**
	 * The setter and getter use different names, Fkey and FileKey, for the same field.
	 */
	public void setFkey(String fileKey) {
		mFileKey = fileKey;
	}

	@Override
	public String toString() {
		return "MeetFile [mFileKey=" + mFileKey + ", mData=" + mData
				+ ", mCode=" + mCode + ", mMsg=" + mMsg + "]";
	}

}
