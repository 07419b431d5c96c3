/*
 * Extends ScrollView to tell a BorderListener when the scroll position enters a band near the top
 * or the bottom. Every scroll change runs checkScrollEdges, which compares scrollY with a 50 px
 * band at each end. The bottom test needs the view passed to setContentView, whose measured height
 * is the scrollable length. The two reached flags make each callback fire once per entry into its
 * band and re-arm once the position leaves it.
 */
package com.lorvofen.wemeet.im.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;

public class BorderScrollView extends ScrollView {
    /**
     * Band sizes in pixels for the top and bottom checks.
     */
    private int scrollThreshold = 50;
    private int bottomThreshold = 50;
    private View contentView;
    private BorderListener listener;
    /**
     * Set when a callback fires and cleared when the position leaves the band, so a callback does
     * not repeat on every scrolled pixel.
     */
    private boolean bottomReached = false;
    private boolean topReached = false;
    private OnTouchListener touchListener;

    public BorderScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);

    }

    public BorderScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setBorderListener(BorderListener listener) {
        this.listener = listener;
    }

    public void setContentView(View contentView) {
        this.contentView = contentView;
    }

    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        checkScrollEdges();
    }

    public void setOnTouchListener(final OnTouchListener listener) {
        OnTouchListener touchListener = new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (BorderScrollView.this.touchListener != null)
                    BorderScrollView.this.touchListener.onTouch(v, event);
                return listener.onTouch(v, event);
            }
        };
        super.setOnTouchListener(listener);
    }

    public static interface BorderListener {
        public void onReachTop();

        public void onReachBottom();
    }

    private void checkScrollEdges() {
        // Example: content 1000 px, view 400 px and scrollY 560 give 560+400+50 = 1010 >= 1000, so
        // the bottom is reached. Because of the else, the top test runs only outside the bottom
        // band, so content shorter than the view plus the band never reports the top.
        if (contentView != null &&
                contentView.getMeasuredHeight() <= getScrollY() + getHeight() + bottomThreshold) {
            if (!bottomReached && listener != null) {
                bottomReached = true;
                listener.onReachBottom();
            }
        } else if (getScrollY() - scrollThreshold <= 0) {
            if (listener != null && !topReached) {
                topReached = true;
                listener.onReachTop();
            }
        }
        // These resets run after either branch and use the same thresholds, so leaving a band by
        // one pixel re-arms its callback.
        if (contentView != null && contentView.getMeasuredHeight() > getScrollY() + getHeight()
                + bottomThreshold) {
            bottomReached = false;
        }
        if (getScrollY() - scrollThreshold > 0) {
            topReached = false;
        }
    }

}
