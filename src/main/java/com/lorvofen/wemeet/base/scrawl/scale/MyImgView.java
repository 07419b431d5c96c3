/*
 * Subclass of ImageView that adds no behaviour; its two constructors pass the context, attributes
 * and default style straight to ImageView.
 */
package com.lorvofen.wemeet.base.scrawl.scale;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class MyImgView extends ImageView {

    public MyImgView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyImgView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

}
