/*
 * Lays out the adapter's pages one view height apart and moves between them by scrolling the whole
 * group vertically, so scrollY / height gives the page under the top edge. onInterceptTouchEvent
 * claims mostly vertical moves past the touch slop. onTouchEvent then follows the finger, damps
 * pulls past either end, and on release picks a page from position and fling speed. It animates
 * there with the Scroller, stepped by computeScroll. currentItem and the listeners are updated at
 * release, and every scroll change is reported as a page and an offset.
 */
package com.lorvofen.wemeet.base.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.Scroller;

import java.util.ArrayList;
import java.util.List;

/**
 * A pager whose pages are stacked top to bottom and swiped vertically, fed by a
 * {@link WidgetPagerAdapter}. Each page fills the pager. Pulling the first page down (or the last
 * page up) further than a sixth of the pager's height and letting go is reported to the
 * over-scroll listeners; the story screens close on it.
 */
public class VerticalViewPager extends ViewGroup {

    /**
     * Values passed to onPageScrollStateChanged; setScrollState reports only real changes.
     */
    public static final int SCROLL_STATE_IDLE = 0;
    public static final int SCROLL_STATE_DRAGGING = 1;
    public static final int SCROLL_STATE_SETTLING = 2;

    /** Told as pages scroll and settle, like a horizontal pager's listener. */
    public interface OnPageChangeListener {
        void onPageScrolled(int position, float positionOffset, int positionOffsetPixels);

        void onPageSelected(int position);

        void onPageScrollStateChanged(int state);
    }

    /** The same listener under the name the story detail page uses. */
    public interface PageChangeListener extends OnPageChangeListener {
    }

    /** Told when the first page is pulled down, or the last page up, past the edge and let go. */
    public interface OnOverScrollListener {
        void onOverScrollTop();

        void onOverScrollBottom();
    }

    /** Like {@link OnOverScrollListener}: swiped out before the first page or after the last. */
    public interface OnVerticalPageChangeListener {
        void onSwipeOutAtStart();

        void onSwipeOutAtEnd();
    }

    /**
     * Told when a pull past the top edge starts, and when it is let go far enough to count.
     */
    public interface ScrollListener {
        void onScrollStarted();

        void onScrollFinished();
    }

    /**
     * Converted to pixels by screen density in the constructor; at density 3 it gives 1200 px/s.
     */
    private static final int MIN_FLING_VELOCITY_DP = 400;
    /**
     * Milliseconds for settling a full page height; shorter distances get proportionally less.
     */
    private static final int MAX_SETTLE_DURATION = 600;

    private WidgetPagerAdapter adapter;
    /**
     * The adapter's objects, indexed by page; positionOf matches child views against them.
     */
    private final List<Object> items = new ArrayList<Object>();
    private int currentItem;
    private int offscreenPageLimit = 1;

    private final Scroller scroller;
    private VelocityTracker velocityTracker;
    private final int touchSlop;
    private final int minFlingVelocity;
    private final int maxFlingVelocity;

    private float downX;
    private float downY;
    private float lastY;
    private boolean dragging;
    /**
     * Set when a drag first takes scrollY below 0, so onScrollStarted fires at most once per
     * gesture.
     */
    private boolean overPullStarted;
    private int scrollState = SCROLL_STATE_IDLE;

    /**
     * A single listener kept apart from the added ones; pageListeners lists it after them.
     */
    private OnPageChangeListener pageChangeListener;
    private final List<OnPageChangeListener> pageChangeListeners = new ArrayList<OnPageChangeListener>();
    private OnOverScrollListener overScrollListener;
    private OnVerticalPageChangeListener verticalPageChangeListener;
    private ScrollListener scrollListener;

    public VerticalViewPager(Context context) {
        this(context, null);
    }

