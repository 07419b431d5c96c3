/*
 * View flipper that keeps every touch gesture for itself and its children and stops ancestors from
 * intercepting it.
 */
package com.lorvofen.wemeet.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ViewFlipper;

public class PageViewFlipper extends ViewFlipper {

	public PageViewFlipper(Context context) {
		super(context);
	}
	
	public PageViewFlipper(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		getParent().requestDisallowInterceptTouchEvent(true);
		super.dispatchTouchEvent(ev);
		// Reported as handled whatever the children did, so later events in the gesture keep
		// arriving.
		return true;
	}
	
	
}
