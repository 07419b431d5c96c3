package com.lorvofen.wemeet.base.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

public class ExtendedWebView extends WebView
{
    // ===========================================================
    // Constructors
    // ===========================================================

    public ExtendedWebView(final Context pContext, final AttributeSet pAttrs)
    {
        super(pContext, pAttrs);
    }

    /**
     * Checks from the vertical scroll offset whether the content can still scroll
     * in the given direction (negative means up).
     */
    public boolean canScrollInDirection(final int direction)
    {
        // Result starts false and becomes true only when there is some scrollable range, so a page
        // that fits its view reports no scroll either way.
        boolean result = false;
        final int currentScroll = this.computeVerticalScrollOffset();
        final int availableScroll = this.computeVerticalScrollRange() - this.computeVerticalScrollExtent();
        int maxScrollDelta = 0;

        if (availableScroll != 0) {
            // The downward limit is one pixel short of the range: with range 1000 and extent 800,
            // scrolling down is reported only while the offset is below 199.
            maxScrollDelta = availableScroll - 1;
            result = true;
        }

        if (direction < 0)
        { // check if it can fling up
            // Negative directions test only that the offset is above zero; zero and positive
            // directions both take the downward test.
            result &= currentScroll > 0;
        } else { // check if it can fling down
            result &= currentScroll < maxScrollDelta;
        }

        return result;
    }
}
