/*
 * Stand-in for the pull-to-refresh library's PullToRefreshBase
 * (com.handmark.pulltorefresh.library), which is not served: a frame around a scrolling view (the
 * refreshable view). When that view is at its start (or end) and the user drags further, the frame
 * follows the finger and shows a header (or footer); released past the header's height it stays
 * open, shows the refreshing label and tells the OnRefreshListener2; onRefreshComplete closes it.
 */
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Scroller;
import android.widget.TextView;

public abstract class PullToRefreshBase<T extends View> extends FrameLayout {

    /** Which ends can be pulled. */
    public enum Mode {
        /**
         * The library has three more modes (DISABLED, PULL_FROM_END and MANUAL_REFRESH_ONLY); this
         * stub has only these two.
         */
        PULL_FROM_START, BOTH
    }

    /** Told when a pull from the start or from the end is released far enough. */
    public interface OnRefreshListener2<V extends View> {
        void onPullDownToRefresh(PullToRefreshBase<V> refreshView);

        void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
    }

    // The finger moves twice as far as the content.
    private static final float FRICTION = 2f;
    private static final int HEADER_HEIGHT_DP = 60;

    private final T refreshableView;
    private final LoadingLayout header;
    private final LoadingLayout footer;
    private final LoadingLayoutProxy loadingLayoutProxy;
    private final Scroller scroller;
    private final int touchSlop;
    private Mode mode = Mode.PULL_FROM_START;
    private OnRefreshListener2<T> onRefreshListener;
    private boolean refreshing;
    // The end being pulled: the header (from the start) or the footer, null when not pulling.
    private LoadingLayout pulling;
    private float downX;
    private float downY;

    public PullToRefreshBase(Context context) {
        this(context, null);
    }

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        scroller = new Scroller(context);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        int headerHeight = Math.round(HEADER_HEIGHT_DP
                * context.getResources().getDisplayMetrics().density);
        refreshableView = createRefreshableView(context);
        header = new LoadingLayout(context);
        footer = new LoadingLayout(context);
        loadingLayoutProxy = new LoadingLayoutProxy();
        super.addView(refreshableView, -1,
                new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        super.addView(header, -1, new LayoutParams(LayoutParams.MATCH_PARENT, headerHeight));
        super.addView(footer, -1, new LayoutParams(LayoutParams.MATCH_PARENT, headerHeight));
    }

    protected abstract T createRefreshableView(Context context);

    /** Whether the refreshable view shows its very start, so that a pull down may begin. */
    protected abstract boolean isReadyForPullStart();

    /** Whether the refreshable view shows its very end, so that a pull up may begin. */
    protected abstract boolean isReadyForPullEnd();

    public final T getRefreshableView() {
        return refreshableView;
    }

