/*
 * Holds the data used to share an event: title, summary, image URL, original URL, short URL and
 * share id. Setter names differ from the getter names: setUrl_md5 fills the value returned by
 * getShortUrl, setImage_path fills getImageUrl, and setOriginal_url fills getOriginUrl.
 */
package com.lorvofen.wemeet.core.entity.event;

import com.lorvofen.wemeet.core.entity.AbstractEntity;

public class Share extends AbstractEntity{

	private String mImageUrl;
	private String mOriginUrl;
	private int mShareId;
	private String mShortUrl;
	private String mSummary;
	private String mTitle;
	
	public String getImageUrl() {
		return mImageUrl;
	}

	public String getOriginUrl() {
		return mOriginUrl;
	}

	public int getShareId() {
		return mShareId;
	}

	public String getShortUrl() {
		return mShortUrl;
	}

	public String getSummary() {
		return mSummary;
	}

	public String getTitle() {
		return mTitle;
	}
	
	public void setId(int id) {
		this.mShareId = id;
	}

	public void setImage_path(String imageUrl) {
		this.mImageUrl =  imageUrl;
	}
	
	public void setOriginal_url(String originUrl) {
		this.mOriginUrl = originUrl;
	}

	public void setSummary(String summary) {
		this.mSummary = summary;
	}
	
	public void setTitle(String title) {
		this.mTitle = title;
	}

	public void setUrl_md5(String shortUrl) {
		this.mShortUrl = shortUrl;
	}
	
}
