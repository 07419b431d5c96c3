/*
 * Wraps VerticalViewPager with a flag that can turn off touch-driven paging. scrollTo and both
 * setCurrentItem overloads only delegate to the parent, so code can still change pages while touch
 * is off.
 */
package com.lorvofen.wemeet.base.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class VerticalSlideViewPager extends VerticalViewPager {

    /**
     * Starts true, so touch paging works until setCanScroll(false) is called.
     */
    private boolean canScroll = true;

    public VerticalSlideViewPager(Context context) {
        super(context);
    }

    public VerticalSlideViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    public void setCanScroll(boolean canScroll) {
        this.canScroll = canScroll;
    }


    @Override
    public void scrollTo(int x, int y) {
        super.scrollTo(x, y);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Returning false while disabled tells the parent view that this pager did not consume the
        // touch.
        return canScroll ? super.onTouchEvent(ev) : false;
    }

    @Override
    public void setCurrentItem(int item, boolean smoothScroll) {
        super.setCurrentItem(item, smoothScroll);
    }

    @Override
    public void setCurrentItem(int item) {
        super.setCurrentItem(item);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // While disabled the pager never intercepts, so touch events go on to its child views.
        return canScroll ? super.onInterceptTouchEvent(ev) : false;
    }


}
