/*
 * Pairs a user id with a list of Feed entries. The list is stored and returned as given, and
 * toString prints the uid and the list.
 */
package com.lorvofen.wemeet.story.core.entity.story;

import com.lorvofen.wemeet.core.entity.AbstractEntity;

import java.util.List;

public class HotChannal extends AbstractEntity {

	private long mUid;
    private List<Feed> mStory_list;

    public long getUid() {
		return mUid;
	}

	public void setUid(long uid) {
		this.mUid = uid;
	}

	public List<Feed> getStory_list() {
		return mStory_list;
	}

	public void setStory_list(List<Feed> mStory_list) {
		this.mStory_list = mStory_list;
	}

	@Override
	public String toString() {
		return "HotChannal [mUid=" + mUid + ", mStory_lists="
				+ mStory_list + "]";
	}

}
