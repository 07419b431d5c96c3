package com.lorvofen.wemeet.story.core.entity.pager;

import com.lorvofen.wemeet.core.entity.AbstractEntity;
import com.lorvofen.wemeet.story.core.entity.story.Comment;

import java.util.ArrayList;
import java.util.List;

/**
 * The Class CommentsPage.
 */
public class CommentsPage extends AbstractEntity {

	/** The m items. */
	protected List<Comment> mItems = new ArrayList<Comment>();
	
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
	 * Sets the comments.
	 *
	 * @param comments the new comments
	 */
	public void setComments(List<Comment> comments) {
		// The caller's list is kept by reference, not copied, and a null replaces the initial
		// empty list.
		this.mItems = comments;
	}
	
	/**
	 * Gets the comments.
	 *
	 * @return the comments
	 */
	public List<Comment> getComments() {
		// Never null unless setComments was given null. Changes made to the returned list change
		// this page.
		return mItems;
	}
	
	/**
	 * Sets the total_count.
	 *
	 * @param c the new total_count
	 */
	public void setTotal_count(int c) {
		// This count is stored separately and is not taken from mItems.size().
		this.mTotalCount = c;
	}

	/**
	 * Gets the total count.
	 *
	 * @return the total count
	 */
	public int getTotalCount() {
		return mTotalCount;
	}
}
