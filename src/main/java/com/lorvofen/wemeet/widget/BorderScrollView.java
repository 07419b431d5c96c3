/*
 * Scroll view that tells an OnBorderListener when the user scrolls near its bottom or top edge, at
 * most once per arrival. Every scroll change runs checkBorder, which compares the first child's
 * measured height with the scroll position plus a 50-pixel margin. Two flags block repeat
 * callbacks until the position leaves that zone. The child is captured when a listener is set, so
 * set the listener after the child exists.
 */
package com.lorvofen.wemeet.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;

public class BorderScrollView extends ScrollView {

	private int topMargin = 50;
	private int bottomMargin = 50;
	OnTouchListener touchListener;
	private OnBorderListener borderListener;
	
	private View content;
    private boolean bottomReached = false;
    private boolean topReached = false;
	
	public BorderScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public BorderScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	

	/**
	 * Example: with content 1000 high, a view 400 high and scrollY 560, the sum is 560+400+50 =
	 * 1010, so the bottom callback fires. At scrollY 549 the sum is 999, so bottomReached resets.
	 * The top test runs only when the view is not near the bottom.
	 */
	final void checkBorder()
    {
        if(content != null && (content.getMeasuredHeight() <= getScrollY() + getHeight() + bottomMargin)) 
        {
            if(!bottomReached && borderListener!=null)
            {
                bottomReached = true;
                borderListener.onBottomReached();
            }
        }
        else
        {
            if(getScrollY() - topMargin <= 0 && borderListener!=null && !topReached)
            {
                topReached = true;
                borderListener.onTopReached();
            }
        }
          
        if(content != null && (content.getMeasuredHeight() > getScrollY() + getHeight() + bottomMargin)) 
        {
            bottomReached = false;
        }
        
        if(getScrollY() - topMargin > 0) 
        {
            topReached = false;
        }
    }
	
	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		checkBorder();
	}
	
	public void setOnBorderListener(final OnBorderListener onBorderListener) {
        borderListener = onBorderListener;
        if(borderListener!=null && content == null) {
        	content = getChildAt(0);
        }
    }
    
    public void setOnTouchBorderListener(final OnBorderListener onBorderListener) {
        this.borderListener = onBorderListener;
        
        if(onBorderListener == null) {
        	touchListener = null;
        	return;
        }
        
        if(content == null) {
        	content = getChildAt(0);
        }
        
        touchListener = new BorderTouchListener(this);
        super.setOnTouchListener(touchListener);
    }
    
    @Override
    public void setOnTouchListener(final OnTouchListener listener) {
    	new BorderTouchWrapper(this, listener);
    	super.setOnTouchListener(listener);
    }
}
