/*
 * Pairs an image id with its thumbnail path; loadThumbs stores these in a map keyed by image id.
 */
package com.lorvofen.wemeet.controller.im.photo;

public class ThumbItem
{
    private long mImageId;
    private String mImageUri;
    
    public long getImageId()
    {
        return mImageId;
    }
    
    public String getImageUri()
    {
        return mImageUri;
    }

    public void setImageId(long imageId)
    {
        mImageId = imageId;
    }
    
    public void setImageUri(String imageUri)
    {
        mImageUri = imageUri;
    }
    
    @Override
    public String toString()
    {
        // For example, id 42 with path /a.jpg gives "42-->/a.jpg".
        return mImageId + "-->" + mImageUri;
    }
}
