/*
 * A RelativeLayout that feeds every touch to a GestureDetector before dispatching, and takes the
 * gesture from its children once a scroll is at least as horizontal as vertical. The detector sets
 * touchHandled on down. onTouchEvent clears it, and that runs only when no child consumed the
 * event, so drag and release callbacks fire only for gestures the layout handles itself. intercept
 * carries the detector's answer from dispatchTouchEvent to onInterceptTouchEvent for the same
 * event.
 */
package com.lorvofen.wemeet.im.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

public class LayoutRelative extends RelativeLayout {

	private boolean touchHandled = false, intercept = false;
	private TouchCallback callback = null;

	public LayoutRelative(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public LayoutRelative(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Must run before super.dispatchTouchEvent, because the superclass calls
		// onInterceptTouchEvent, which returns this value.
		intercept = gestureDetector.onTouchEvent(ev);
		int action = ev.getAction(); 
		if (MotionEvent.ACTION_UP == action) {
			if (!touchHandled) {
				if (null != callback) {
					callback.onRelease();
				}
			}
		}
		return super.dispatchTouchEvent(ev);
	}

	public boolean onInterceptTouchEvent(MotionEvent ev) {
		super.onInterceptTouchEvent(ev);
		return intercept;
	};

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		touchHandled = false;
		return super.onTouchEvent(event);
	}

	public interface TouchCallback {

		void onDrag(MotionEvent downEvent, MotionEvent moveEvent,
				float distanceX, float distanceY);

		void onRelease();
	}

	public class GestureHandler extends GestureDetector.SimpleOnGestureListener {

		@Override
		public boolean onDown(MotionEvent e) {
			touchHandled = true;
			return super.onDown(e);
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2,
				float distanceX, float distanceY) {
			if (!touchHandled && null != callback) {
				callback.onDrag(e1, e2, distanceX, distanceY);
			}

			// True when horizontal travel is at least vertical travel (dx 30, dy 10 gives true),
			// which makes the layout intercept and take the gesture from its children.
			return Math.abs(e1.getY() - e2.getY()) <= Math.abs(e1.getX()
					- e2.getX());
		}
	}

	private GestureDetector gestureDetector = new GestureDetector(
			new GestureHandler());

}
