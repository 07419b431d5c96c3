package com.lorvofen.wemeet.base.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Xfermode;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.lorvofen.wemeet.im.util.Logger;

/**
 * Clips the drawable to an oval filling the view by drawing it in a layer and keeping only the
 * pixels under the mask.
 */
public class MaskImage extends ImageView {
    // mask xfermode, for masking content
    private final static Xfermode maskXfermode;
    // mask bitmap, recreated when missing or recycled
    private Bitmap maskBitmap;
    // paint for drawing the mask bitmap
    private Paint maskPaint;

    // constructor, mostly for xml layout
    public MaskImage(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // constructor
    public MaskImage(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // With no drawable nothing is drawn, not even the background content of the image.
        Drawable drawable = getDrawable();
        if (drawable == null)
            return;

        try {
            // new another paint, for drawing mask bitmap
            if (maskPaint == null) {
                // The paint is built once on first draw and reused afterwards.
                maskPaint = new Paint();
                maskPaint.setFilterBitmap(false);
                maskPaint.setXfermode(maskXfermode);
            }

            // draw into an offscreen layer so the mask only affects this view's content
            int layerCount = canvas.saveLayer(0, 0, getWidth(), getHeight(), null, Canvas.MATRIX_SAVE_FLAG
                    | Canvas.MATRIX_SAVE_FLAG
                    | Canvas.CLIP_TO_LAYER_SAVE_FLAG
                    | Canvas.HAS_ALPHA_LAYER_SAVE_FLAG
                    | Canvas.FULL_COLOR_LAYER_SAVE_FLAG
                    | Canvas.CLIP_SAVE_FLAG);

            // set the right bounds
            drawable.setBounds(0, 0, getWidth(), getHeight());
            // let drawable draw itself
            drawable.draw(canvas);

            // now, draw mask bitmap
            if (maskBitmap == null || maskBitmap.isRecycled()) {
                // The mask is rebuilt only when missing or recycled, so a size change after the
                // first draw keeps the old mask size.
                maskBitmap = createMaskBitmap();
            }
            // DST_IN keeps the drawable's pixels only where the mask is opaque, so the content
            // outside the oval becomes transparent in the layer.
            canvas.drawBitmap(maskBitmap, 0, 0, maskPaint);
            // Restoring composites the masked layer onto the view's canvas; skipping this would
            // leave the layer unmerged.
            canvas.restoreToCount(layerCount);
        } catch (Exception e) {
            // Any failure while drawing is swallowed and logged, so the view simply draws nothing
            // for that frame.
            Logger.logDebug("localStringBuilder==" + new StringBuilder("Attempting to draw with recycled bitmap. View ID = "));
        }
    }

    public Bitmap createMaskBitmap() {
        Bitmap.Config cfg = Bitmap.Config.ARGB_8888; //default config
        // This one device model gets the lower-depth config; every other device uses ARGB_8888.
        if (Build.MODEL.contains("ZTE U956")) {
            cfg = Bitmap.Config.ARGB_4444;
        }
        // Uses the current view size, so a zero width or height makes bitmap creation throw, which
        // onDraw catches.
        Bitmap bitmap = Bitmap.createBitmap(getWidth(),
                getHeight(),
                cfg);

        // now, create a mutable bitmap and a canvas, then you can draw anything what you want.
        Canvas canvas = new Canvas(bitmap);

        // create a paint with antialias
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // the mask is an opaque oval filling the view; only content inside it stays visible
        paint.setColor(0xff000000);

        RectF rect = new RectF(0, 0, getWidth(), getHeight());
        canvas.drawOval(rect, paint);
        return bitmap;
    }

    static {
        // Built once for all instances, since the mode never changes.
        maskXfermode = new PorterDuffXfermode(PorterDuff.Mode.DST_IN);
    }
}
