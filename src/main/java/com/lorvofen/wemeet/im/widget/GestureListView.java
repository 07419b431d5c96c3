/*
 * A ListView that runs each touch through a GestureDetector after normal dispatch. Mostly
 * horizontal flings become left or right swipe callbacks, a long press opens the context menu for
 * the row under the finger, and a touch-down marks that row as pressed. The detector's listener
 * reads swipeListener, which may be null and can be set at any time. dispatchTouchEvent lets the
 * list see the event first, then gives it to the detector, and passes it to the list's own
 * onTouchEvent only when the detector does not consume it.
 */
package com.lorvofen.wemeet.im.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

public class GestureListView extends ListView{
	
	private SwipeListener swipeListener;
	
	public GestureListView(Context context) {
		super(context); 
	}
		
	public GestureListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	 
	}
	
	public void setSwipeListener(SwipeListener swipeListener) {
		this.swipeListener = swipeListener;
	}
	
	public static interface SwipeListener{
		public void onSwipeRight();
		
		public void onSwipeLeft();
	}
	
	/**
	 * Built at field initialisation, so its callbacks can use the list's position methods through
	 * the enclosing instance.
	 */
	private GestureDetector gestureDetector = new GestureDetector(new GestureDetector.OnGestureListener() {
		
		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			return false;
		}
		
		@Override
		public void onShowPress(MotionEvent e) {
		}
		
		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
				float distanceY) {
			return false;
		}
		
		@Override
		public void onLongPress(MotionEvent e) {
			int position = pointToPosition((int) e.getX(), (int) e.getY());
			if (position != INVALID_POSITION) {
				// getChildAt indexes only on-screen children, so the adapter position is shifted
				// by the first visible one: position 12 with first visible 10 gives child 2.
				View pressChild = getChildAt(position - getFirstVisiblePosition());
				if (pressChild != null) {
					showContextMenuForChild(pressChild);
				}
			}
		}
		
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			 // A left swipe needs the start X more than 120 px right of the end, vertical drift
			 // under 100 px and horizontal speed above 150 px/s: start x 400, end x 250 gives 150,
			 // which counts as left.
			 if (e1.getX() - e2.getX() > 120 && Math.abs(e1.getY() - e2.getY()) < 100
					&& Math.abs(e2.getY() - e1.getY()) < 100
					&& Math.abs(velocityX) > 150) {
				if (swipeListener!=null) {
					swipeListener.onSwipeLeft();
				}
				return true;
			}  else if (e2.getX() - e1.getX() > 120 && Math.abs(e1.getY() - e2.getY()) < 100
					&& Math.abs(e2.getY() - e1.getY()) < 100
					&& Math.abs(velocityX) > 150) {
				if (swipeListener!=null) {
					swipeListener.onSwipeRight();
				}
				return true;
			}
			return false;
		}
		
		@Override
		public boolean onDown(MotionEvent e) { 
			int position = pointToPosition((int) e.getX(), (int) e.getY());
			if (position != INVALID_POSITION) {
				View pressChild = getChildAt(position - getFirstVisiblePosition());
				if (pressChild != null) {
					pressChild.setPressed(true);
				}
			}
			// Returning true makes the detector report the down event as consumed, so
			// dispatchTouchEvent returns before super.onTouchEvent for it, and the detector keeps
			// tracking the gesture for flings and long presses.
			return true;
		}
	}); 

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {   
		super.dispatchTouchEvent(ev);
		if (gestureDetector.onTouchEvent(ev)) {
			return true;
		}
		return super.onTouchEvent(ev);
	}
	
}
