package com.lorvofen.wemeet.story.core.entity.pager;

import com.lorvofen.wemeet.core.entity.AbstractEntity;
import com.lorvofen.wemeet.story.core.entity.story.Views;

import java.util.ArrayList;
import java.util.List;

/**
 * The Class ViewsPage.
 */
public class ViewsPage extends AbstractEntity {
	
	/** The m total count. */
	protected int mTotalCount = 0;
	
	/** The m paging info. */
	protected PagingInfo mPagingInfo;
	
	/** The m items. */
	protected List<Views> mItems = new ArrayList<Views>();
	
	
	/**
	 * Gets the paging info.
	 *
	 * @return the paging info
	 */
	public PagingInfo getPagingInfo() {
		// Null until setPaging is called.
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
	 * Gets the views.
	 *
	 * @return the views
	 */
	public List<Views> getViews() {
		return mItems;
	}
	
	/**
	 * Sets the views.
	 *
	 * @param v the new views
	 */
	public void setViews(List<Views> v) {
		// Keeps the caller's list by reference, and null replaces the initial empty list.
		this.mItems = v;
	}
	
	/**
	 * Gets the total count.
	 *
	 * @return the total count
	 */
	public int getTotalCount() {
		return mTotalCount;
	}

	/**
	 * Sets the total_count.
	 *
	 * @param c the new total_count
	 */
	public void setTotal_count(int c) {
		// This total is kept apart from mItems, so it is not updated when the list changes.
		this.mTotalCount = c;
	}
}
