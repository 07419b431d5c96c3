/*
 * Edit text whose right compound drawable shows a pressed background on touch and a normal
 * background on release. A release over that drawable does not act as a normal edit-text tap. The
 * setCompoundDrawables override remembers the drawable, and its bounds drive the hit test.
 */
package com.lorvofen.wemeet.widget;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

import com.lorvofen.wemeet.R;

public class CustomEditTextTwo extends EditText {

	public CustomEditTextTwo(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public CustomEditTextTwo(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	protected void finalize() throws Throwable {
		rightDrawable = null;
		bounds = null;
		super.finalize();
	}
	
	private Drawable rightDrawable;
	private Rect bounds;

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP) {
			if (rightDrawable != null) {
				// Example: getRight() 500, a drawable 40 wide and paddingRight 10 give a zone from
				// x 460 to 490, bounded vertically by the top and bottom padding.
				bounds = rightDrawable.getBounds();
				final int x = (int) event.getX();
				final int y = (int) event.getY();
				int rightX = getRight() - bounds.width();
				boolean isInnerWidth = x >= rightX && x <= getRight() - getPaddingRight();
				boolean isInnerHeight = y >= getPaddingTop() && y <= getHeight() - getPaddingBottom();
				if (isInnerWidth && isInnerHeight) {
					setBackgroundResource(R.drawable.wemeet_login_password_normal);
					// Turning the release into a cancel means EditText sees no tap, so the cursor
					// does not move and no click fires.
					event.setAction(MotionEvent.ACTION_CANCEL);
				}
			}
		}
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			if (rightDrawable != null) {
				bounds = rightDrawable.getBounds();
				final int x = (int) event.getX();
				final int y = (int) event.getY();
				int rightX = getRight() - bounds.width();
				boolean isInnerWidth = x >= rightX && x <= getRight() - getPaddingRight();
				boolean isInnerHeight = y >= getPaddingTop() && y <= getHeight() - getPaddingBottom();
				if (isInnerWidth && isInnerHeight) {
					setBackgroundResource(R.drawable.wemeet_login_password_press);
					event.setAction(MotionEvent.ACTION_DOWN);
				}
			} 
		}
		// Delegates to EditText, so normal text touch handling runs here.
		return super.onTouchEvent(event);
	}
	
	@Override
	public void setCompoundDrawables(Drawable left, Drawable top, Drawable right, Drawable bottom) {
		// A null right drawable leaves the stored one in place, so the hit zone stays active after
		// the icon is removed.
		if (right != null) {
			rightDrawable = right;
		}
		super.setCompoundDrawables(left, top, right, bottom);
	}
}
