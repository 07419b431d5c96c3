/*
 * A ListView with a header whose height follows the finger and a footer whose bottom margin does.
 * Moves resize them by the finger distance divided by PULL_RATIO. On release, a header taller than
 * headerHeight starts a refresh and a footer margin beyond pullLoadDelta starts a load. A Scroller
 * then animates each one back, frame by frame from computeScroll. The refreshing, loadingMore and
 * noMoreData flags block new loads until the screen calls the stop or no-more methods. The footer
 * is added at the first setAdapter.
 */
package com.lorvofen.wemeet.widget.xlistview;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Scroller;
import android.widget.TextView;

/**
 * A list that reloads when pulled down past its header and loads its next page when pulled up
 * past its footer, when the footer is tapped, or (with a load-more threshold) when scrolled to
 * within that many rows of the end. The screen ends each load with stopRefresh / stopLoadMore, or
 * showNoMoreData when there is nothing after; a new pull-up listener makes loading possible
 * again.
 */
public class XListView extends ListView implements AbsListView.OnScrollListener {

	/** Told while the list is pulled or scrolled, and when the footer starts a load. */
	public static abstract class XListViewCallback {
		/**
		 * Called while the header or footer is resized by touch, on each animation frame of
		 * either, and on each list scroll.
		 */
		public void onScroll() {
		}

		/**
		 * Called just before the pull-up listener, each time a load starts.
		 */
		public void onTriggered() {
		}
	}

	/**
	 * States shared by header and footer: NORMAL shows the idle hint, READY the release hint,
	 * LOADING the spinner.
	 */
	private static final int STATE_NORMAL = 0;
	private static final int STATE_READY = 1;
	private static final int STATE_LOADING = 2;

	/**
	 * Finger distance is divided by this, so a 90 px drag changes the header or footer by 50 px.
	 */
	private static final float PULL_RATIO = 1.8f;
	private static final int SCROLL_DURATION = 400;

	/**
	 * One scroller serves header and footer, and scrollingHeader tells computeScroll which one it
	 * is animating; starting one animation takes over from the other.
	 */
	private final Scroller scroller;
	private final HeaderView header;
	private final FooterView footer;
	/**
	 * 60 dp in px. Pulling past it arms a refresh, and while a refresh runs the header settles
	 * back to this height.
	 */
	private final int headerHeight;
	/**
	 * Footer bottom margin in px (50 dp) beyond which a release starts a load.
	 */
	private final int pullLoadDelta;

	/**
	 * -1 means no gesture is being tracked; the next event sets a new starting point.
	 */
	private float lastY = -1;
	private boolean scrollingHeader;
	private boolean refreshing;
	private boolean loadingMore;
	private boolean noMoreData;
	private boolean pullLoadEnable;
	private boolean footerAdded;
	private int loadMoreThreshold;

	private PullDownListener pullDownListener;
	private PullUpListener pullUpListener;
	private XListViewCallback callback;

	public XListView(Context context) {
		this(context, null);
	}

