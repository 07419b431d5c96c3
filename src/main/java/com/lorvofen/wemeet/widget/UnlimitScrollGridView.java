/*
 * GridView that measures its height to fit all its rows rather than scrolling internally.
 */
package com.lorvofen.wemeet.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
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
		int measureSpec = View.MeasureSpec.makeMeasureSpec(
				Integer.MAX_VALUE >> 2, View.MeasureSpec.AT_MOST);
		super.onMeasure(widthMeasureSpec, measureSpec);
	}
}
