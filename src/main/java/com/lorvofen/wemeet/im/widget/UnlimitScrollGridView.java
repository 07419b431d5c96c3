/*
 * A GridView that measures its height against a huge AT_MOST limit, so it reports the full height
 * of all its rows instead of scrolling within a bounded height.
 */
package com.lorvofen.wemeet.im.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

public class UnlimitScrollGridView extends GridView {  
    public UnlimitScrollGridView(Context context) {  
        super(context);  
    }  
  
    public UnlimitScrollGridView(Context context, AttributeSet attrs) {  
        super(context, attrs);  
    }  
  
    @Override  
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {  
        // Integer.MAX_VALUE >> 2 is the largest size that fits in a MeasureSpec's size bits. The
        // parent's height spec is discarded and the width spec is kept.
        int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2,  
                MeasureSpec.AT_MOST);  
        super.onMeasure(widthMeasureSpec, expandSpec);  
    }  
}
