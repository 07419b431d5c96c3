package com.lorvofen.wemeet.story.core.entity.pager;

import com.lorvofen.wemeet.core.entity.AbstractEntity;
import com.lorvofen.wemeet.story.core.entity.story.Feed;

import java.util.ArrayList;
import java.util.List;

/**
 * The Class Page.
 */
public class Page extends AbstractEntity {

	/** The m items. */
	protected List<Feed> mItems = new ArrayList<Feed>();
	
	/** The m paging info. */
	protected PagingInfo mPagingInfo;
	
	/** The m total count. */
	protected int mTotalCount;
	
	/**
	 * Gets the paging info.
	 *
	 * @return the paging info
	 */
	public PagingInfo getPagingInfo() {
		return mPagingInfo;
	}
	
	/**
	 * Sets the paging.
	 *
	 * @param paging the new paging
	 */
	public void setPaging(PagingInfo paging) {
		this.mPagingInfo = paging;
	}
	
	/**
	 * Gets the feeds.
	 *
	 * @return the feeds
	 */
	public List<Feed> getFeeds() {
		// Starts as an empty list, so it is not null unless setFeeds was given null.
		return mItems;
	}
	
	/**
	 * Sets the feeds.
	 *
	 * @param feeds the new feeds
	 */
	public void setFeeds(List<Feed> feeds) {
		this.mItems = feeds;
	}
	
	/**
	 * Sets the count.
	 *
	 * @param c the new count
	 */
	public void setCount(int c) {
		// Stores a count that may differ from the number of feeds in the list.
		this.mTotalCount = c;
	}

	/**
	 * Gets the count.
	 *
	 * @return the count
	 */
	public int getCount() {
		return mTotalCount;
	}
}
