/*
 * An abstract ImageView that shows its drawable cut to a mask bitmap supplied by a subclass.
 * onDraw draws the drawable into an offscreen layer, blends the mask over it with DST_IN, then
 * restores the layer so only the masked result reaches the view. The mask is built lazily and
 * reused until it is recycled.
 */
package com.lorvofen.wemeet.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Xfermode;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.lorvofen.wemeet.im.util.Logger;

public abstract class MaskedImage extends ImageView {
	
	private Paint paint;
	private Bitmap maskBitmap;
	private static final Xfermode XFER_MODE;

	static{
		XFER_MODE = new PorterDuffXfermode(PorterDuff.Mode.DST_IN);
	}
	
	public MaskedImage(Context context) {
		super(context);
	}
	
	public MaskedImage(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public MaskedImage(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	/**
	 * Called from onDraw when no mask is cached or the cached one was recycled; the bitmap is
	 * drawn at 0,0 without scaling.
	 */
	public abstract Bitmap createMask();
	
	protected void onDraw(Canvas canvas) {
		Drawable drawable = getDrawable();
		
		if (drawable == null) {
			return;
		}
		
		try {
			if (paint == null) {
				paint = new Paint();
				paint.setFilterBitmap(false);
				paint.setXfermode(XFER_MODE);
			}
			
			// The layer isolates the blend, so DST_IN trims only this view's pixels, not what the
			// parent already drew.
			int sc = canvas.saveLayer(0, 0, getWidth(), getHeight(), null, Canvas.MATRIX_SAVE_FLAG | Canvas.CLIP_SAVE_FLAG | Canvas.HAS_ALPHA_LAYER_SAVE_FLAG | Canvas.FULL_COLOR_LAYER_SAVE_FLAG | Canvas.CLIP_TO_LAYER_SAVE_FLAG);
			
			drawable.setBounds(0,0,getWidth(), getHeight());
			drawable.draw(canvas);
			if (maskBitmap == null || maskBitmap.isRecycled()) {
				maskBitmap = createMask();
			}
			canvas.drawBitmap(maskBitmap, 0, 0, paint);
			canvas.restoreToCount(sc);
		} catch (Exception e) {
			Logger.logDebug("localStringBuilder==" + "Attempting to draw with recycled bitmap. View ID = ");
		}
	}
}