    /** Views declared inside this one in a layout go into the refreshable view. */
    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        if (refreshableView instanceof ViewGroup) {
            ((ViewGroup) refreshableView).addView(child, index, params);
        } else {
            // The library throws UnsupportedOperationException when the refreshable view is not a
            // ViewGroup. This stub adds the child to the frame instead.
            super.addView(child, index, params);
        }
    }

    public void setMode(Mode mode) {
        this.mode = mode;
    }

    public void setOnRefreshListener(OnRefreshListener2<T> listener) {
        onRefreshListener = listener;
    }

    public LoadingLayoutProxy getLoadingLayoutProxy() {
        return loadingLayoutProxy;
    }

    /** Ends the refresh: the header or footer closes. */
    public void onRefreshComplete() {
        refreshing = false;
        pulling = null;
        header.setState(LoadingLayout.PULL);
        footer.setState(LoadingLayout.PULL);
        scrollBackTo(0);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int width = right - left;
        int height = bottom - top;
        refreshableView.layout(0, 0, width, height);
        // The header sits just above the frame and the footer just below; scrolling shows them.
        header.layout(0, -header.getMeasuredHeight(), width, 0);
        footer.layout(0, height, width, height + footer.getMeasuredHeight());
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return !refreshing && startsPull(ev);
    }

    /** Watches a gesture's start; returns true once it is a pull at an end that may be pulled. */
    private boolean startsPull(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                pulling = null;
                break;
            case MotionEvent.ACTION_MOVE:
                float dy = ev.getY() - downY;
                if (pulling == null && Math.abs(dy) > touchSlop
                        && Math.abs(dy) > Math.abs(ev.getX() - downX)) {
                    if (dy > 0 && isReadyForPullStart()) {
                        pulling = header;
                    } else if (dy < 0 && mode == Mode.BOTH && isReadyForPullEnd()) {
                        pulling = footer;
                    }
                    if (pulling != null) {
                        downY = ev.getY();
                    }
                }
                break;
            default:
                break;
        }
        return pulling != null;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (refreshing) {
            return false;
        }
        if (pulling == null) {
            // No child took this gesture, so it is watched here.
            return startsPull(event) || event.getActionMasked() == MotionEvent.ACTION_DOWN;
        }
        int threshold = pulling.getHeight();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                float distance = (event.getY() - downY) / FRICTION;
                int offset = Math.round(Math.max(0, pulling == header ? distance : -distance));
                scrollTo(0, pulling == header ? -offset : offset);
                if (offset >= threshold) {
                    pulling.setState(LoadingLayout.RELEASE);
                } else {
                    pulling.setState(LoadingLayout.PULL);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (Math.abs(getScrollY()) >= threshold) {
                    startRefreshing(threshold);
                } else {
                    pulling = null;
                    scrollBackTo(0);
                }
                return true;
            default:
                return true;
        }
    }

    private void startRefreshing(int threshold) {
        refreshing = true;
        pulling.setState(LoadingLayout.REFRESHING);
        boolean fromStart = pulling == header;
        scrollBackTo(fromStart ? -threshold : threshold);
        if (onRefreshListener != null) {
            if (fromStart) {
                onRefreshListener.onPullDownToRefresh(this);
            } else {
                onRefreshListener.onPullUpToRefresh(this);
            }
        }
    }

    private void scrollBackTo(int y) {
        scroller.forceFinished(true);
        scroller.startScroll(0, getScrollY(), 0, y - getScrollY(), 250);
        postInvalidate();
    }

    @Override
    public void computeScroll() {
        if (scroller.computeScrollOffset()) {
            scrollTo(0, scroller.getCurrY());
            postInvalidate();
        }
    }

    /** Sets the labels of both the header and the footer. */
    public class LoadingLayoutProxy {

        public void setLastUpdatedLabel(CharSequence label) {
            header.setLastUpdated(label);
            footer.setLastUpdated(label);
        }

        public void setPullLabel(CharSequence label) {
            header.labels[LoadingLayout.PULL] = label;
            footer.labels[LoadingLayout.PULL] = label;
            refreshLabels();
        }

        public void setReleaseLabel(CharSequence label) {
            header.labels[LoadingLayout.RELEASE] = label;
            footer.labels[LoadingLayout.RELEASE] = label;
            refreshLabels();
        }

        public void setRefreshingLabel(CharSequence label) {
            header.labels[LoadingLayout.REFRESHING] = label;
            footer.labels[LoadingLayout.REFRESHING] = label;
            refreshLabels();
        }

        private void refreshLabels() {
            header.setState(header.state);
            footer.setState(footer.state);
        }
    }

    /** A header or footer: a spinner shown while refreshing, the state's label, the last update. */
    private static class LoadingLayout extends LinearLayout {

        static final int PULL = 0;
        static final int RELEASE = 1;
        static final int REFRESHING = 2;

        final CharSequence[] labels = {"下拉刷新", "释放刷新", "正在加载中..."};
        int state;
        private final ProgressBar progress;
        private final TextView label;
        private final TextView lastUpdated;

        LoadingLayout(Context context) {
            super(context);
            setGravity(Gravity.CENTER);
            progress = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
            LinearLayout texts = new LinearLayout(context);
            texts.setOrientation(VERTICAL);
            texts.setGravity(Gravity.CENTER_HORIZONTAL);
            label = new TextView(context);
            lastUpdated = new TextView(context);
            lastUpdated.setVisibility(GONE);
            texts.addView(label);
            texts.addView(lastUpdated);
            addView(progress);
            addView(texts);
            setState(PULL);
        }

        void setState(int state) {
            this.state = state;
            label.setText(labels[state]);
            progress.setVisibility(state == REFRESHING ? VISIBLE : GONE);
        }

        void setLastUpdated(CharSequence text) {
            lastUpdated.setText(text);
            lastUpdated.setVisibility(text == null || text.length() == 0 ? GONE : VISIBLE);
        }
    }
}
