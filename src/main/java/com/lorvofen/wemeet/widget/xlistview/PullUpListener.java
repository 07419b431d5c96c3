package com.lorvofen.wemeet.widget.xlistview;

/**
 * Told when the list wants its next page (pulled up past the footer, footer tapped, or scrolled
 * near the end).
 */
public interface PullUpListener {
	/**
	 * Called once per load. It is not called again until stopLoadMore or showNoMoreData ends that
	 * load.
	 */
	public void onLoadMore();
}
