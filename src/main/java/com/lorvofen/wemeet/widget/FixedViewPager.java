/*
 * A ViewPager whose touch handling catches any IllegalArgumentException thrown by the base class,
 * prints its stack trace and reports the event as not handled, so the exception does not
 * propagate.
 */
package com.lorvofen.wemeet.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class FixedViewPager extends ViewPager {
	
	public FixedViewPager(Context context) {
		super(context);
	}
	
	public FixedViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Starts false so that a caught exception makes the method return false.
		boolean handled = false;
		try {
			handled = super.onTouchEvent(event);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
		return handled;
	}
	

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {		
		boolean handled = false;
		try {
			handled = super.onInterceptTouchEvent(event);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
		return handled;
	}
}
