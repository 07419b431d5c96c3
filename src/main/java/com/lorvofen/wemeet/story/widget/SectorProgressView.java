/*
 * Draws an image cropped to an oval with a pie-shaped wedge erased from it, and the wedge grows
 * with a percentage. Images arrive through setImageDrawable or setBackground(int) and are kept as
 * a bitmap. onDraw fills an offscreen layer with that bitmap and keeps only the pixels inside a
 * cached oval mask. It then erases a wedge over the arcBounds set in onSizeChanged and merges the
 * layer back. Colours, percent and start angle come from XML attributes and the setters, and each
 * setter triggers a redraw.
 */
package com.lorvofen.wemeet.story.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Xfermode;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.lorvofen.wemeet.R;

/**
 * 扇形进度视图：在圆形底包上按百分比挖出扇形区域。
 */
public class SectorProgressView extends ImageView {

	private float percent;// 设定固定的百分比
	private float startAngle; // 设定开始的角度位置，使用的是时钟时间角度
	private int bgColor;// 底包的背景色
	private int fgColor;// 扇形进度的圈颜色
	/**
	 * DST_IN keeps the layer's existing pixels only where the drawn source is opaque, while
	 * DST_OUT removes them where it is opaque.
	 */
	private final static Xfermode dstInMode = new PorterDuffXfermode(
			PorterDuff.Mode.DST_IN);
	private final static Xfermode dstOutMode = new PorterDuffXfermode(
			PorterDuff.Mode.DST_OUT);

	private RectF arcBounds; // 弧形区域范围包络矩形
	private RectF imageBounds; // 背景图片采样范围包络矩形
	private Paint imagePaint; // 背景图片画笔
	private Paint maskPaint;// 底包的Mask画笔
	private Paint progressPaint;// 进度画笔
	private Bitmap backgroundBitmap; // 背景图片
	private Bitmap maskBitmap;// 底包

	public SectorProgressView(Context context, AttributeSet attrs) {
		super(context, attrs);

		// 从资源文件中获取若干颜色值
		TypedArray a = context.getTheme().obtainStyledAttributes(attrs,
				R.styleable.SectorProgressView, 0, 0);
		try {
			bgColor = a.getColor(
					R.styleable.SectorProgressView_sectorpw_bg_color, 0xffe5e5e5);
			fgColor = a.getColor(
					R.styleable.SectorProgressView_sectorpw_fg_color, 0xffff765c);
			percent = a.getFloat(R.styleable.SectorProgressView_percent, 0f);
			// Android measures angles clockwise from three o'clock, so adding 270 makes an
			// attribute value of 0 start the wedge at twelve o'clock; setStartAngle applies the
			// same offset.
			startAngle = a.getFloat(R.styleable.SectorProgressView_startAngle,0)+270f;
		} finally {
			a.recycle();
		}
		initPaints();
	}
	
	/**
	 * Decodes the resource into the bitmap that onDraw paints; imageBounds keeps the size worked
	 * out for the first bitmap drawn.
	 */
	public void setBackground(int resid){
        backgroundBitmap = BitmapFactory.decodeResource(getResources(), resid);
        
        this.postInvalidate();
	}

	/**
	 * Renders the drawable at its intrinsic size and uses RGB_565 only for opaque drawables, so
	 * alpha is kept otherwise; the drawable needs a positive intrinsic width and height, because
	 * createBitmap rejects sizes of zero or less.
	 */
	public static Bitmap drawableToBitmap(Drawable drawable) {
		int width = drawable.getIntrinsicWidth();   // 取drawable的长宽
		int height = drawable.getIntrinsicHeight();
		Bitmap.Config config = drawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888
				: Bitmap.Config.RGB_565;
		Bitmap bitmap = Bitmap.createBitmap(width, height, config);      // 建立对应 bitmap
		Canvas canvas = new Canvas(bitmap);         // 建立对应 bitmap 的画布
		drawable.setBounds(0, 0, width, height);
		drawable.draw(canvas);      
		
		return bitmap;
	}
	
	@Override
	public void setImageDrawable(Drawable drawable) {
		this.backgroundBitmap = drawableToBitmap(drawable);
		this.postInvalidate();
	}

