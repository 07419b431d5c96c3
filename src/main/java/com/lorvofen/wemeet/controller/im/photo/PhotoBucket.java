/*
 * Holds one image folder for the chooser: its id, display name, cover image and photo count.
 * loadBuckets creates one per bucket id and increments the count for each further row of that
 * bucket.
 */
package com.lorvofen.wemeet.controller.im.photo;

public class PhotoBucket
{
    /**
     * For the default bucket, 0 means no cover has been chosen yet. loadBuckets replaces it with
     * the first photo's id.
     */
    private long mImageId;
    /**
     * Cover image path: a thumbnail path when one is known, otherwise the full image path.
     */
    private String mImageUri;
    private String mBucketId;
    private String mBucketName;
    private int mCount;
    
    public String getBucketId()
    {
        return mBucketId;
    }
    
    public String getBucketName()
    {
        return mBucketName;
    }
    
    public long getImageId()
    {
        return mImageId;
    }
    
    public String getImageUri()
    {
        return mImageUri;
    }

	public int getPhotoNum() {
		return mCount;
	}

    public void setBucketId(String bucketId)
    {
        mBucketId = bucketId;
    }
    
    public void setBucketName(String bucketName)
    {
        mBucketName = bucketName;
    }
    
    public void setImageId(long imageId)
    {
        mImageId = imageId;
    }
    
    public void setImageUri(String imageUri)
    {
        mImageUri = imageUri;
    }

	public void setPhotoNum(int size) {
		mCount = size;
	}
	
	@Override
	public String toString(){
		// Gives "id,name", for example "0," followed by the default bucket's name.
		return mBucketId + "," + mBucketName;
	}
}
