package com.lorvofen.wemeet.story.core.entity.pager;

/**
 * The Class PagingInfo.
 */
public class PagingInfo {
	
	/** The prev. */
	public PagingItem prev;
	
	/** The next. */
	public PagingItem next;
	
	/**
	 * Instantiates a new paging info.
	 */
	public PagingInfo() {
	}
	
	/**
	 * Instantiates a new paging info.
	 *
	 * @param prev the prev
	 * @param next the next
	 */
	public PagingInfo(final PagingItem prev, final PagingItem next) {
		this.prev = prev;
		this.next = next;
	}
	
	/**
	 * Sets the next.
	 *
	 * @param next the new next
	 */
	public void setNext(PagingItem next) {
		this.next = next;
	}
	
	/**
	 * Sets the prev.
	 *
	 * @param prev the new prev
	 */
	public void setPrev(PagingItem prev) {
		this.prev = prev;
	}
	
	/**
	 * Checks for previous.
	 *
	 * @return true, if successful
	 */
	public boolean hasPrevious() {
		// A null prev means the first page; no other field is consulted.
		return prev != null;
	}

	/**
	 * Checks for next.
	 *
	 * @return true, if successful
	 */
	public boolean hasNext() {
		// A null next means the last page. Subclasses may override this check.
		return next != null;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		// The output depends on PagingItem's toString.
		return "{prev:" + prev + ", next:" + next + "}";
	}
}
