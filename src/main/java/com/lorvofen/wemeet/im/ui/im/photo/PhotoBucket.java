/*
 * Holds one album for BucketAdapter: its id and name, its photo count, and the id and file path of
 * the image used as its cover. Unset fields stay null or 0, and toString joins id and name with a
 * comma, for example "12,Camera".
 */
package com.lorvofen.wemeet.im.ui.im.photo;

public class PhotoBucket {

    private long mImageId;
    private String mImageUri;
    private String mBucketId;
    private String mBucketName;
    /**
     * Returned by getPhotoNum; BucketAdapter shows it except for bucket "0".
     */
    private int mCount;

    public void setPhotoNum(int count) {
        this.mCount = count;
    }

    public int getPhotoNum() {
        return this.mCount;
    }

    public void setImageId(long imageId) {
        this.mImageId = imageId;
    }

    public void setImageUri(String imageUri) {
        this.mImageUri = imageUri;
    }

    public void setBucketId(String bucketId) {
        this.mBucketId = bucketId;
    }

    public void setBucketName(String bucketName) {
        this.mBucketName = bucketName;
    }

    public long getImageId() {
        return mImageId;
    }

    public String getBucketId() {
        return mBucketId;
    }

    public String getBucketName() {
        return mBucketName;
    }

    public String getImageUri() {
        return mImageUri;
    }

    @Override
    public String toString() {
        return this.mBucketId + "," + this.mBucketName;
    }
}
