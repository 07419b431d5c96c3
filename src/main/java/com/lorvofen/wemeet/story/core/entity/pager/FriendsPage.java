package com.lorvofen.wemeet.story.core.entity.pager;

import com.lorvofen.wemeet.core.entity.AbstractEntity;
import com.lorvofen.wemeet.story.core.entity.user.StoryFriend;

import java.util.ArrayList;
import java.util.List;

/**
 * The Class FriendsPage.
 */
public class FriendsPage extends AbstractEntity {
	
	/** The m items. */
	protected List<StoryFriend> mItems = new ArrayList<StoryFriend>();
	
	/** The m paging info. */
	protected PagingInfo mPagingInfo;
	
	/** The num. */
	protected int num;
	
	/**
	 * Gets the paging info.
	 *
	 * @return the paging info
	 */
	public PagingInfo getPagingInfo() {
		return mPagingInfo;
	}
	
	/**
	 * Gets the data.
	 *
	 * @return the data
	 */
	public List<StoryFriend> getData() {
		return mItems;
	}
	
	/**
	 * Sets the data.
	 *
	 * @param items the new data
	 */
	public void setData(List<StoryFriend> items) {
		// Keeps the caller's list by reference, and null is accepted.
		this.mItems = items;
	}
	
	/**
	 * Gets the num.
	 *
	 * @return the num
	 */
	public int getNum() {
		// num has no setter here, so it stays 0 unless a subclass sets it.
		return num;
	}

}
