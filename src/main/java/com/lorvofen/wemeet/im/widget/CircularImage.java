/*
 * Supplies MaskedImage with an oval mask. createMask returns a bitmap the size of the view that is
 * transparent except for an opaque black oval touching all four edges.
 */
package com.lorvofen.wemeet.im.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Build;
import android.util.AttributeSet;

import com.lorvofen.wemeet.widget.MaskedImage;

/**
 * 显示椭圆形头像
 *
 */
public class CircularImage extends MaskedImage {

    public CircularImage(Context context) {
        super(context);
    }

    public CircularImage(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CircularImage(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public Bitmap createMask() {
        //ZTE U956 上使用ARGB_4444，其余机型使用ARGB_8888
        Bitmap.Config conf = Build.MODEL.contains("ZTE U956") ? Bitmap.Config.ARGB_4444 : Bitmap.Config.ARGB_8888;
        // createBitmap rejects a zero width or height, so this must run after layout has given the
        // view a size.
        Bitmap mask = Bitmap.createBitmap(getWidth(), getHeight(), conf);
        Canvas canvas = new Canvas(mask);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);
        float width = getWidth();
        float height = getHeight();
        // The oval's bounds equal the view's, so a square view gets a circle.
        canvas.drawOval(new RectF(0, 0, width, height), paint);
        return mask;
    }

}
