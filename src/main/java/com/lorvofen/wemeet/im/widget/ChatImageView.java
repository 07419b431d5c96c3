/*
 * Draws its bitmap clipped to the shape of a nine-patch mask and can cover it with a translucent
 * dark layer that clears from the bottom up as a loading fraction grows. onDraw handles only
 * BitmapDrawable content. drawMaskedLayer draws the mask into an offscreen layer and then the
 * bitmap in SRC_IN mode, so only the mask's opaque pixels show the picture. When showLoading is on
 * and a mask exists, drawLoadingMask adds the dark layer and drawPercentText prints the figure.
 * Callers set the fraction with setPercent and trigger a redraw, for example through
 * setShowLoading.
 */
package com.lorvofen.wemeet.im.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.lorvofen.wemeet.R;
import com.lorvofen.wemeet.im.util.Logger;

/**
 * 讲一个普通的ImageView 在内部draw 的时候进行 圆角处理
 */
public class ChatImageView extends ImageView {
    private Drawable maskDrawable = null;
    public Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private PorterDuffXfermode bitmapXfermode;
    /**
     * Loading progress as a fraction from 0 to 1, not a percentage; drawPercentText multiplies it
     * by 100.
     */
    private float percent = 0.0f;
    private boolean showLoading = false;
    private Rect textBounds = new Rect();

    private Paint bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * SRC_IN keeps new pixels only where the layer is already opaque, and DST_OUT erases existing
     * pixels wherever new ones are drawn.
     */
    private PorterDuffXfermode srcInXfermode = new PorterDuffXfermode(PorterDuff.Mode.SRC_IN);
    private PorterDuffXfermode dstOutXfermode = new PorterDuffXfermode(PorterDuff.Mode.DST_OUT);

    private Paint maskPaint = new Paint();
    private Context context;

    public ChatImageView(Context context) {
        super(context);
        this.context = context;
    }

