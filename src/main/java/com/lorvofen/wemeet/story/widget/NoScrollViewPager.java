/*
 * ViewPager whose touch paging can be switched off. When noScroll is true, it neither intercepts
 * nor handles touch events, so child views still receive touches and pages change only through
 * setCurrentItem.
 */
package com.lorvofen.wemeet.story.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class NoScrollViewPager extends ViewPager {  
	   private boolean noScroll = false;  
	     
	   public NoScrollViewPager(Context context) {  
	            super(context);  
	    }  
	    
	    public NoScrollViewPager(Context context, AttributeSet attrs) {  
	            super(context, attrs);  
	    }  
	     
	    public void setNoScroll(boolean noScroll) {  
	            this.noScroll = noScroll;  
	    }  
	  
	   @Override  
	   public boolean onTouchEvent(MotionEvent event) 
	   {  
		   // Returning false declines the gesture, so the pager never starts a drag.
		   return noScroll ? false : super.onTouchEvent(event);
	    }
	   
	   @Override  
	   public void scrollTo(int x, int y) {  
	            super.scrollTo(x, y);  
	    }  
	   
	   //禁止滑动时不拦截
       @Override
       public boolean onInterceptTouchEvent(MotionEvent event) {
               // Not intercepting leaves the whole gesture to the touched child view.
               return noScroll?false:super.onInterceptTouchEvent(event);
       }

	   /**
	    * These overrides only delegate to ViewPager.
	    */
	   @Override
	   public void setCurrentItem(int item, boolean smoothScroll) {
		   super.setCurrentItem(item, smoothScroll);
	   }
	  
	    @Override
	    public void setCurrentItem(int item) {  
	            super.setCurrentItem(item);  
	    }  
	    
	    @Override
	    public void setOffscreenPageLimit(int limit) {  
	            super.setOffscreenPageLimit(limit);  
	    }  
	}
