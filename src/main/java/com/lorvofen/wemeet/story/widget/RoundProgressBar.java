/*
 * Image view that draws an optional background bitmap, a ring, a progress arc starting at the top,
 * and a filled centre circle. The setters clamp progress to maxProgress and the centre radius to
 * maxRadius, then schedule a redraw with postInvalidate, so they can be called off the UI thread.
 * onDraw recomputes maxRadius on each pass. While scale is above 1 and at most 1.2, it applies
 * scale to the view and raises it by 0.01 per draw.
 */
package com.lorvofen.wemeet.story.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.lorvofen.wemeet.R;
import com.lorvofen.wemeet.utils.DisplayUtil;

public class RoundProgressBar extends ImageView {
	private Paint circlePaint;
	private Paint fillPaint;
	private Bitmap backgroundBitmap;
	private RectF bounds;
	private int maxProgress; // 进度的最大值
	private int progress; // 当前进度
	private int ringColor;
	private int progressColor;
	private int fillColor;
	private float strokeWidth;

	private int circleRadius;
	private int maxRadius;

	private float scale = 1;

	public RoundProgressBar(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
		initPaints();
	}

	public RoundProgressBar(Context context) {
		this(context, null);
		initPaints();
	}

	public RoundProgressBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initPaints();
		TypedArray array = context.getTheme().obtainStyledAttributes(attrs,
				R.styleable.RoundProgressBar, 0, 0);
		// Styleable values are read by index: 0 is the progress colour, 1 the ring and fill
		// colour, 2 the maximum and 3 the stroke width, which defaults to 5dp.
		ringColor = array.getColor(1, Color.WHITE); // 设置圆环颜色
		progressColor = array.getColor(0, getResources().getColor(
				R.color.takephoto_circle)); // 设置进度颜色

		fillColor = array.getColor(1, getResources().getColor(
				R.color.takephoto_circle)); // 设置中间填充圆颜色

		maxProgress = array.getInteger(2, 100); // 设置进度的最大值

