/*
 * ListView that measures its height as tall as its rows need, so it shows every row instead of
 * scrolling itself.
 */
package com.lorvofen.wemeet.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

public class UnlimitListView extends ListView {

    public UnlimitListView(Context context, AttributeSet attrs) {
            super(context, attrs);
    }
 
    public UnlimitListView(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);
    }
 
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int measureSpec = View.MeasureSpec.makeMeasureSpec(
                            Integer.MAX_VALUE >> 2, View.MeasureSpec.AT_MOST);
            super.onMeasure(widthMeasureSpec, measureSpec);
    }
 
}
