/*
 * A ViewPager whose swiping is off by default. While the flag is false, both touch callbacks
 * return false, so the pager neither intercepts nor consumes drags, yet setCurrentItem still
 * changes pages.
 */
package com.lorvofen.wemeet.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class ShowMyViewPager extends ViewPager {
	
	private boolean scanScrollEnabled = false;
	
	public ShowMyViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	/**
	 * Read on each touch event, so a change applies from the next event.
	 */
	public void setScanScroll(boolean enabled){
		this.scanScrollEnabled = enabled;
	}
	
	public void scrollTo(int x, int y) {
		super.scrollTo(x, y);
	}
	
	public boolean onTouchEvent(MotionEvent ev) {
		return this.scanScrollEnabled ? super.onTouchEvent(ev) : false;
	}
	
	public void setCurrentItem(int item, boolean smoothScroll){
		super.setCurrentItem(item, smoothScroll);
	}
	
	public void setCurrentItem(int item){
		super.setCurrentItem(item);
	}
	
	public boolean onInterceptTouchEvent(MotionEvent ev){
		return this.scanScrollEnabled ? super.onInterceptTouchEvent(ev) : false;
	}
	
}
