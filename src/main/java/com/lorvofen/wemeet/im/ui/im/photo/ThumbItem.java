/*
 * Holds the id and file path of one image; toString gives "id-->path", for example
 * "42-->/sdcard/a.jpg".
 */
package com.lorvofen.wemeet.im.ui.im.photo;

public class ThumbItem {

    private long mImageId;
    private String mImageUri;

    public void setImageId(long imageId) {
        this.mImageId = imageId;
    }

    public long getImageId() {
        return this.mImageId;
    }

    public void setImageUri(String imageUri) {
        this.mImageUri = imageUri;
    }

    public String getImageUri() {
        return this.mImageUri;
    }

    @Override
    public String toString() {
        return this.mImageId + "-->" + this.mImageUri;
    }

}
