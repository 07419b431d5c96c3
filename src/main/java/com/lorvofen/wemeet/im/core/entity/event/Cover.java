/*
 * Holds one cover image of an event: an image id, a local file path, a category, an add time and a
 * row id. Image URLs are not stored. They are rebuilt on each call from the image id, the CDN host
 * and the app's uuid, so both URLs stay empty until an image id is set.
 */
package com.lorvofen.wemeet.im.core.entity.event;

import com.lorvofen.wemeet.core.entity.AbstractEntity;
import com.lorvofen.wemeet.preference.WeMeetApplication;

import java.io.Serializable;

public class Cover extends AbstractEntity implements Serializable {
    private static final long serialVersionUID = -7710754700306648191L;
    private long _id;

    private String mImageId;
    private String mImageUrl;
    private String mImageThumbUrl;
    private int mCategory;
    private String mAddTime;
    private String mImageLocalUri;

    public Cover() {
    }

    public Cover(String mImageId) {
        this.mImageId = mImageId;
    }

    public void setId(long _id) {
        this._id = _id;
    }

    public long getId() {
        return _id;
    }

    public void setLocalUri(String localUri) {
        this.mImageLocalUri = localUri;
    }

    public String getImageId() {
        return mImageId;
    }

    /**
     * Returns an empty string when the image id is null or empty. Otherwise the URL carries the id
     * as fkey plus the app's uuid, and the stored mImageUrl plays no part.
     */
    public String getImageUrl(WeMeetApplication app) {
        String url = "";
        if (mImageId != null && !mImageId.equals("")) {
            url = WeMeetApplication.cdnHost + "/v1/activity/get_banner?fkey=" + mImageId
                    + "&app_uuid=" + app.getUuid();
        }
        return url;
    }

    public String getImageThumbUrl(WeMeetApplication app) {
        String url = "";
        if (mImageId != null && !mImageId.equals("")) {
            // Builds the same URL as getImageUrl, except that a literal T is put before the image
            // id in fkey.
            url = WeMeetApplication.cdnHost + "/v1/activity/get_banner?fkey=T" + mImageId
                    + "&app_uuid=" + app.getUuid();
        }
        return url;
    }

    /**
     * This setter and setCreate_time both write mAddTime, so whichever runs last wins.
     */
    public void setInsert_time(String add_time) {
        this.mAddTime = add_time;
    }

    public void setCreate_time(String add_time) {
        this.mAddTime = add_time;
    }

    public String getAddTime() {
        return mAddTime;
    }

    public void setImageUrl(String url) {
        this.mImageUrl = url;
    }

    public void setImageId(String id) {
        this.mImageId = id;
    }


    public void setImage_id(String id) {
        this.mImageId = id;
    }

    public void setCategory(int category) {
        this.mCategory = category;
    }

    public int getCategory() {
        return mCategory;
    }

    public String getLocalUri() {
        return mImageLocalUri;
    }

    @Override
    public String toString() {
        return "{image_id:" + mImageId + "}";
    }
}
