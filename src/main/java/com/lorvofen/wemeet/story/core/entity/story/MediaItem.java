/*
 * Describes one image or video: its storage file key, local URIs, original size, format, duration
 * and ids. Most URL builders join the current Config domain from QiniuConfigHolder with a file
 * key. Thumbnail builders also add a Config template, sized for the screen or for an explicit
 * width and height. The instance getOriginImageUrl uses WeMeetApplication.cdnCacheHost instead.
 * Equality and hashing depend only on the original local URI.
 */
package com.lorvofen.wemeet.story.core.entity.story;

import com.lorvofen.wemeet.preference.WeMeetApplication;
import com.lorvofen.wemeet.story.core.QiniuConfigHolder;
import com.lorvofen.wemeet.story.core.entity.qiniu.Config;

import java.io.Serializable;

public class MediaItem implements Serializable {

    /**
     * Status constants; mStatus starts at STATUS_INIT.
     */
    public static final int STATUS_COMPLETE = 3;
    public static final int STATUS_INIT = 1;
    public static final int STATUS_PROGRESS = 2;
    private static final long serialVersionUID = -771955333672247420L;
    private String id;
    protected String mFkey;
    protected String mOriginLocalUri;
    protected String mThumbLocalUri;
    private int mOriginWidth;
    private int mOriginHeight;
    protected Format mFormat;
    private long mImageId;
    /**
     * type: 0 - image; 1 - video
     */
    private int mType = 0;
    private int mTimeLength = 0;
    private int mStatus = STATUS_INIT;

    public void setType(int type) {
        mType = type;
    }

    public int getType() {
        return mType;
    }

    /**
     * Null or empty gives unknow. Otherwise the text must match a constant exactly: jpeg maps to
     * jpeg, while JPEG or jpg makes valueOf throw and falls back to unknow.
     */
    public void setFormat(String f) {
        try {
            if (f == null || f.equals("")) {
                mFormat = Format.unknow;
            } else {
                mFormat = Format.valueOf(f);
            }
        } catch (Exception e) {
            mFormat = Format.unknow;
            e.printStackTrace();
        }
    }

    /**
     * setTtl writes the same field.
     */
    public void setTimeLength(int t) {
        mTimeLength = t;
    }

    public void setTtl(int t) {
        mTimeLength = t;
    }

    public int getTimeLength() {
        return mTimeLength;
    }

    public Format getFormat() {
        return mFormat;
    }

    public void setOrigin_width(int width) {
        this.mOriginWidth = width;
    }

    public void setOrigin_height(int height) {
        this.mOriginHeight = height;
    }

    /**
     * Sets the numeric image id. The String overload of setImageId writes the separate id field
     * instead, the same as setId.
     */
    public void setImageId(long imageId) {
        this.mImageId = imageId;
    }

    public long getImageId() {
        return mImageId;
    }

    public void setFkey(String fkey) {
        this.mFkey = fkey;
    }

    public String getImageFkey() {
        return mFkey;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setImageId(String id) {
        this.id = id;
    }

    public void setOriginLocalUri(String url) {
        mOriginLocalUri = url;
    }

    public void setThumbLocalUri(String url) {
        mThumbLocalUri = url;
    }

    public String getId() {
        return id;
    }

    public String getOriginalLocalUri() {
        return mOriginLocalUri;
    }

    public String getThumbLocalUri() {
        return mThumbLocalUri;
    }

    public int getWidth() {
        return mOriginWidth;
    }

    public int getHeight() {
        return mOriginHeight;
    }

    /**
     * Builds the URL on cdnCacheHost with the key as the fkey query parameter. The static
     * getOriginImageUrl(String) uses the Config domain instead, so the two take their host from
     * different sources.
     */
    public String getOriginImageUrl() {
        return WeMeetApplication.cdnCacheHost + "/v1/feed/get_file?fkey=" + mFkey;
    }

    /**
     * Joins domain, key and the picture thumbnail template sized to the screen. With domain
     * "files/", key "k1" and template "?w=(W)&h=(H)" on a 1080x1920 screen, the result is
     * "files/k1?w=1080&h=1920".
     */
    public String getImageUrl(WeMeetApplication app) {
        Config c = QiniuConfigHolder.getInstance().getConfig();

        return c.getDomain()
                + mFkey
                + c.getPicThumbnail(app.getScreenWidth(),
                app.getScreenHeight());
    }

    public static String getImageUrl(String fkey, WeMeetApplication app) {
        Config c = QiniuConfigHolder.getInstance().getConfig();

        return c.getDomain()
                + fkey
                + c.getPicThumbnail(app.getScreenWidth(),
                app.getScreenHeight());
    }

    /**
     * Same as getImageUrl, but with the video thumbnail template.
     */
    public static String getVideoThumbImageUrl(String fkey, WeMeetApplication app) {
        Config c = QiniuConfigHolder.getInstance().getConfig();

        return c.getDomain()
                + fkey
                + c.getVideoThumbnail(app.getScreenWidth(),
                app.getScreenHeight());
    }

    public static String getThumbImageUrl(String fkey, int width, int height) {
        Config c = QiniuConfigHolder.getInstance().getConfig();

        return c.getDomain()
                + fkey
                + c.getPicThumbnail(width, height);
    }

    public static String getVideoThumbImageUrl(String fkey, int width, int height ) {
        Config c = QiniuConfigHolder.getInstance().getConfig();
        return c.getDomain()
                + fkey
                + c.getVideoThumbnail(width, height);
    }

    public static String getOriginImageUrl(String fkey) {
        return QiniuConfigHolder.getInstance().getConfig().getDomain()
                + fkey;
    }

    /**
     * Fixed 320 by 320 picture thumbnail for this item's key.
     */
    public String getThumbImageUrl() {
        Config c = QiniuConfigHolder.getInstance().getConfig();
        return c.getDomain() + mFkey
                + c.getPicThumbnail(320, 320);
    }

    /**
     * Domain plus key with no template, the same form as the static getOriginImageUrl.
     */
    public String getVideoUrl(){
        Config c = QiniuConfigHolder.getInstance().getConfig();

        return c.getDomain() + mFkey;
    }

    /**
     * The constant names are lowercase, so setFormat maps only lowercase names.
     */
    public static enum Format {
        jpeg, png, gif, avi, mp4, mov, unknow
    }

    /**
     * Two MediaItems are equal when they share a non-null local URI; the argument may also be
     * compared to the local URI string. hashCode follows the local URI.
     */
    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (o == null) {
            return false;
        }
        // An item with a null local URI equals only itself, through the identity check above;
        // hashCode gives 0 for it.
        if (o instanceof MediaItem) {
            return mOriginLocalUri != null && mOriginLocalUri.equals(((MediaItem) o).mOriginLocalUri);
        }
        return o.equals(mOriginLocalUri) || o.equals(getOriginalLocalUri());
    }

    @Override
    public int hashCode() {
        return mOriginLocalUri == null ? 0 : mOriginLocalUri.hashCode();
    }

    @Override
    public String toString() {
        return "MediaItem [id=" + id + ", mFkey=" + mFkey
                + ", mOriginLocalUri=" + mOriginLocalUri + ", mThumbLocalUri="
                + mThumbLocalUri + ", mOriginWidth=" + mOriginWidth
                + ", mOriginHeight=" + mOriginHeight + ", mFormat=" + mFormat
                + ", mImageId=" + mImageId + ", mType=" + mType
                + ", mTimeLength=" + mTimeLength + ", mStatus=" + mStatus + "]";
    }
}
