/*
 * A ViewFlipper that, on every touch, stops its parent from intercepting the gesture and reports
 * the event as consumed.
 */
package com.lorvofen.wemeet.im.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ViewFlipper;

public class PageViewFlipper extends ViewFlipper{
 
	public PageViewFlipper(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		getParent().requestDisallowInterceptTouchEvent(true);
		super.dispatchTouchEvent(ev);
		// Returns true whatever the children returned, so the flipper receives the rest of each
		// gesture.
		return true;
	}
}