	private void initPaints() {
		// 背景图片画笔
		imagePaint = new Paint();
		imagePaint.setColor(bgColor);
		imagePaint.setAntiAlias(true);
		imagePaint.setFilterBitmap(true);

		// 弧形画笔
		progressPaint = new Paint();
		progressPaint.setColor(fgColor);
		progressPaint.setAntiAlias(true);
		progressPaint.setFilterBitmap(true);
		// Under DST_OUT the paint's colour never shows; only its alpha decides how much of the
		// layer the wedge erases.
		progressPaint.setXfermode(dstOutMode);

		// 底包的图片画笔
		maskPaint = new Paint();
		maskPaint.setAntiAlias(true);
		maskPaint.setFilterBitmap(true);
		maskPaint.setXfermode(dstInMode);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		float startX = getPaddingLeft() + getPaddingRight();
		float startY = getPaddingBottom() + getPaddingTop();

		// With no padding and a 200x200 view this gives (-10, -10, 200, 200), a 210-pixel box
		// centred at (95, 95). That is the same centre as the 190-pixel mask oval, so the wedge
		// reaches 10 pixels past the oval's edge.
		float left = getPaddingLeft() - 10;
		float top = getPaddingTop() - 10;
		float right = w - startX + getPaddingLeft() ;
		float bottom = h - startY + getPaddingTop();
		arcBounds = new RectF(left, top, right, bottom);
	}
	
	public Bitmap createMaskBitmap() {
        Bitmap bitmap;
        if (Build.MODEL.contains("ZTE U956")) {
    		bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_4444);
		} else {
			bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
		}       
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();

        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        int width = getWidth() - 10;
        int height = getHeight() - 10;
        // Pixels outside this oval stay transparent, so drawing the bitmap with DST_IN clears
        // everything outside it.
        canvas.drawOval(new RectF(0, 0, width, height), paint);
        return bitmap;
    }

	/**
	 * A percent of 25 sweeps 3.6 × 25 = 90 degrees, and 100 sweeps the full circle. The mask
	 * bitmap is built at the view's current size when first needed and reused until it is
	 * recycled.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// 获取视图的尺寸
		float width = (float) getWidth();
		float height = (float) getHeight();

		// 创建背景图片Layer参考
		int backgroundLayer = canvas.saveLayer(0, 0, width, height, null,
				Canvas.MATRIX_SAVE_FLAG | Canvas.CLIP_SAVE_FLAG
						| Canvas.HAS_ALPHA_LAYER_SAVE_FLAG
						| Canvas.FULL_COLOR_LAYER_SAVE_FLAG
						| Canvas.CLIP_TO_LAYER_SAVE_FLAG);

		if (backgroundBitmap != null) {
			// 计算图片采样范围
			if (imageBounds == null) {
				int backgroundInitialWidth = backgroundBitmap.getWidth();
				int backgroundInitialHeight = backgroundBitmap.getHeight();

				int minimum = Math.min(backgroundInitialHeight,
						backgroundInitialWidth);
				float maxScale = 0;
				// Scales so the shorter side fills the view. For example, a 400x600 bitmap in a
				// 200x200 view gives scale 0.5 and bounds of 200x300, and the layer clips the
				// overflow. Bitmaps with equal sides take this branch.
				if (minimum == backgroundInitialWidth) {
					// 竖图
					maxScale = width / minimum;
					// 按照最大的缩放值转换高度
					height = maxScale * backgroundInitialHeight;
				} else {
					// 横图
					maxScale = height / minimum;
					// 按照最大的缩放值转换宽度
					width = maxScale * backgroundInitialWidth;
				}
				imageBounds = new RectF(0, 0, width, height);
			}
			// 创建背景图片
			canvas.drawBitmap(backgroundBitmap, null, imageBounds, imagePaint);
		}

		// 创建Mask Layer
		if (maskBitmap == null || maskBitmap.isRecycled())// 检测maskBitmap可用性
			maskBitmap = createMaskBitmap();
		// 创建底包图片
		canvas.drawBitmap(maskBitmap, 0, 0, maskPaint);

		// 创建 Arc参数
		float sweepAngle = 3.6f * percent;
		// 绘制代表弧形扇区
		canvas.drawArc(arcBounds, startAngle, sweepAngle, true, progressPaint);

		// 恢复到保存的Layer
		canvas.restoreToCount(backgroundLayer);
	}

	public int getBgColor() {
		return bgColor;
	}

	public void setBgColor(int bgColor) {
		this.bgColor = bgColor;
		refresh();
	}

	public int getFgColor() {
		return fgColor;
	}

	public void setFgColor(int fgColor) {
		this.fgColor = fgColor;
		refresh();
	}

	private void refresh() {
		invalidate();
		requestLayout();
	}
	
	public float getStartAngle() {
		return startAngle;
	}

	/**
	 * Stores the value plus 270, so getStartAngle returns the shifted angle, and passing that back
	 * in shifts it by another 270.
	 */
	public void setStartAngle(float startAngle) {
		this.startAngle = startAngle +270f;// 修正角度
		invalidate();
		requestLayout();
	}

	public float getPercent() {
		return percent;
	}

	public void setPercent(float percent) {
		this.percent = percent;
		invalidate();
		requestLayout();
	}

	
}
