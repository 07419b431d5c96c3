/*
 * A ViewPager whose swiping can be switched off with setCanScroll. When disabled, both
 * onTouchEvent and onInterceptTouchEvent return false, so the pager neither takes touches from its
 * pages nor handles them. setCurrentItem only delegates, so paging from code still works.
 */
package com.lorvofen.wemeet.im.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class SlideViewPager extends ViewPager {

	private boolean scrollEnabled = true;

	public SlideViewPager(Context context) {
		super(context);
	}

	public SlideViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** 设置ViewPager是否可以滚动. */
	public void setCanScroll(boolean scrollEnabled) {
		this.scrollEnabled = scrollEnabled;
	}

	@Override
	public void scrollTo(int x, int y) {
		super.scrollTo(x, y);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return scrollEnabled ? super.onTouchEvent(event) : false;
	}

	@Override
	public void setCurrentItem(int item, boolean smoothScroll) {
		super.setCurrentItem(item, smoothScroll);
	}

	@Override
	public void setCurrentItem(int item) {
		super.setCurrentItem(item);
	}
	
	public boolean onInterceptTouchEvent(MotionEvent event) {
		return scrollEnabled ? super.onInterceptTouchEvent(event) : false;
	}

}