    public ChatImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        //获取自定义属性
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ChatPhotoImage);
        // Index 0 of the ChatPhotoImage styleable is read as the mask reference. Without it no
        // mask is set, and drawBitmapInMask logs an error on every draw.
        int maskResId = a.getResourceId(0, -1);
        if (maskResId != -1) setMaskImg(maskResId); //设置引用的遮罩资源资源
        a.recycle(); //回收
        this.context = context;
    }

    public ChatImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
        this.context = context;
    }

    /**
     * 设置作为遮罩的资源
     */
    public void setMaskImg(int drawableId) {
        // The drawable must be a nine-patch, since both draw methods cast it to NinePatchDrawable.
        maskDrawable = getResources().getDrawable(drawableId);
        if (maskDrawable == null) throw new RuntimeException("resid not find ,this resid is error");
    }

    public void setShowLoading(boolean isShow) {
        this.showLoading = isShow;
        // invalidate makes the change show at once; setPercent does not redraw by itself.
        invalidate();

    }

    @Override
    protected void onDraw(Canvas canvas) {
        Drawable drawable = getDrawable();
        // Other drawable types draw nothing, because super.onDraw is not called.
        if (drawable != null && drawable instanceof BitmapDrawable) {
            Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
            if (bitmap == null) return;
            drawMaskedLayer(canvas, bitmap);
            Logger.logInfo(getTag() + "--->onDraw, width:" + bitmap.getWidth() + ", height:" + bitmap.getHeight() +
                    "---> is show loading:" + showLoading + "--->on loading percent:" + percent);

            // The loading layer is drawn after the masked picture, in its own layer, so it dims
            // only pixels inside the mask.
            if (maskDrawable != null && showLoading) {
                drawLoadingMask(canvas, bitmap);
                drawPercentText(canvas);
            }
        }
    }

    private void drawLoadingMask(Canvas canvas, Bitmap bitmap) {
        //需要为遮罩层画上灰色蒙层
        int dstSaveLayer = canvas.saveLayer(0, 0, getWidth(), getHeight(), null, Canvas.ALL_SAVE_FLAG);
        NinePatchDrawable nd = (NinePatchDrawable) maskDrawable;
        nd.setBounds(new Rect(0, 0, getWidth(), getHeight()));
        nd.draw(canvas); //加入遮罩层
        maskPaint.setXfermode(srcInXfermode);
        maskPaint.setColor(Color.BLACK);
        maskPaint.setStyle(Paint.Style.FILL);
        maskPaint.setAlpha(150);
        canvas.drawRect(0, 0, getWidth(), getHeight(), maskPaint);
        bitmapPaint.setXfermode(dstOutXfermode);
        // Example: a 200 px tall view at percent 0.25 starts at y = 150.
        int bitmapStart = (int) (getHeight() * (1 - percent));
        canvas.drawBitmap(Bitmap.createScaledBitmap(bitmap, getWidth(), getHeight(), true), 0, bitmapStart, bitmapPaint);
        canvas.restoreToCount(dstSaveLayer);
    }

    private void drawPercentText(Canvas canvas) {
        if (percent < 1) {
            // The cast truncates, so 0.456 shows as 45%.
            String text = (int) (percent * 100) + "%";
            textPaint.setColor(Color.WHITE);
            textPaint.setTextSize(context.getResources().getDimensionPixelSize(R.dimen.meet_my_size));
            textPaint.setTextAlign(Paint.Align.LEFT);
            textPaint.getTextBounds(text, 0, text.length(), textBounds);
            // x places the text half its bounds width left of centre, and y puts the baseline half
            // its bounds height below centre.
            canvas.drawText(text, getWidth() / 2 - textBounds.width() / 2, getHeight() / 2 + textBounds.height() / 2, textPaint);
        } else {
            // At 1 or more the loading flag turns off, so the overlay is left out from the next
            // draw on.
            showLoading = false;
        }
    }

    public void setPercent(float p) {
        this.percent = p;
    }

    public float getPercent() {
        return percent;
    }

    /**
     * 加入遮罩
     */
    private void drawMaskedLayer(Canvas canvas, Bitmap bitmap) {
        // The offscreen layer starts transparent, so the SRC_IN draw keeps the bitmap only where
        // the mask was drawn.
        int saved = canvas.saveLayer(0, 0, getWidth(), getHeight(), null, Canvas.ALL_SAVE_FLAG);
        drawBitmapInMask(canvas, bitmap);
        //恢复绘制
        canvas.restoreToCount(saved);
    }

    /**
     * 先绘制遮罩作为dst，再以SRC_IN模式绘制缩放后的图片作为src。
     */
    private void drawBitmapInMask(Canvas canvas, Bitmap bitmap) {
        if (maskDrawable != null) drawMaskFrame(canvas);
        else Logger.logError("ChatImageView", "source background must be .9.png");
        if (bitmapXfermode == null) {
            bitmapXfermode = new PorterDuffXfermode(PorterDuff.Mode.SRC_IN);
        }
        paint.setXfermode(bitmapXfermode);

        // The bitmap is stretched to the view's size on every draw so it lines up with the mask
        // bounds.
        Bitmap scaleBitmap = Bitmap.createScaledBitmap(bitmap, getWidth(), getHeight(), true);
        canvas.drawBitmap(scaleBitmap, 0, 0, paint);

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final Drawable d = getDrawable();
        int parentWidth = View.MeasureSpec.getSize(widthMeasureSpec);
        // Example: a 300 px wide spec with a 200 by 100 drawable gives a height of 300*100/200 =
        // 150 px, and ceil rounds fractional heights up. The height spec is not used.
        setMeasuredDimension(parentWidth, (int) Math.ceil((float) parentWidth * (float) d.getIntrinsicHeight()
                / (float) d.getIntrinsicWidth()));
    }

    /**
     * 将.9格式的图片作为遮罩进行绘制
     */
    private void drawMaskFrame(Canvas canvas) {
        NinePatchDrawable nd = (NinePatchDrawable) maskDrawable;
        // Bounds are reset on each draw so the nine-patch stretches to the current view size.
        nd.setBounds(new Rect(0, 0, this.getWidth(), this.getHeight()));
        nd.draw(canvas);
    }
}
