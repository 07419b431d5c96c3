/*
 * Stand-in for the swipeback library's SwipeBackFragmentActivity (com.liuguangqiang.swipeback),
 * which is not served: a fragment activity whose content sits in a SwipeBackLayout, so that after
 * setDragEdge the user can drag the screen away from that edge to close it.
 */
package com.liuguangqiang.swipeback;

import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;

public class SwipeBackFragmentActivity extends FragmentActivity {

    private SwipeBackLayout swipeBackLayout;

    @Override
    public void setContentView(int layoutResID) {
        setContentView(getLayoutInflater().inflate(layoutResID, null));
    }

    @Override
    public void setContentView(View view) {
        setContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        getSwipeBackLayout().removeAllViews();
        getSwipeBackLayout().addView(view, params);
        super.setContentView(getSwipeBackLayout());
    }

    public void setDragEdge(SwipeBackLayout.DragEdge dragEdge) {
        getSwipeBackLayout().setDragEdge(dragEdge);
    }

    private SwipeBackLayout getSwipeBackLayout() {
        if (swipeBackLayout == null) {
            swipeBackLayout = new SwipeBackLayout(this);
        }
        return swipeBackLayout;
    }
}
