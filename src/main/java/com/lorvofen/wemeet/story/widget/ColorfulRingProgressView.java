/*
 * Draws a square, centred clock of two layers. A translucent full-circle track carries a gradient
 * arc for setPercent, and inside it a pale pie slice shows setSectorPercent. Both values are
 * clamped to 0..100 and each setter redraws the view. onSizeChanged works out both rectangles and
 * the gradient from the size and padding, and onDraw only reads them, so nothing appears until the
 * view has been laid out.
 */
package com.lorvofen.wemeet.story.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

/**
 * The story playback clock: a colourful ring for the part of the current clip still to play
 * (setPercent) around a pale sector for how far the whole story sequence has got
 * (setSectorPercent). Both are percentages 0..100, drawn clockwise from twelve o'clock.
 */
public class ColorfulRingProgressView extends View {

    /**
     * The first and last colours match, so the sweep joins without a seam where it starts.
     */
    private static final int[] RING_COLORS = {0xFFFFD200, 0xFFFF6A00, 0xFFFF2D6F, 0xFF9B4DFF, 0xFFFFD200};

    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint sectorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF ringRect = new RectF();
    private final RectF sectorRect = new RectF();
    /**
     * 3 dp in pixels, used for both the ring and the track, and as the unit of the gap around the
     * sector.
     */
    private final float strokeWidth;
    /**
     * Size asked for when the parent leaves the choice open (36 dp).
     */
    private final int defaultSize;

    private float percent;
    private float sectorPercent;

    public ColorfulRingProgressView(Context context) {
        this(context, null);
    }

    public ColorfulRingProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        strokeWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3,
                context.getResources().getDisplayMetrics());
        defaultSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 36,
                context.getResources().getDisplayMetrics());
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(strokeWidth);
        ringPaint.setStrokeCap(Paint.Cap.ROUND);
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setStrokeWidth(strokeWidth);
        trackPaint.setColor(0x55FFFFFF);
        sectorPaint.setStyle(Paint.Style.FILL);
        sectorPaint.setColor(Color.argb(0x99, 0xFF, 0xFF, 0xFF));
    }

    /**
     * Keeps values in 0..100; for example, -5 becomes 0 and 130 becomes 100.
     */
    private static float clamp(float value) {
        return Math.max(0f, Math.min(100f, value));
    }

    /** The colourful ring, in percent. */
    public void setPercent(float percent) {
        this.percent = clamp(percent);
        invalidate();
    }

    /** The inner sector, in percent. */
    public void setSectorPercent(float sectorPercent) {
        this.sectorPercent = clamp(sectorPercent);
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Gives 36 dp unless the spec is exact, or is an at-most limit smaller than that.
        int width = resolveSize(defaultSize, widthMeasureSpec);
        int height = resolveSize(defaultSize, heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Side of the largest square inside the padding; for w=100, h=60 and no padding this is
        // 60.
        float size = Math.min(w - getPaddingLeft() - getPaddingRight(), h - getPaddingTop() - getPaddingBottom());
        // Centres that square; in the 100x60 example left is 20 and top is 0.
        float left = getPaddingLeft() + (w - getPaddingLeft() - getPaddingRight() - size) / 2;
        float top = getPaddingTop() + (h - getPaddingTop() - getPaddingBottom() - size) / 2;
        float half = strokeWidth / 2;
        // Pulls the oval in by half the stroke so the stroke stays inside the square; with a 6 px
        // stroke the ring rect is 23,3 to 77,57.
        ringRect.set(left + half, top + half, left + size - half, top + size - half);
        // The sector sits two stroke widths inside the ring, which leaves a gap; with a 6 px
        // stroke its rect is 35,15 to 65,45.
        float inset = strokeWidth * 2;
        sectorRect.set(ringRect.left + inset, ringRect.top + inset, ringRect.right - inset, ringRect.bottom - inset);
        // Rebuilt on each size change because the gradient's centre depends on the ring rect.
        SweepGradient gradient = new SweepGradient(ringRect.centerX(), ringRect.centerY(), RING_COLORS, null);
        ringPaint.setShader(gradient);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Skips drawing before layout, or when the padding leaves no room.
        if (ringRect.width() <= 0) {
            return;
        }
        // Starts at -90 degrees (twelve o'clock) and, with useCenter set, draws a pie slice; 25
        // percent sweeps 90 degrees.
        canvas.drawArc(sectorRect, -90, 360 * sectorPercent / 100f, true, sectorPaint);
        canvas.drawOval(ringRect, trackPaint);
        canvas.save();
        // the gradient starts at three o'clock: turn the canvas so it starts at twelve
        canvas.rotate(-90, ringRect.centerX(), ringRect.centerY());
        // On the rotated canvas, 0 degrees is twelve o'clock, so the arc and its gradient both
        // begin at the top.
        canvas.drawArc(ringRect, 0, 360 * percent / 100f, false, ringPaint);
        canvas.restore();
    }
}
