package com.lorvofen.wemeet.story.core.entity.pager;

/**
 * The Class MockFullPagingInfo.
 */
public class MockFullPagingInfo extends PagingInfo {
	
	/** The m default start. */
	private int mDefaultStart = 0;
	
	/** The m default count. */
	private int mDefaultCount = 0;
	
	/**
	 * Instantiates a new mock full paging info.
	 */
	public MockFullPagingInfo() {
		// Passing null for both links makes no difference, because hasPrevious and hasNext are
		// overridden below.
		super(null, null);
	}
	
	/**
	 * Gets the default start.
	 *
	 * @return the default start
	 */
	public int getDefaultStart() {
		return mDefaultStart;
	}

	/**
	 * Sets the default start.
	 *
	 * @param start the new default start
	 */
	public void setDefaultStart(int start) {
		// This value is stored only and does not affect hasPrevious or hasNext.
		this.mDefaultStart = start;
	}
	
	/**
	 * Sets the default count.
	 *
	 * @param count the new default count
	 */
	public void setDefaultCount(int count){
		this.mDefaultCount = count;
	}
	
	/**
	 * Gets the default count.
	 *
	 * @return the default count
	 */
	public int getDefaultCount() {
		return mDefaultCount;
	}
	
	/* (non-Javadoc)
	 * @see com.lorvofen.wemeet.story.core.entity.pager.PagingInfo#hasPrevious()
	 */
	@Override
	public boolean hasPrevious() {
		// Always reports that there is no previous page, whatever prev holds.
		return false;
	}

	/* (non-Javadoc)
	 * @see com.lorvofen.wemeet.story.core.entity.pager.PagingInfo#hasNext()
	 */
	@Override
	public boolean hasNext() {
		// Always reports that a next page exists, so a loop that pages until hasNext is false
		// would never stop.
		return true;
	}
}
