/*
 * Vertical pager that stacks its children top to bottom and treats each one as a page the height
 * of this view. onInterceptTouchEvent takes a gesture from the children once it moves more than
 * the touch slop; onTouchEvent then scrolls with the finger and on release picks a page by fling
 * speed or nearest position. snapToScreen starts a Scroller animation that computeScroll advances
 * each frame, and currentScreen holds the target page across measures and gestures.
 */
package com.lorvofen.wemeet.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

import java.util.Vector;

public class VerticalScrollLayout extends ViewGroup {

	private Scroller scroller;
	/**
	 * Every listener is told about each snap, even when the page stays the same.
	 */
	private Vector<OnScreenChangeListener> screenListeners = new Vector<OnScreenChangeListener>();
	
	private int currentScreen;
	private float lastTouchY;
	private VelocityTracker velocityTracker;
	private int touchSlop;
	/**
	 * 0 means idle, 1 means a drag is in progress or a scroll animation was still running at touch
	 * down.
	 */
	private int dragState = 0;
	
	
	public VerticalScrollLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		scroller = new Scroller(context);
		touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
		
		ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
		setLayoutParams(lp);
	}

	public VerticalScrollLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
		screenListeners = new Vector<OnScreenChangeListener>();
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		if (changed) {
			int childLeft = 0;
			int childCount = getChildCount();
			
			for (int i=0; i<childCount; i++) {
				final View childView = getChildAt(i);
				if (childView.getVisibility() != View.GONE) {
					final int childWidth = childView.getMeasuredHeight();
					// The loop variable holds a child height; children are laid out as full-width
					// strips, each starting where the previous one ended.
					childView.layout(0, childLeft, childView.getMeasuredWidth(), childLeft + childWidth);
					childLeft += childWidth;
				}
			}
			
		}
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		
		// Holds the exact height, which is also the page height used in the scrollTo below.
		final int width = MeasureSpec.getSize(heightMeasureSpec);
		if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY) {
			throw new IllegalStateException("ScrollLayout only canmCurScreen run at EXACTLY mode!");
		}
		
		if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY) {
			throw new IllegalStateException("ScrollLayout only can run at EXACTLY mode!");
		}
		
		final int count = getChildCount();
		for (int i=0; i<count; i++) {
			getChildAt(i).measure(widthMeasureSpec, heightMeasureSpec);
		}
		
		// Re-applies the scroll offset on every measure, so a size change keeps the current page
		// in view.
		scrollTo(0, currentScreen * width);
	}

	
	public void snapToNearestScreen() {
		int height = getHeight();
		// Rounds to the nearest page: with height 800 and scrollY 1300, (1300 + 400) / 800 gives
		// page 2.
		int screenIndex = (getScrollY() + (height / 2)) / height;
		snapToScreen(screenIndex);
	}
	
	public void snapToScreen(int whichScreen) {
		int oldScreen = currentScreen;
		// Clamps to valid pages, so -1 becomes 0 and an index past the end becomes the last child.
		whichScreen = Math.max(0, Math.min(whichScreen, getChildCount() - 1));
		
		if (getScrollY() != (whichScreen * getHeight())) {
			final int delta = whichScreen * getHeight() - getScrollY();
			// The animation takes 2 ms per pixel, so a 500-pixel move lasts 1000 ms.
			scroller.startScroll(0, getScrollY(), 0, delta, Math.abs(delta) * 2);
			currentScreen = whichScreen;
			invalidate();
		}
		
		for (OnScreenChangeListener listener : screenListeners) 
			listener.onScreenChanged(oldScreen, whichScreen);
	}
	
	public void setToScreen(int whichScreen) {
		whichScreen = Math.max(0,  Math.min(whichScreen, getChildCount() - 1));
		currentScreen = whichScreen;
		scrollTo(0, currentScreen * getHeight());
	}
	
	public int getCurScreen() {
		return currentScreen;
	}
	
	@Override
	public void computeScroll() {
		// Returns true while the animation runs; each step scrolls and schedules another frame
		// until it ends.
		if (scroller.computeScrollOffset()) {
			scrollTo(scroller.getCurrX(), scroller.getCurrY());
			postInvalidate();
		}
	}
	
	
	/** 
	 * According to the position of current layout, this method is mainly used to process event of screen switch.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (velocityTracker == null) {
			velocityTracker = VelocityTracker.obtain();
		}
		velocityTracker.addMovement(event);
		final int action = event.getAction();
		final float y = event.getY();
		
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			if (!scroller.isFinished()) {
				scroller.abortAnimation();
			}
			lastTouchY = y;
			break;
		case MotionEvent.ACTION_MOVE:
			// Moving the finger down gives a negative delta, which scrolls the content down toward
			// earlier pages.
			int deltaY = (int) (lastTouchY - y);
			lastTouchY = y;
			scrollBy(0, deltaY);
			break;
		case MotionEvent.ACTION_UP:
			final VelocityTracker velocity = velocityTracker;
			// Velocity is in pixels per second; over 600 downward goes to the previous page, under
			// -600 to the next, otherwise the nearest page wins.
			velocity.computeCurrentVelocity(1000);
			int velocityY = (int) velocity.getYVelocity();
			if (velocityY > 600 && currentScreen > 0) {
				snapToScreen(currentScreen - 1);
			} else if (velocityY < -600 && currentScreen < getChildCount() - 1) {
				snapToScreen(currentScreen + 1);
			} else {
				snapToNearestScreen();
			}
			if (velocityTracker != null) {
				velocityTracker.recycle();
				velocityTracker = null;
			}
			dragState = 0;
			break;
		case MotionEvent.ACTION_CANCEL:
			dragState = 0;
			break;
		default:
			break;
		}
		// Always consumes the event so this view receives the rest of the gesture.
		return true;
	}
	
	/** 
	 * This method is mainly used to judge whether the touch event is for the switch between correct different screen. 
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		final int action = event.getAction();
		// Once a drag has started, every further move is intercepted without rechecking the slop.
		if (action == MotionEvent.ACTION_MOVE && dragState != 0) {
			return true;
		}
		final float y = event.getY();
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			lastTouchY = y;
			// Touching during a running animation starts a drag at once, so the user can catch the
			// page mid-scroll.
			dragState = scroller.isFinished() ? 0 : 1;
			break;
		case MotionEvent.ACTION_MOVE:
			final int yDiff = (int)Math.abs(lastTouchY - y);
			if (yDiff > touchSlop) {
				dragState = 1;
			}
			break;
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
			dragState = 0;
			break;
		default:
			break;
		}
		return dragState != 0;
	}
	
	
	public static interface OnScreenChangeListener{
		public void onScreenChanged(int oldScreen, int newScreen);
	}
}
