/*
 * Draws a progress ring with a label: a full white ring, then a black arc covering
 * progress/maxProgress of the circle from twelve o'clock, then white text with the raw progress
 * value. setProgress and setProgressNotInUiThread store the value and request a redraw.
 */
package com.lorvofen.wemeet.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class CircleProgressBar  extends View{

	public CircleProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	private int maxProgress = 100;
	private int progress = 0;
	
	private int strokeWidth = 10;
	RectF arcRect = new RectF();
	Paint paint = new Paint();
	
	public int getMaxProgress() {
		return maxProgress;
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int w = getWidth();
		int h = getHeight();
		
		int width;
		int height;
		// A non-square view draws in a square of the smaller side, anchored at the top-left
		// corner.
		if (w != h) {
			width = height = Math.min(w, h);
		} else {
			width = w;
			height = h;
		}
		
		paint.setAntiAlias(true); 
        paint.setColor(Color.WHITE);
		canvas.drawColor(Color.TRANSPARENT);
		
		paint.setStrokeWidth(strokeWidth);
		paint.setStyle(Paint.Style.STROKE);
		
		arcRect.left = strokeWidth / 2;
		arcRect.top = strokeWidth / 2;
		arcRect.right = width - strokeWidth / 2;
		arcRect.bottom = height - strokeWidth / 2;
		
		canvas.drawArc(arcRect, -90 , 360, false, paint);
		
		paint.setColor(Color.rgb(0, 0, 0));
		
		// Example: progress 25 of 100 sweeps 90 degrees. A maxProgress of 0 makes the ratio
		// infinite, or NaN when progress is also 0.
		float ratio = (float)progress/maxProgress;
		canvas.drawArc(arcRect, -90 , ratio * 360, false, paint);
		
		paint.setColor(Color.rgb(255, 255, 255));
		paint.setStrokeWidth(1);
		
		// The label shows progress itself, so 50 of a maximum of 200 reads 50% over a quarter
		// ring.
		String text = progress + "%";
		int textHeight = height / 4;
		paint.setTextSize(textHeight);
		int textWidth = (int) paint.measureText(text, 0, text.length());
		paint.setStyle(Paint.Style.FILL);
		canvas.drawText(text, width / 2 - textWidth / 2, height / 2 + textHeight / 2, paint);
	}
	
	public void setMaxProgress(int maxProgress) {
		this.maxProgress = maxProgress;
	}
	
	public void setProgress(int progress) {
		this.progress = progress;
		invalidate();
	}
	
	public void setProgressNotInUiThread(int progress) {
		this.progress = progress;
		this.postInvalidate();
	}
}
