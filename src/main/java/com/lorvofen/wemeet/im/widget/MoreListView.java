/*
 * A ListView that acts as its own scroll listener and asks a LoadMoreListener for more rows when
 * scrolling stops with the last row visible. onScroll records whether the end is reached, and
 * onScrollStateChanged reads that flag when scrolling goes idle. Every constructor installs the
 * view as its own listener, so a later outside call to setOnScrollListener replaces it and stops
 * the loading.
 */
package com.lorvofen.wemeet.im.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AbsListView;
import android.widget.ListView;

public class MoreListView extends ListView implements AbsListView.OnScrollListener {
	private LoadMoreListener loadMoreListener;
	private boolean reachedEnd;
	private int threshold = 5;

	public MoreListView(Context context) {
		super(context);
		initScrollListener();
	}

	public MoreListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initScrollListener();
	}

	public MoreListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initScrollListener();
	}

	private void initScrollListener() {
		reachedEnd = false;
		this.setOnScrollListener(this);
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// Needs more than threshold rows and the last row on screen. First 15, visible 5, total 20
		// gives true; a list of 5 or fewer rows never triggers.
		reachedEnd = (totalItemCount > threshold)
				&& (firstVisibleItem + visibleItemCount == totalItemCount);
	}

	public void setLoadMoreListener(LoadMoreListener loadMoreListener) {
		this.loadMoreListener = loadMoreListener;
	}

	private void notifyLoadMore() {
		if (loadMoreListener != null) {
			loadMoreListener.onLoadMore();
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		switch (scrollState) {
		// Only a stop to idle can trigger loading; fling and touch-scroll states do nothing.
		case OnScrollListener.SCROLL_STATE_IDLE:
			if (reachedEnd) {
				notifyLoadMore();
			}
			break;
		case OnScrollListener.SCROLL_STATE_FLING:
			break;
		case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
			break;
		}
	}

	public interface LoadMoreListener {

		void onLoadMore();

	}
}
