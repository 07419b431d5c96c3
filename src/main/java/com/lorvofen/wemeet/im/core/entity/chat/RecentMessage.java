/*
 * Extends the shared message with a weight, an optional Group and an at flag, each filled in by a
 * setter.
 */
package com.lorvofen.wemeet.im.core.entity.chat;

import com.lorvofen.wemeet.im.core.entity.meet.Group;

public class RecentMessage extends AbstractMessage {
	private int mWeight;
	private Group mGroup;

	private boolean isAt;

	public Group getGroup() {
		return mGroup;
	}

	public void setGroup(Group group) {
		mGroup = group;
	}

	public void setWeight(int weight) {
		mWeight = weight;
	}

	public int getWeight() {
		return mWeight;
	}

	public boolean isAt() {
		return isAt;
	}

	/**
	 * Only 1 gives true; 0, 2 or -1 all give false.
	 */
	public void setIfAt(int isAt) {
		this.isAt = isAt == 1 ? true : false;
	}

}
