/*
 * Holds one event cover image: an image key, an optional local file path, a category, an add time
 * and a row id. It builds remote full-size and thumbnail URLs from the key plus the application's
 * uuid. It is Serializable so it can travel inside a serialized Event.
 */
package com.lorvofen.wemeet.core.entity.event;

import com.lorvofen.wemeet.core.entity.AbstractEntity;
import com.lorvofen.wemeet.preference.WeMeetApplication;

import java.io.Serializable;

public class Cover extends AbstractEntity implements Serializable{

	/**
	 * 活动Cover
	 */
	private static final long serialVersionUID = -7710754700306648191L;
	private String mImageId;
	private String mImageUrl;
	private String mImageLocalUri;
	private String mAddTime;
	private int mCategory;
	private long _id;
	private String mImageThumbUrl;
	
	public Cover(){}
	
	public Cover(String imageId){
		this.mImageId = imageId;
	}
	
	
	public String getAddTime() {
		return mAddTime;
	}

	public int getCategory() {
		return mCategory;
	}
	
	public long getId() {
		return _id;
	}

	public String getImageId(){
		return mImageId;
	}
	
	// thumbnail keys are the image key prefixed with "T"
	public String getImageThumbUrl(WeMeetApplication app){
		String temp = "";
		if( mImageId != null && !mImageId.equals("")){
			String imageId = "T" + mImageId;
			temp = "http://cdn.example/v1/activity/get_banner?fkey=" + imageId + "&app_uuid=" + app.getUuid();
		}
		return temp;
	}
	
	/**
	 * Same rule as the thumbnail, using the raw key: an empty or null key gives an empty string,
	 * and otherwise app must not be null.
	 */
	public String getImageUrl(WeMeetApplication app){
		String temp = "";
		if( mImageId != null && !mImageId.equals("")){
			 temp = "http://cdn.example/v1/activity/get_banner?fkey=" + mImageId + "&app_uuid=" + app.getUuid();
		}
		return temp;
	}
	
	public String getLocalUri(){
		return this.mImageLocalUri;
	}
	
	public void setCategory(int category) {
		this.mCategory = category;
	}
	
	/**
	 * setCreate_time and setInsert_time both write the same add-time field, so whichever is called
	 * last wins.
	 */
	public void setCreate_time(String addTime) {
		this.mAddTime = addTime;
	}
	
	public void setId(long id) {
		this._id = id;
	}

	public void setImageId(String imageId) {
		this.mImageId = imageId;
	}
	
	public void setImageUrl(String imageUrl) {
		this.mImageUrl = imageUrl;
	}

	/**
	 * A second name for setImageId; both write the same key field.
	 */
	public void setImage_id(String imageId) {
		this.mImageId = imageId;
	}

	public void setInsert_time(String addTime) {
		this.mAddTime = addTime;
	}

	public void setLocalUri(String uri){
		this.mImageLocalUri = uri;
	}
	
	@Override
	public String toString() {
		return "{image_id:"+ mImageId +"}";
	}
}
