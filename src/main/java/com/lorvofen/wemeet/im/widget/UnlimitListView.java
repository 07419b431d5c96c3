/*
 * A ListView that measures its height against a huge AT_MOST limit, so it reports the full height
 * of all its rows instead of a bounded, scrolling height.
 */
package com.lorvofen.wemeet.im.widget;

import android.content.Context;
import android.util.AttributeSet;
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
		// Integer.MAX_VALUE >> 2 is the largest size that fits in a MeasureSpec's size bits. Any
		// parent height limit is replaced, so the list takes the height its rows need.
		heightMeasureSpec = MeasureSpec.makeMeasureSpec(
				Integer.MAX_VALUE >> 2,
				MeasureSpec.AT_MOST);
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

}
