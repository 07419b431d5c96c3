/*
 * Draws strokes straight onto a 100 × 100 transparent bitmap through DrawHelper's canvas and a red
 * 10-pixel paint, then samples single pixels. A plain Application is configured, so only the
 * drawing classes run. Each stroke draws in its own colour, so no red appears; the pen test also
 * checks the stroke width, and the dot test checks that moves after a tap draw nothing.
 */
package com.lorvofen.wemeet.base.scrawl;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.lorvofen.wemeet.base.scrawl.emoji.DrawHelper;
import com.lorvofen.wemeet.base.scrawl.stroke.PathStroke;
import com.lorvofen.wemeet.base.scrawl.stroke.PointStroke;
import com.lorvofen.wemeet.base.scrawl.stroke.Stroke;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The pen of the scrawl layer: strokes are drawn into the layer bitmap with the shared paint, each
 * in its own colour and width.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StrokeTest {

    private Bitmap layer;
    private Canvas canvas;
    private Paint paint;

    @Before
    public void setUp() {
        layer = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        canvas = DrawHelper.createCanvas(layer);
        paint = DrawHelper.createPaint(10, Color.RED);
    }

    @Test
    public void penStrokeFollowsTheFingerInItsColourAndWidth() {
        // Starts at (10, 50) with width 10 in green; the two lineTo calls make an L through (50,
        // 50) down to (50, 90).
        Stroke stroke = new PathStroke(10, 50, 10.0f, Color.GREEN);
        stroke.lineTo(50, 50);
        stroke.lineTo(50, 90);
        stroke.draw(canvas, paint);

        assertEquals(Color.GREEN, layer.getPixel(30, 50));
        assertEquals(Color.GREEN, layer.getPixel(50, 70));
        // (30, 53) lies 3 px below the line at y = 50 and is covered, while (30, 58) lies 8 px
        // below and is not.
        assertEquals(Color.GREEN, layer.getPixel(30, 53));
        // half the width is 5 px on each side of the line
        assertEquals(Color.TRANSPARENT, layer.getPixel(30, 58));
        assertEquals(Color.TRANSPARENT, layer.getPixel(80, 20));
    }

    @Test
    public void tapLeavesADotAndIgnoresMoves() {
        Stroke dot = new PointStroke(40, 40, Color.YELLOW);
        dot.lineTo(90, 90);
        dot.draw(canvas, paint);

        assertEquals(Color.YELLOW, layer.getPixel(40, 40));
        // (43, 40) shows that the dot reaches at least 3 px from its centre; (70, 70) lies on the
        // ignored move toward (90, 90).
        assertEquals(Color.YELLOW, layer.getPixel(43, 40));
        assertEquals(Color.TRANSPARENT, layer.getPixel(70, 70));
    }
}
