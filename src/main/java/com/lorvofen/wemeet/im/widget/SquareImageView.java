/*
 * An ImageView that measures normally, then replaces its height with the measured width, so it is
 * always as tall as it is wide.
 */
package com.lorvofen.wemeet.im.widget;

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

        // The height constraint from the parent is ignored. A measured width of 300 gives 300 by
        // 300 whatever height was offered.
        setMeasuredDimension(getMeasuredWidth(), getMeasuredWidth());
    }
}
