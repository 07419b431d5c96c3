/*
 * Holds what is needed to share something: an id, a title, a summary, an image URL, the original
 * URL and a short URL. Setter and getter names differ, so values go in through setId,
 * setImage_path, setOriginal_url and setUrl_md5. They come out through getShareId, getImageUrl,
 * getOriginUrl and getShortUrl.
 */
package com.lorvofen.wemeet.im.core.entity.event;

import com.lorvofen.wemeet.core.entity.AbstractEntity;

public class Share extends AbstractEntity {

    private int mShareId;
    private String mTitle;
    private String mSummary;
    private String mImageUrl;
    private String mOriginUrl;
    private String mShortUrl;

    public Share() {

    }

    public void setId(int id) {
        mShareId = id;
    }

    public int getShareId() {
        return mShareId;
    }

    public void setTitle(String title) {
        this.mTitle = title;
    }

    public String getTitle() {
        return this.mTitle;
    }

    public void setSummary(String summary) {
        this.mSummary = summary;
    }

    public String getSummary() {
        return this.mSummary;
    }

    public void setImage_path(String imageUrl) {
        this.mImageUrl = imageUrl;
    }

    public String getImageUrl() {
        return this.mImageUrl;
    }

    public void setOriginal_url(String originUrl) {
        this.mOriginUrl = originUrl;
    }

    public String getOriginUrl() {
        return this.mOriginUrl;
    }

    /**
     * The value given here is what getShortUrl returns.
     */
    public void setUrl_md5(String shortUrl) {
        this.mShortUrl = shortUrl;
    }

    public String getShortUrl() {
        return this.mShortUrl;
    }
}
