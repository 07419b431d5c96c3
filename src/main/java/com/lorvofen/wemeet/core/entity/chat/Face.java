/*
 * Describes one face image by name, resource id, thumbnail resource id and an id, and also serves
 * as a Comparator over faces. The three-argument constructor leaves the id at 0 until setId is
 * called, so faces sorted before that compare as equal.
 */
package com.lorvofen.wemeet.core.entity.chat;

import java.util.Comparator;

/**
 * The comparator orders faces by ascending id.
 */
public class Face implements Comparator<Face> {

	private String mName;
	private int mResId;
	private int mId;

	public Face() {

	}

	public Face(String name, int resId, int thumbResId) {
		mName = name;
		mResId = resId;

		mThumbResId = thumbResId;
	}

	@Override
	public int compare(Face face1, Face face2) {
		return Integer.compare(face1.getId(), face2.getId());
	}

	public int getId() {
		return mId;
	}

	public String getName() {
		return mName;
	}

	public int getResId() {
		return mResId;
	}

	public int getThumbResId() {
		return mThumbResId;
	}

	private int mThumbResId;

	public void setId(int id) {
		mId = id;
	}

	public void setName(String name) {
		mName = name;
	}

	public void setResId(int resId) {
		mResId = resId;
	}

	
	public void setResIdStr(String resIdStr) {
	}

}
