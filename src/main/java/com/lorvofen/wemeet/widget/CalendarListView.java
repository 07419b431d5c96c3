/*
 * List view that takes a touch gesture away from its children once the finger moves more
 * vertically than horizontally, so the list scrolls instead of a child handling the drag. A
 * GestureDetector wired to CalendarGestureListener makes that choice during interception.
 */
package com.lorvofen.wemeet.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ListView;

/**
 * 
 * 功能：自定义显示日历的listview
 *
 */
public class CalendarListView extends ListView{
	
	private GestureDetector gestureDetector;
	private Context context;
	
	public CalendarListView(Context context) {
		super(context);
		this.context = context;
		gestureDetector = new GestureDetector(context, new CalendarGestureListener(this));
	}
	
	public CalendarListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		gestureDetector = new GestureDetector(context, new CalendarGestureListener(this));
	}
	
	public CalendarListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		gestureDetector = new GestureDetector(context, new CalendarGestureListener(this));
	}
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Super still runs so the list's own intercept state follows the event, but its answer is
		// replaced by the detector's.
		super.onInterceptTouchEvent(ev);
		return gestureDetector.onTouchEvent(ev);
	}

	/**
	 * Takes the touch stream from the children once a scroll is mostly vertical (ties count as
	 * vertical).
	 */
	static class CalendarGestureListener extends GestureDetector.SimpleOnGestureListener {
		private final CalendarListView listView;

		CalendarGestureListener(CalendarListView listView) {
			this.listView = listView;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			// Example: distanceX 3 and distanceY 5 return true and intercept. On a down event the
			// default onDown returns false, so nothing is taken before movement.
			return Math.abs(distanceY) >= Math.abs(distanceX);
		}
	}
}