	public XListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		scroller = new Scroller(context, new DecelerateInterpolator());
		headerHeight = dp(60);
		pullLoadDelta = dp(50);
		header = new HeaderView(context, headerHeight);
		footer = new FooterView(context);
		addHeaderView(header);
		footer.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (canLoadMore()) {
					startLoadMore();
				}
			}
		});
		// The list receives its own scroll events for threshold loading; a later
		// setOnScrollListener call would replace it.
		super.setOnScrollListener(this);
	}

	private int dp(int value) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
				getResources().getDisplayMetrics());
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		// The footer is added only once, even when the adapter is replaced.
		if (!footerAdded) {
			footerAdded = true;
			addFooterView(footer);
		}
		super.setAdapter(adapter);
	}

	public void setPullDownListener(PullDownListener listener) {
		pullDownListener = listener;
	}

	/** Sets the load-more listener and makes loading possible again after showNoMoreData. */
	public void setPullUpListener(PullUpListener listener) {
		pullUpListener = listener;
		noMoreData = false;
		// A null listener hides the footer content and turns pull-up loading off.
		setPullLoadEnable(listener != null);
	}

	public void setXListViewListener(XListViewListener listener) {
		// Sets both listeners but leaves pullLoadEnable as it is, so the footer stays hidden and
		// pull-up loading stays off until setPullLoadEnable(true).
		pullDownListener = listener;
		pullUpListener = listener;
	}

	public void setXListViewCallback(XListViewCallback callback) {
		this.callback = callback;
	}

	public void setPullLoadEnable(boolean enable) {
		pullLoadEnable = enable;
		if (enable) {
			footer.show();
			// After showNoMoreData, the footer shown again keeps the no-more text instead of the
			// idle hint.
			if (noMoreData) {
				footer.showNoMore();
			} else {
				footer.setState(STATE_NORMAL);
			}
		} else {
			footer.hide();
		}
	}

	/** Starts loading the next page when a scroll stops within this many rows of the end. */
	public void setLoadMoreThreshold(int rows) {
		// Zero or below turns threshold loading off.
		loadMoreThreshold = rows;
	}

	public FooterView getFooterView() {
		return footer;
	}

	public void setRefreshTime(String time) {
		header.setTime(time);
	}

	public void stopRefresh() {
		// Has no effect when no refresh is running.
		if (refreshing) {
			refreshing = false;
			header.setState(STATE_NORMAL);
			// refreshing is already false here, so the header animates all the way down to height
			// 0.
			resetHeaderHeight();
		}
	}

	/** Ends the refresh and shows the time as the last refresh time. */
	public void stopRefresh(String time) {
		setRefreshTime(time);
		stopRefresh();
	}

	public void stopLoadMore() {
		if (loadingMore) {
			loadingMore = false;
		}
		// After showNoMoreData, the footer keeps its no-more text.
		if (!noMoreData) {
			footer.setState(STATE_NORMAL);
		}
	}

	/** Ends loading: the footer says there is no more, and nothing loads until re-enabled. */
	public void showNoMoreData() {
		loadingMore = false;
		noMoreData = true;
		footer.showNoMore();
	}

	public void showFooterEnd() {
		showNoMoreData();
	}

	private boolean canLoadMore() {
		return pullLoadEnable && pullUpListener != null && !noMoreData && !loadingMore;
	}

	private void startLoadMore() {
		// loadingMore is set before the listener runs, so a listener that finishes at once and
		// calls stopLoadMore leaves the list idle again.
		loadingMore = true;
		footer.setState(STATE_LOADING);
		if (callback != null) {
			callback.onTriggered();
		}
		pullUpListener.onLoadMore();
	}

	private void updateHeaderHeight(float delta) {
		// setVisibleHeight clamps a negative sum to 0.
		header.setVisibleHeight((int) delta + header.getVisibleHeight());
		if (!refreshing) {
			// During a refresh the header keeps its loading state whatever its height.
			header.setState(header.getVisibleHeight() > headerHeight ? STATE_READY : STATE_NORMAL);
		}
		// Keeps position 0, the header, at the top while it grows.
		setSelection(0);
	}

	private void resetHeaderHeight() {
		int height = header.getVisibleHeight();
		if (height == 0) {
			return;
		}
		// While refreshing, a header pulled further than its own height goes back to its height.
		if (refreshing && height <= headerHeight) {
			return;
		}
		// With headerHeight 60 px, a header released at 150 px while refreshing animates by -90 to
		// 60 px; when not refreshing it goes to 0.
		int finalHeight = refreshing ? headerHeight : 0;
		scrollingHeader = true;
		scroller.startScroll(0, height, 0, finalHeight - height, SCROLL_DURATION);
		invalidate();
	}

	private void updateFooterHeight(float delta) {
		// A margin of 40 px moved by a further 15 px gives 55, past a 50 px pullLoadDelta, so the
		// footer turns READY.
		int margin = footer.getBottomMargin() + (int) delta;
		// The state changes only when a load may start; otherwise the footer keeps its loading or
		// no-more text while it stretches.
		if (canLoadMore()) {
			footer.setState(margin > pullLoadDelta ? STATE_READY : STATE_NORMAL);
		}
		footer.setBottomMargin(margin);
	}

	private void resetFooterHeight() {
		int margin = footer.getBottomMargin();
		if (margin > 0) {
			scrollingHeader = false;
			// The footer always animates back to margin 0, whether or not a load started.
			scroller.startScroll(0, margin, 0, -margin, SCROLL_DURATION);
			invalidate();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// A move that arrives without a down event still gets a starting point.
		if (lastY == -1) {
			lastY = ev.getRawY();
		}
		switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				lastY = ev.getRawY();
				break;
			case MotionEvent.ACTION_MOVE:
				// Raw screen coordinates keep the delta steady while the header resizes and shifts
				// the list's own coordinates.
				float deltaY = ev.getRawY() - lastY;
				lastY = ev.getRawY();
				// The header takes priority: at the top it opens on a downward move, and once
				// open, moves in either direction resize it. This needs a pull-down listener.
				if (pullDownListener != null && getFirstVisiblePosition() == 0
						&& (header.getVisibleHeight() > 0 || deltaY > 0)) {
					updateHeaderHeight(deltaY / PULL_RATIO);
					notifyScroll();
				} else if (footerAdded && getLastVisiblePosition() == getCount() - 1
						&& (footer.getBottomMargin() > 0 || deltaY < 0)) {
					// The footer stretches on upward moves while the last position is visible;
					// deltaY is negative then, so it is negated.
					updateFooterHeight(-deltaY / PULL_RATIO);
					notifyScroll();
				}
				break;
			// Every other action, including up and cancel, ends the gesture.
			default:
				lastY = -1;
				if (getFirstVisiblePosition() == 0) {
					// A refresh starts only when the header was released past its full height;
					// resetHeaderHeight then settles it.
					if (pullDownListener != null && !refreshing && header.getVisibleHeight() > headerHeight) {
						refreshing = true;
						header.setState(STATE_LOADING);
						pullDownListener.onRefresh();
					}
					resetHeaderHeight();
				}
				if (footerAdded && getLastVisiblePosition() == getCount() - 1) {
					// The same rule for the footer, using pullLoadDelta; the margin animates back
					// to 0 even when a load starts.
					if (canLoadMore() && footer.getBottomMargin() > pullLoadDelta) {
						startLoadMore();
					}
					resetFooterHeight();
				}
				break;
		}
		// The event always goes on to ListView, so the list still scrolls and handles clicks.
		return super.onTouchEvent(ev);
	}

	@Override
	public void computeScroll() {
		// Runs on each frame while an animation is active; postInvalidate asks for the next frame.
		if (scroller.computeScrollOffset()) {
			if (scrollingHeader) {
				header.setVisibleHeight(scroller.getCurrY());
			} else {
				footer.setBottomMargin(scroller.getCurrY());
			}
			postInvalidate();
			notifyScroll();
		}
		super.computeScroll();
	}

	private void notifyScroll() {
		if (callback != null) {
			callback.onScroll();
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Checked only when a scroll comes to rest.
		if (scrollState == SCROLL_STATE_IDLE && loadMoreThreshold > 0 && canLoadMore()) {
			int rows = getCount() - getHeaderViewsCount() - getFooterViewsCount();
			// rows counts adapter rows only, so an empty list never loads. With one header, 20
			// rows and the footer (count 22) and a threshold of 3, a load starts once the last
			// visible position is 18 or more.
			if (rows > 0 && getLastVisiblePosition() >= getCount() - 1 - loadMoreThreshold) {
				startLoadMore();
			}
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// Every list scroll is passed on to the callback.
		notifyScroll();
	}

	/** The pull-down header: a hint, the last refresh time and a spinner while refreshing. */
	static class HeaderView extends LinearLayout {
		private final LinearLayout content;
		private final TextView hintView;
		private final TextView timeView;
		private final ProgressBar progressBar;

		/**
		 * The list item starts at height 0, so the header is hidden until pulled. Its content has
		 * a fixed full height and bottom gravity, so the bottom edge shows first as the header
		 * grows.
		 */
		HeaderView(Context context, int height) {
			super(context);
			setOrientation(VERTICAL);
			content = new LinearLayout(context);
			content.setOrientation(HORIZONTAL);
			content.setGravity(Gravity.CENTER);
			progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
			progressBar.setVisibility(GONE);
			content.addView(progressBar);
			LinearLayout texts = new LinearLayout(context);
			texts.setOrientation(VERTICAL);
			texts.setGravity(Gravity.CENTER);
			hintView = new TextView(context);
			hintView.setText("下拉刷新");
			timeView = new TextView(context);
			timeView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
			timeView.setVisibility(GONE);
			texts.addView(hintView);
			texts.addView(timeView);
			content.addView(texts);
			addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, height));
			setGravity(Gravity.BOTTOM);
			// The visible height is this layout height; getVisibleHeight reads it back.
			setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, 0));
		}

		void setState(int state) {
			// The spinner shows only in LOADING; the hint texts are fixed.
			progressBar.setVisibility(state == STATE_LOADING ? VISIBLE : GONE);
			switch (state) {
				case STATE_READY:
					hintView.setText("松开刷新数据");
					break;
				case STATE_LOADING:
					hintView.setText("正在加载...");
					break;
				default:
					hintView.setText("下拉刷新");
					break;
			}
		}

		void setTime(String time) {
			timeView.setText("最后更新：" + time);
			timeView.setVisibility(VISIBLE);
		}

		void setVisibleHeight(int height) {
			ViewGroup.LayoutParams params = getLayoutParams();
			// Negative heights are clamped to 0.
			params.height = Math.max(0, height);
			setLayoutParams(params);
		}

		int getVisibleHeight() {
			return getLayoutParams().height;
		}
	}

	/** The load-more footer; the screens set its texts. */
	public static class FooterView extends LinearLayout {
		private final LinearLayout content;
		private final TextView hintView;
		private final ProgressBar progressBar;
		/**
		 * Shown in the NORMAL state; setFootText replaces it.
		 */
		private CharSequence footText = "查看更多";
		private CharSequence emptyDataText = "没有更多数据了";

		FooterView(Context context) {
			super(context);
			setOrientation(VERTICAL);
			content = new LinearLayout(context);
			content.setOrientation(HORIZONTAL);
			content.setGravity(Gravity.CENTER);
			int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12,
					context.getResources().getDisplayMetrics());
			content.setPadding(0, padding, 0, padding);
			progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
			progressBar.setVisibility(GONE);
			hintView = new TextView(context);
			hintView.setText(footText);
			content.addView(progressBar);
			content.addView(hintView);
			addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			// Stays hidden, giving the footer no height, until setPullLoadEnable(true).
			content.setVisibility(GONE);
		}

		/** The text the footer shows while more can be loaded. */
		public void setFootText(String text) {
			footText = text;
			hintView.setText(text);
		}

		/** The text the footer shows once there is no more to load. */
		public void setEmptyDataText(int resId) {
			// Takes effect at the next showNoMore; the text on screen does not change now.
			emptyDataText = getContext().getText(resId);
		}

		void setState(int state) {
			progressBar.setVisibility(state == STATE_LOADING ? VISIBLE : GONE);
			switch (state) {
				case STATE_READY:
					hintView.setText("松开载入更多");
					break;
				case STATE_LOADING:
					hintView.setText("正在加载...");
					break;
				default:
					hintView.setText(footText);
					break;
			}
		}

		void showNoMore() {
			progressBar.setVisibility(GONE);
			hintView.setText(emptyDataText);
		}

		void show() {
			content.setVisibility(VISIBLE);
		}

		void hide() {
			content.setVisibility(GONE);
		}

		int getBottomMargin() {
			// The margin sits on the inner content, so the outer footer grows as the margin grows.
			return ((LayoutParams) content.getLayoutParams()).bottomMargin;
		}

		void setBottomMargin(int margin) {
			LayoutParams params = (LayoutParams) content.getLayoutParams();
			params.bottomMargin = Math.max(0, margin);
			content.setLayoutParams(params);
		}
	}
}
