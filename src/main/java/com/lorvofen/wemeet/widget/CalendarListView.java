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
	
	/**
	 * The parent list still updates its own intercept state, but the gesture detector alone
	 * decides whether the event is taken from the children.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		super.onInterceptTouchEvent(ev);
		return gestureDetector.onTouchEvent(ev);
	}
}
