/*
 * Relative layout that runs every touch event through a GestureDetector before dispatch, and takes
 * events from its children whenever the detector reports the current event as handled. On each up
 * event, unless clickHandled is set, it tells the scroll listener that the touch ended.
 */
package com.lorvofen.wemeet.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

/**
 * 功能：自定义的实现手势管理的相对布局。
 */
public class LayoutRelative extends RelativeLayout {
    
	private GestureDetector gestureDetector = new GestureDetector(new LayoutGestureListener(this));
	private boolean gestureConsumed = false;
	boolean clickHandled = false;
	LayoutScrollListener scrollListener = null;
	
	public LayoutRelative(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public LayoutRelative(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Stored here because dispatch runs before interception, so onInterceptTouchEvent sees
		// this event's result.
		gestureConsumed = gestureDetector.onTouchEvent(ev);
		if (MotionEvent.ACTION_UP == ev.getAction() && !clickHandled) {
			if (scrollListener != null)
				scrollListener.onTouchUp();
		}
		return super.dispatchTouchEvent(ev);
	}
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		super.onInterceptTouchEvent(ev);
		return gestureConsumed;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Cleared whenever this layout handles a touch itself.
		clickHandled = false;
		return super.onTouchEvent(ev);
	}
	
	public void setOnScrollListener(LayoutScrollListener scrollListener) {
		this.scrollListener = scrollListener;
	}
}
