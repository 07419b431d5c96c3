/*
 * A serializable pair of thumbnail and original image paths, plus a selected flag. The chooser
 * builds one from preview-screen result extras.
 */
package com.lorvofen.wemeet.controller.im.photo;

import java.io.Serializable;

public class AlbumPhoto implements Serializable {

	private static final long serialVersionUID = -8514070023744718212L;
	
	private String thumbPath;
	private String originPath;
	private boolean mIsSelected = false;
	
	public AlbumPhoto(String thumbPath, String originPath) {
		this.thumbPath = thumbPath;
		this.originPath = originPath;
	}
	
	@Override
	public boolean equals(Object o) {
		// Calls the argument's equals with originPath, so a String holding the same original path
		// compares equal.
		return o.equals(originPath);
	}
	
	public String getOriginPath() {
		return originPath;
	}
	
	public String getThumbPath() {
		return thumbPath;
	}
	
	public boolean isSelected() {
		return mIsSelected;
	}
	
	public void setSelected(boolean isSelected) {
		mIsSelected = isSelected;
	}
}
