/*
 * List view that asks its listener to load more items when scrolling stops with the last item
 * visible. It registers itself as its own scroll listener, so a caller that replaces that listener
 * turns loading off.
 */
package com.lorvofen.wemeet.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AbsListView;
import android.widget.ListView;

public class MoreListView extends ListView implements AbsListView.OnScrollListener {

	private MoreListListener listViewListener;
	private int threshold = 5;
	private boolean isBottom = false;

	public MoreListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public MoreListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public MoreListView(Context context) {
		super(context);
		init();
	}

	private void init() {
		setOnScrollListener(this);
	}
	
	private void loadMore() {
		if (listViewListener != null)
			listViewListener.onLoadMore();
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// Example: 20 items, with item 15 first and 5 visible, gives 20, so isBottom is true.
		// Lists of 5 or fewer items never count as at the bottom.
		if (totalItemCount > threshold && (firstVisibleItem + visibleItemCount == totalItemCount)) {//到底了
			isBottom = true;
		} else {
			isBottom = false;
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView arg0, int scrollState) {
		switch (scrollState) {
		case OnScrollListener.SCROLL_STATE_IDLE:
			// 停止滑动且已到底时加载更多
			if (isBottom) {
				loadMore();
			}
			break;
		}
	}

	public void setOnListViewListener(MoreListListener listViewListener) {
		this.listViewListener = listViewListener;
	}

}
