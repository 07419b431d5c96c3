/*
 * Stand-in for the pull-to-refresh library's PullToRefreshScrollView
 * (com.handmark.pulltorefresh.library): a ScrollView that can be pulled at its top and bottom (see
 * PullToRefreshBase). Views declared inside it in a layout go into the ScrollView.
 */
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

public class PullToRefreshScrollView extends PullToRefreshBase<ScrollView> {

    public PullToRefreshScrollView(Context context) {
        super(context);
    }

    public PullToRefreshScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected ScrollView createRefreshableView(Context context) {
        return new ScrollView(context);
    }

    @Override
    protected boolean isReadyForPullStart() {
        return getRefreshableView().getScrollY() == 0;
    }

    @Override
    protected boolean isReadyForPullEnd() {
        ScrollView scrollView = getRefreshableView();
        if (scrollView.getChildCount() == 0) {
            return true;
        }
        return scrollView.getScrollY() + scrollView.getHeight()
                >= scrollView.getChildAt(0).getHeight();
    }
}
