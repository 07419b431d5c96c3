/*
 * Carries a batch of Cover objects with a sync version string and a timestamp; setCovers and
 * setImages both store the given array reference directly, and the last call wins.
 */
package com.lorvofen.wemeet.core.entity.event;

import com.lorvofen.wemeet.core.entity.AbstractEntity;

public class CoverWrapper extends AbstractEntity {
	
	private Cover[] mCovers;
	private String mSyncVersion;
	private long mTimestamp;

	public Cover[] getCovers() {
		return mCovers;
	}
	
	public long getTimestamp() {
		return mTimestamp;
	}

	public String getVersion() {
		return mSyncVersion;
	}

	public void setCovers(Cover[] article) {
		this.mCovers = article;
	}
	
	public void setImages(Cover[] images) {
		this.mCovers = images;
	}
	
	public void setTimestamp(long stamp) {
		this.mTimestamp = stamp;
	}
	
	public void setVersion(String version) {
		this.mSyncVersion = version;
	}
}
