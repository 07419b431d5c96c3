/*
 * Serializable record of one picked image, holding its MediaStore id, thumbnail path, original
 * path and a selection flag; it is passed from the album grid back to the caller in the result
 * Intent.
 */
package com.lorvofen.wemeet.im.ui.im.photo;

import java.io.Serializable;

public class AlbumPhoto implements Serializable {

	private static final long serialVersionUID = -8514070023744718212L;
	private boolean mIsSelected = false;
	private String originPath;
	private String thumbPath;
	private long mImageID;

	public AlbumPhoto(long imageID, String thumbnailPath, String originalPath) {
		this.thumbPath = thumbnailPath;
		this.originPath = originalPath;
		this.mImageID = imageID;
	}

	/**
	 * Leaves the image id at 0.
	 */
	public AlbumPhoto(String thumbnailPath, String originalPath) {
		this.thumbPath = thumbnailPath;
		this.originPath = originalPath;
	}

	public long getImageId() {
		return mImageID;
	}

	public void setSelected(boolean isSelected) {
		this.mIsSelected = isSelected;
	}

	public String getOriginPath() {
		return originPath;
	}

	public String getThumbPath() {
		return thumbPath;
	}

	@Override
	public boolean equals(Object o) {
		// Only the original path decides equality. For photos a and b, a.equals(b) calls
		// b.equals(a's path), which tests that String against b's path, so two photos with the
		// same original path are equal and a null path is never equal.
		return originPath != null && o != null ? o.equals(originPath) : false;
	}

	public boolean isSelected() {
		return mIsSelected;
	}

	@Override
	public String toString() {
		return "AlbumPhoto [mIsSelected=" + mIsSelected + ", thumbPath=" + thumbPath + ", originPath=" + originPath + "]";
	}

}