    public VerticalViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        scroller = new Scroller(context, new DecelerateInterpolator());
        ViewConfiguration configuration = ViewConfiguration.get(context);
        touchSlop = configuration.getScaledTouchSlop();
        maxFlingVelocity = configuration.getScaledMaximumFlingVelocity();
        minFlingVelocity = (int) (MIN_FLING_VELOCITY_DP * context.getResources().getDisplayMetrics().density);
    }

    public void setAdapter(WidgetPagerAdapter adapter) {
        if (this.adapter != null) {
            // The old pages are destroyed through the old adapter, inside its startUpdate and
            // finishUpdate pair.
            this.adapter.startUpdate(this);
            for (int i = 0; i < items.size(); i++) {
                this.adapter.destroyItem(this, i, items.get(i));
            }
            this.adapter.finishUpdate(this);
        }
        items.clear();
        this.adapter = adapter;
        currentItem = 0;
        // Resets to the first page with no animation and no events.
        scrollTo(0, 0);
        if (adapter != null) {
            // The pages are few (two on every screen): all of them are made at once.
            adapter.startUpdate(this);
            for (int i = 0; i < adapter.getCount(); i++) {
                items.add(adapter.instantiateItem(this, i));
            }
            // With zero pages nothing is made primary, and the touch handlers return early.
            if (!items.isEmpty()) {
                adapter.setPrimaryItem(this, currentItem, items.get(currentItem));
            }
            adapter.finishUpdate(this);
        }
        requestLayout();
    }

    public WidgetPagerAdapter getAdapter() {
        return adapter;
    }

    public void setOffscreenPageLimit(int limit) {
        // Kept at 1 or more, so 0 or a negative limit becomes 1.
        offscreenPageLimit = Math.max(1, limit);
    }

    public int getOffscreenPageLimit() {
        return offscreenPageLimit;
    }

    public int getCurrentItem() {
        return currentItem;
    }

    public void setCurrentItem(int item) {
        setCurrentItem(item, true);
    }

    public void setCurrentItem(int item, boolean smoothScroll) {
        if (items.isEmpty()) {
            return;
        }
        // Clamped to the pages there are; for example, 5 with two pages selects 1.
        item = Math.max(0, Math.min(item, items.size() - 1));
        boolean changed = item != currentItem;
        currentItem = item;
        if (changed) {
            // The primary page is set before the scroll starts, and onPageSelected fires after it.
            adapter.setPrimaryItem(this, currentItem, items.get(currentItem));
        }
        int targetY = item * getHeight();
        // Before layout the height is 0, so it jumps instead; onLayout later scrolls to
        // currentItem * height once the size is known.
        if (smoothScroll && getHeight() > 0) {
            settleTo(targetY, 0);
        } else {
            scroller.abortAnimation();
            scrollTo(0, targetY);
            setScrollState(SCROLL_STATE_IDLE);
        }
        if (changed) {
            dispatchPageSelected(item);
        }
    }

    public void setOnPageChangeListener(OnPageChangeListener listener) {
        pageChangeListener = listener;
    }

    public void addOnPageChangeListener(OnPageChangeListener listener) {
        pageChangeListeners.add(listener);
    }

    public void setOnOverScrollListener(OnOverScrollListener listener) {
        overScrollListener = listener;
    }

    public void setOnVerticalPageChangeListener(OnVerticalPageChangeListener listener) {
        verticalPageChangeListener = listener;
    }

    public void setScrollListener(ScrollListener listener) {
        scrollListener = listener;
    }

    private List<OnPageChangeListener> pageListeners() {
        // A fresh list, so a listener may add listeners while being called without disturbing the
        // loop.
        List<OnPageChangeListener> all = new ArrayList<OnPageChangeListener>(pageChangeListeners);
        if (pageChangeListener != null) {
            all.add(pageChangeListener);
        }
        return all;
    }

    private void dispatchPageSelected(int position) {
        for (OnPageChangeListener listener : pageListeners()) {
            listener.onPageSelected(position);
        }
    }

    private void setScrollState(int state) {
        if (scrollState == state) {
            return;
        }
        scrollState = state;
        for (OnPageChangeListener listener : pageListeners()) {
            listener.onPageScrollStateChanged(state);
        }
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        int height = getHeight();
        if (height <= 0 || items.isEmpty()) {
            return;
        }
        // Scroll past either end is clamped, so listeners never see a negative position or offset.
        // With 1000-pixel pages and two pages, t 400 gives position 0 and offset 0.4 (400 px), t
        // -150 gives 0 and 0, and t 1250 gives 1 and 0.
        int y = Math.max(0, Math.min(t, (items.size() - 1) * height));
        int position = y / height;
        int offsetPixels = y - position * height;
        for (OnPageChangeListener listener : pageListeners()) {
            listener.onPageScrolled(position, (float) offsetPixels / height, offsetPixels);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getDefaultSize(0, widthMeasureSpec);
        int height = getDefaultSize(0, heightMeasureSpec);
        setMeasuredDimension(width, height);
        // Every child is measured to exactly the padded pager size, so each page fills the pager.
        int childWidth = MeasureSpec.makeMeasureSpec(width - getPaddingLeft() - getPaddingRight(), MeasureSpec.EXACTLY);
        int childHeight = MeasureSpec.makeMeasureSpec(height - getPaddingTop() - getPaddingBottom(), MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                child.measure(childWidth, childHeight);
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int height = b - t;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int position = positionOf(child);
            if (position < 0 || child.getVisibility() == GONE) {
                continue;
            }
            // Pages stack by adapter position, with page n starting n heights down; children the
            // adapter does not know are not laid out.
            int top = position * height + getPaddingTop();
            child.layout(getPaddingLeft(), top, getPaddingLeft() + child.getMeasuredWidth(),
                    top + child.getMeasuredHeight());
        }
        // Snaps back to the current page after a resize, but not in the middle of a drag or an
        // animation, where it would jump.
        if (scroller.isFinished() && !dragging) {
            scrollTo(0, currentItem * height);
        }
    }

    private int positionOf(View child) {
        for (int i = 0; i < items.size(); i++) {
            if (adapter.isViewFromObject(child, items.get(i))) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (items.isEmpty()) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = lastY = ev.getY();
                overPullStarted = false;
                // A touch during settling catches the moving page: the animation stops and the
                // gesture is claimed at once.
                dragging = !scroller.isFinished();
                if (dragging) {
                    scroller.abortAnimation();
                    setScrollState(SCROLL_STATE_DRAGGING);
                }
                trackVelocity(ev);
                break;
            case MotionEvent.ACTION_MOVE:
                float dy = Math.abs(ev.getY() - downY);
                float dx = Math.abs(ev.getX() - downX);
                // Claims only mostly vertical movement past the slop, leaving taps and sideways
                // swipes to the children; the parent is then stopped from taking the gesture.
                if (!dragging && dy > touchSlop && dy > dx) {
                    dragging = true;
                    // lastY restarts here, so the distance moved within the slop is not applied as
                    // a jump.
                    lastY = ev.getY();
                    setScrollState(SCROLL_STATE_DRAGGING);
                    if (getParent() != null) {
                        getParent().requestDisallowInterceptTouchEvent(true);
                    }
                }
                trackVelocity(ev);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                recycleVelocityTracker();
                break;
        }
        // Returning true sends the rest of the gesture to onTouchEvent.
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (items.isEmpty()) {
            return false;
        }
        // Every event goes to the tracker, so velocityTracker is not null when it is read at
        // release.
        trackVelocity(ev);
        int height = getHeight();
        // The largest in-range scroll; for example, 1000-pixel pages and three items give 2000.
        int maxY = (items.size() - 1) * height;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = lastY = ev.getY();
                overPullStarted = false;
                scroller.abortAnimation();
                // Returning true on down keeps the following events of the gesture coming here.
                return true;
            case MotionEvent.ACTION_MOVE: {
                if (!dragging) {
                    float dy = Math.abs(ev.getY() - downY);
                    if (dy > touchSlop && dy > Math.abs(ev.getX() - downX)) {
                        dragging = true;
                        lastY = ev.getY();
                        setScrollState(SCROLL_STATE_DRAGGING);
                        if (getParent() != null) {
                            getParent().requestDisallowInterceptTouchEvent(true);
                        }
                    }
                }
                if (dragging) {
                    float delta = lastY - ev.getY();
                    lastY = ev.getY();
                    int y = getScrollY();
                    // Past either end the page follows the finger at half speed.
                    if (y < 0 || y > maxY || (y + delta) < 0 || (y + delta) > maxY) {
                        // For example, a 40-pixel move at or past the top scrolls only 20 pixels.
                        delta /= 2;
                    }
                    scrollTo(0, (int) (y + delta));
                    if (getScrollY() < 0 && !overPullStarted) {
                        overPullStarted = true;
                        if (scrollListener != null) {
                            scrollListener.onScrollStarted();
                        }
                    }
                }
                return true;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                if (dragging) {
                    int y = getScrollY();
                    // With a 1200-pixel pager the threshold is 200, so a release at scrollY -250
                    // counts as a swipe out at the start. The page still settles back to 0
                    // afterwards.
                    int threshold = height / 6;
                    if (y < -threshold) {
                        notifySwipeOut(true);
                    } else if (y > maxY + threshold) {
                        notifySwipeOut(false);
                    }
                    // Pixels per second, capped at the system maximum; the value is negative when
                    // the finger moves up.
                    velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
                    int velocity = (int) velocityTracker.getYVelocity();
                    int target = targetPage(y, velocity, height);
                    dragging = false;
                    recycleVelocityTracker();
                    // currentItem changes at release, before the settle animation runs.
                    boolean changed = target != currentItem;
                    currentItem = target;
                    if (changed) {
                        adapter.setPrimaryItem(this, currentItem, items.get(currentItem));
                    }
                    settleTo(target * height, velocity);
                    if (changed) {
                        dispatchPageSelected(target);
                    }
                } else {
                    recycleVelocityTracker();
                }
                return true;
            }
        }
        return true;
    }

    private int targetPage(int scrollY, int velocity, int height) {
        // Without a height no page can be worked out, so the current page stays.
        if (height <= 0) {
            return currentItem;
        }
        int target;
        if (Math.abs(velocity) > minFlingVelocity) {
            // A fling goes one page on in its direction from the page under the top edge.
            int base = (int) Math.floor((float) scrollY / height);
            // A negative velocity means the finger moved up, so the next page is chosen. With
            // height 1000 and scrollY 300, velocity -2000 gives 1 and +2000 gives 0. An upward
            // fling at scrollY 1300 with two pages gives 2, which is clamped to 1.
            target = velocity < 0 ? base + 1 : base;
        } else {
            // A slow release goes to the nearest page; for example, scrollY 600 of 1000 rounds to
            // 1.
            target = Math.round((float) scrollY / height);
        }
        return Math.max(0, Math.min(target, items.size() - 1));
    }

    private void notifySwipeOut(boolean atStart) {
        if (atStart) {
            if (overScrollListener != null) {
                overScrollListener.onOverScrollTop();
            }
            if (verticalPageChangeListener != null) {
                verticalPageChangeListener.onSwipeOutAtStart();
            }
            if (scrollListener != null) {
                // onScrollFinished only follows a pull at the top, matching onScrollStarted, which
                // also fires only above the first page.
                scrollListener.onScrollFinished();
            }
        } else {
            if (overScrollListener != null) {
                overScrollListener.onOverScrollBottom();
            }
            if (verticalPageChangeListener != null) {
                verticalPageChangeListener.onSwipeOutAtEnd();
            }
        }
    }

    private void settleTo(int targetY, int velocity) {
        int startY = getScrollY();
        int dy = targetY - startY;
        // Already in place, so there is nothing to animate and the state goes to idle.
        if (dy == 0) {
            setScrollState(SCROLL_STATE_IDLE);
            return;
        }
        int height = Math.max(1, getHeight());
        // The duration grows with distance up to MAX_SETTLE_DURATION; for example, 500 of 1000
        // pixels gives 300 ms.
        int duration = (int) (MAX_SETTLE_DURATION * Math.min(1f, (float) Math.abs(dy) / height));
        if (velocity != 0) {
            // A fast release shortens it to twice the time the fling speed needs, never below 150
            // ms. For example, 500 pixels at 4000 px/s gives 250 ms.
            duration = Math.min(duration, Math.max(150, (int) (1000f * Math.abs(dy) / Math.abs(velocity)) * 2));
        }
        setScrollState(SCROLL_STATE_SETTLING);
        // Never under 100 ms, as when the distance is tiny and there is no velocity.
        scroller.startScroll(0, startY, 0, dy, Math.max(duration, 100));
        // Starts the animation frames; computeScroll steps the scroller on each one.
        postInvalidateOnAnimation();
    }

    @Override
    public void computeScroll() {
        if (scroller.computeScrollOffset()) {
            scrollTo(scroller.getCurrX(), scroller.getCurrY());
            postInvalidateOnAnimation();
        } else if (scrollState == SCROLL_STATE_SETTLING) {
            setScrollState(SCROLL_STATE_IDLE);
        }
    }

    private void trackVelocity(MotionEvent ev) {
        if (velocityTracker == null) {
            // The tracker is obtained once per gesture and recycled at its end by
            // recycleVelocityTracker.
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(ev);
    }

    private void recycleVelocityTracker() {
        if (velocityTracker != null) {
            velocityTracker.recycle();
            velocityTracker = null;
        }
    }
}