		strokeWidth = array.getDimensionPixelSize(3,
				DisplayUtil.dipToPx(context, 5)); // 设置圆环宽度
		array.recycle();
	}
	
	private void initPaints()
	{
		// Runs before the colour fields are read, so the paints start with colour 0; onDraw sets
		// the real colours on every pass.
		fillPaint = new Paint();
		fillPaint.setColor(fillColor);
		
		circlePaint = new Paint();
		circlePaint.setColor(ringColor);
	}

	public void setBackground(int resId) {
		backgroundBitmap = BitmapFactory.decodeResource(getResources(), resId);
		postInvalidate();
	}

	/**
	 * Rasterises the drawable at its intrinsic size, using ARGB_8888 unless it is opaque, in which
	 * case RGB_565 is used; createBitmap needs a positive width and height.
	 */
	public static Bitmap drawableToBitmap(Drawable drawable) {

		int width = drawable.getIntrinsicWidth(); // 取drawable的长宽
		int height = drawable.getIntrinsicHeight();

		Bitmap.Config config = drawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888
				: Bitmap.Config.RGB_565; // 取drawable的颜色格式

		Bitmap bitmap = Bitmap.createBitmap(width, height, config); // 建立对应bitmap
		Canvas canvas = new Canvas(bitmap); // 建立对应bitmap的画布
		drawable.setBounds(0, 0, width, height);
		drawable.draw(canvas);

		return bitmap;
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		backgroundBitmap = drawableToBitmap(drawable);
		postInvalidate();
	}

	@SuppressLint("DrawAllocation")
	@Override
	protected void onDraw(Canvas canvas) {
		float width = getWidth();
		float height = getHeight();

		if (backgroundBitmap != null) {

			// bounds is computed once, from the first bitmap and the view size, and reused
			// afterwards. Example: a view 200 wide with a 100x150 image has width as the shorter
			// side, so height = 200 / 100 * 150 = 300 and bounds is 200x300.
			if (null == bounds) {
				int imageWidth = backgroundBitmap.getWidth();
				int imageHeight = backgroundBitmap.getHeight();
				int numerator;
				if ((numerator = Math.min(imageHeight, imageWidth)) == imageWidth) {
					height = width / numerator * imageHeight;
				} else {
					width = height / numerator * imageWidth;
				}
				bounds = new RectF(0, 0, width, height);
			}
			canvas.drawBitmap(backgroundBitmap, null, bounds, circlePaint);
		}

		// The x centre is also used as y, so the ring assumes a square view. The stroke is centred
		// on the radius: width 200 with stroke 10 gives centre 100 and radius 95.
		int center = getWidth() / 2; // 获取圆心的x坐标
		int radius = (int) (center - strokeWidth / 2); // 圆环的半径
		
		circlePaint.setColor(ringColor); // 设置圆环的颜色
		circlePaint.setStyle(Paint.Style.STROKE); // 设置空心
		circlePaint.setStrokeWidth(strokeWidth); // 设置圆环的宽度
		circlePaint.setStrokeCap(Paint.Cap.SQUARE); // 定义线段端点形状为方头
		circlePaint.setAntiAlias(true); // 消除锯齿
		canvas.drawCircle(center, center, radius, circlePaint); // 画出圆环

		/**
		 * 画圆弧 ，画圆环的进度
		 */
		circlePaint.setStrokeWidth(strokeWidth); // 设置圆环的宽度
		circlePaint.setColor(progressColor); // 设置进度的颜色

		RectF oval = new RectF(center - radius, center - radius, center
				+ radius, center + radius); // 用于定义的圆弧的形状和大小的界限
		// The sweep uses integer maths clockwise from -90 (the top): progress 25 of 100 gives 90
		// degrees.
		if (progress != 0)
			canvas.drawArc(oval, -90, (progress * 360) / maxProgress, false,
					circlePaint); // 根据进度画圆弧

		/**
		 * 画中间实心部分
		 */
		
		maxRadius = center - DisplayUtil.dipToPx(getContext(), 14);
		fillPaint.setColor(fillColor); // 设置中间填充颜色
		fillPaint.setStyle(Paint.Style.FILL);
		fillPaint.setAntiAlias(true);
		
		// The fill circle is drawn capped at maxRadius, which is the centre minus 14dp: a centre
		// of 100 with 14dp equal to 28px gives a cap of 72.
		if(circleRadius >= 0)
		{
			if(circleRadius < maxRadius)
			{
				canvas.drawCircle(center, center, circleRadius, fillPaint);
			} else
			{
				canvas.drawCircle(center, center, maxRadius, fillPaint);
			}
		}
		
		
		// A scale of exactly 1 resets the view scale. Any other value up to 1.2 is applied and
		// raised by 0.01, so it grows only as redraws happen and stays put once past 1.2.
		if(scale == 1)
		{
			setScaleX(1);
			setScaleY(1);
		} else if(scale <= 1.2)
		{
			setScaleX(scale);
			setScaleY(scale);
			scale += 0.01;
		}
	}

	public int getProgress() {
		return progress;
	}

	/**
	 * 设置进度，此为线程安全控件，由于考虑多线的问题，需要同步 刷新界面调用postInvalidate()能在非UI线程刷新
	 * 
	 * @param progress
	 */
	public synchronized void setProgress(int progress) {
		if (this.progress < 0) {
			throw new IllegalArgumentException("progress not less than 0");
		}
		// Values above maxProgress are clamped: 150 with a maximum of 100 stores 100.
		if (progress > maxProgress) {
			progress = maxProgress;
		}
		if (progress <= maxProgress) {
			this.progress = progress;
			postInvalidate();
		}

	}

	public int getCircleRadius() {
		return circleRadius;
	}

	/**
	 * 设置中间实心圆大小
	 * 
	 * @param radius
	 */
	public synchronized void setCircleRadius(int radius) {
		if (radius < 0) {
			throw new IllegalArgumentException("mCircleRadius not less than 0");
		}
		
		// Radii above maxRadius are stored as maxRadius once maxRadius is known. Every call
		// triggers postInvalidate.
		if(radius > maxRadius && maxRadius > 0)
		{
			this.circleRadius = maxRadius;
			postInvalidate();
		}

		// Before the first onDraw, maxRadius is 0, so any non-negative radius is stored as given.
		if (radius <= maxRadius || maxRadius <= 0) {
			this.circleRadius = radius;
			postInvalidate();
		}
	}

	public float getScale() {
		return scale;
	}

	public void setScale(float scale) {
		// New values are accepted only while the current scale is at least 1; each accepted value
		// schedules a redraw, and the growth step in onDraw starts from there.
		if(this.scale >= 1.0f)
		{
			this.scale = scale;
			postInvalidate();
		}
	}
	
}
