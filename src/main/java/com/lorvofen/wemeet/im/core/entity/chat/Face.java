/*
 * Describes one face entry by id, name, resource id and thumbnail resource id. Each instance can
 * also serve as a Comparator that orders faces by id.
 */
package com.lorvofen.wemeet.im.core.entity.chat;

import java.util.Comparator;

public class Face implements Comparator<Face> {

	private int mId;
	private int mResId;
	private String mName;
	private int mThumbResId;
	
	public Face() {
	}

	/**
	 * Leaves the id at 0 until setId is called.
	 */
	public Face(String name, int resId, int thumbResId) {
		
	    mName = name;
	    mResId = resId;
	    mThumbResId = thumbResId;
	}
	
	public void setId(int id) {
		mId = id;
	}
	
	public int getId() {
		return mId;
	}
	
	public void setName(String name) {
		mName = name;
	}
	
	public String getName() {
		return mName;
	}
		
	public void setResId(int resId) {
		mResId = resId;
	}
	
	public void setResIdStr(String idStr) {
	}

	public int getResId() {
		return mResId;
	}

	public int getThumbResId() {
		return mThumbResId;
	}

	/**
	 * Comparing instead of subtracting ids avoids overflow at extremes such as Integer.MIN_VALUE.
	 */
	@Override
	public int compare(Face f1, Face f2) {
		// Orders faces by ascending id.
		return f1.getId() < f2.getId() ? -1 : (f1.getId() == f2.getId() ? 0 : 1);
	}
}
