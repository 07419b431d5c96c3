package com.lorvofen.wemeet.base.scrawl.emoji;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

/**
 * 涂鸦绘制层的画布、画笔和矩阵
 */
public class DrawHelper {

    /**
     * Canvas drawing straight into the given bitmap, which must be mutable.
     */
    public static Canvas createCanvas(Bitmap bitmap) {
        return new Canvas(bitmap);
    }

    /**
     * Smooth pen with round ends and joins, so a single point draws as a dot.
     */
    public static Paint createPaint(int strokeWidth, int color) {
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setDither(true);
        // STROKE draws only along the path; a fill style would close and fill each scrawl stroke.
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        // Width is in canvas units, which are bitmap pixels under the identity matrix.
        paint.setStrokeWidth(strokeWidth);
        paint.setColor(color);
        return paint;
    }

    /**
     * Identity matrix: layers are drawn at their own size and position.
     */
    public static Matrix createMatrix() {
        return new Matrix();
    }
}
