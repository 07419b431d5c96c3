/*
 * ImageView that always measures as a square whose side is the width the superclass measured,
 * ignoring the measured height.
 */
package com.lorvofen.wemeet.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class SquareImageView extends ImageView {
	
	public SquareImageView(Context context) {
		super(context);
	}

	public SquareImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SquareImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	    //set height as width
		int mSquareHeightWidth = getMeasuredWidth(); 
		// Height follows width, so a view 120 pixels wide ends up 120 pixels tall whatever the
		// height spec says.
		setMeasuredDimension(mSquareHeightWidth, mSquareHeightWidth); 
	}

}
