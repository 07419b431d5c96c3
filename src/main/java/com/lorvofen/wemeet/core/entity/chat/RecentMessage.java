/*
 * Base message extended with its group, a weight and an at flag. All three are set through setters
 * after construction.
 */
package com.lorvofen.wemeet.core.entity.chat;

import com.lorvofen.wemeet.core.entity.meet.Group;

public class RecentMessage extends AbstractMessage {

	private Group mGroup;
	private int mWeight;
	private boolean isAt;

	public Group getGroup() {
		return mGroup;
	}

	public int getWeight() {
		return mWeight;
	}

	public boolean isAt() {
		return isAt;
	}

	public void setGroup(Group group) {
		mGroup = group;
	}


	/**
	 * Only a flag of exactly 1 sets the at state; 0, 2 or any other value clears it.
	 */
	public void setIfAt(int flag) {
		isAt = (flag == 1);

	}

	public void setWeight(int weight) {
		mWeight = weight;
	}
	

}
