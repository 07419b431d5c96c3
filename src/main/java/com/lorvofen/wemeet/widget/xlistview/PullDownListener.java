package com.lorvofen.wemeet.widget.xlistview;

/**
 * Told when the list is pulled down past its header and let go: reload the list.
 */
public interface PullDownListener {
	/**
	 * Called once per release past the header. The reload is up to the listener.
	 */
	public void onRefresh();
}
