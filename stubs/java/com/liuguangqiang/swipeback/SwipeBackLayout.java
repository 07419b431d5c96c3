/*
 * Stand-in for the swipeback library's SwipeBackLayout (com.liuguangqiang.swipeback), which is not
 * served: a frame that lets the user drag its content away from the chosen screen edge; once the
 * content is dragged far or fast enough it slides out and the activity finishes.
 */
package com.liuguangqiang.swipeback;

import android.app.Activity;
import android.content.Context;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.ViewDragHelper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

public class SwipeBackLayout extends FrameLayout {

    /** The screen edge a drag starts from. */
    public enum DragEdge {
        LEFT
    }

    // Part of the width past which a released drag finishes the activity.
    private static final float FINISH_FRACTION = 0.3f;

    private final Activity activity;
    private final ViewDragHelper dragHelper;
    private DragEdge dragEdge;

    public SwipeBackLayout(Activity activity) {
        super(activity);
        this.activity = activity;
        dragHelper = ViewDragHelper.create(this, new DragCallback());
    }

    /** Turns swipe-back on for the given edge; none is set until this is called. */
    public void setDragEdge(DragEdge dragEdge) {
        this.dragEdge = dragEdge;
        dragHelper.setEdgeTrackingEnabled(dragEdge == DragEdge.LEFT ? ViewDragHelper.EDGE_LEFT : 0);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (dragEdge == null || getChildCount() == 0) {
            return false;
        }
        return dragHelper.shouldInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (dragEdge == null || getChildCount() == 0) {
            return false;
        }
        dragHelper.processTouchEvent(event);
        return true;
    }

    @Override
    public void computeScroll() {
        if (dragHelper.continueSettling(true)) {
            ViewCompat.postInvalidateOnAnimation(this);
        }
    }

    private class DragCallback extends ViewDragHelper.Callback {

        @Override
        public boolean tryCaptureView(View child, int pointerId) {
            // A drag is only taken when it starts at the edge (see onEdgeDragStarted).
            return false;
        }

        @Override
        public void onEdgeDragStarted(int edgeFlags, int pointerId) {
            dragHelper.captureChildView(getChildAt(0), pointerId);
        }

        @Override
        public int getViewHorizontalDragRange(View child) {
            return getWidth();
        }

        @Override
        public int clampViewPositionHorizontal(View child, int left, int dx) {
            return Math.max(0, Math.min(left, getWidth()));
        }

        @Override
        public void onViewReleased(View releasedChild, float xvel, float yvel) {
            int width = getWidth();
            boolean away = releasedChild.getLeft() > width * FINISH_FRACTION
                    || xvel > dragHelper.getMinVelocity() * 8;
            dragHelper.settleCapturedViewAt(away ? width : 0, 0);
            invalidate();
        }

        @Override
        public void onViewPositionChanged(View changedView, int left, int top, int dx, int dy) {
            if (left >= getWidth() && getWidth() > 0 && !activity.isFinishing()) {
                activity.finish();
                activity.overridePendingTransition(0, 0);
            }
        }
    }
}
