/*
 * Builds a mask bitmap for MaskedImage the size of the view, holding an opaque black oval
 * inscribed in its bounds.
 */
package com.lorvofen.wemeet.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Build;
import android.util.AttributeSet;

public class CircularImage extends MaskedImage{

	public CircularImage(Context context) {
        super(context);
    }

    public CircularImage(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CircularImage(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs,defStyle);
    }

	@Override
	public Bitmap createMask() {
		Bitmap.Config conf;
		// One device model gets ARGB_4444, which uses half the bytes per pixel of ARGB_8888.
		if(Build.MODEL.contains("ZTE U956"))
			conf = Bitmap.Config.ARGB_4444;
		else
			conf = Bitmap.Config.ARGB_8888;
		// createBitmap throws for a zero width or height, so this needs a view that has been laid
		// out.
		Bitmap mask = Bitmap.createBitmap(getWidth(), getHeight(), conf);
		Canvas canvas = new Canvas(mask);

		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(0xff000000);

		float w = getWidth();
		float h = getHeight();
		RectF rec = new RectF(0,0,w,h);
		canvas.drawOval(rec, paint);
		return mask;
	}

}
