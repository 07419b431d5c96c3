/*
 * View pager whose touch handling catches IllegalArgumentException from the base class. It prints
 * the trace and reports the event as neither intercepted nor handled.
 */
package com.lorvofen.wemeet.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class CustomViewPager extends ViewPager {

	public CustomViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		boolean result;
		try {
			result = super.onInterceptTouchEvent(ev);
		} catch (IllegalArgumentException e) {
			result = false;
			e.printStackTrace();
		}
		return result;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		boolean result;
		try {
			result = super.onTouchEvent(ev);
		} catch (IllegalArgumentException e) {
			result = false;
			e.printStackTrace();
		}
		return result;
	}
}
