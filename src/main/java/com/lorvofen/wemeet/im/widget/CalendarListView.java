/*
 * A ListView that takes over only vertical drags. onInterceptTouchEvent passes each event to a
 * GestureDetector whose onScroll returns true when the vertical distance is at least the
 * horizontal one. Vertical scrolls therefore go to the list, and horizontal ones stay with the
 * child views.
 */
package com.lorvofen.wemeet.im.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ListView;

public class CalendarListView extends ListView {
    private Context context;
    private GestureDetector gestureDetector;

    public CalendarListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        gestureDetector = new GestureDetector(context,
                new ScrollGestureListener());
    }

    public CalendarListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        gestureDetector = new GestureDetector(context,
                new ScrollGestureListener());
    }

    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // super still sees every event so the list's own touch state stays current, but its result
        // is ignored.
        super.onInterceptTouchEvent(ev);

        return gestureDetector.onTouchEvent(ev);
    }

    class ScrollGestureListener extends GestureDetector.SimpleOnGestureListener  {
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // Ties count as vertical: distances of 5 and 5 are intercepted, while 3 vertical
            // against 8 horizontal are not.
            if(Math.abs(distanceY) >= Math.abs(distanceX)) {
                return true;
            }
            return false;
        }
    }
}
