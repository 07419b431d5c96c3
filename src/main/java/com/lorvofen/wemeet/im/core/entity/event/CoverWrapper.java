/*
 * Carries an array of covers together with a timestamp and a sync version string. The array is
 * kept by reference, and setCovers and setImages both fill the same field.
 */
package com.lorvofen.wemeet.im.core.entity.event;

import com.lorvofen.wemeet.core.entity.AbstractEntity;

public class CoverWrapper extends AbstractEntity {

    private Cover[] mCovers;
    private long mTimestamp;
    private String mSyncVersion;

    public CoverWrapper() {

    }

    public void setCovers(Cover[] covers) {
        this.mCovers = covers;
    }

    public void setImages(Cover[] covers) {
        this.mCovers = covers;
    }

    public Cover[] getCovers() {
        return mCovers;
    }

    public void setTimestamp(long timestamp) {
        this.mTimestamp = timestamp;
    }

    public long getTimestamp() {
        return mTimestamp;
    }

    /**
     * The version is stored exactly as given and is read back only through getVersion.
     */
    public void setVersion(String version) {
        this.mSyncVersion = version;
    }

    public String getVersion() {
        return mSyncVersion;
    }
}
