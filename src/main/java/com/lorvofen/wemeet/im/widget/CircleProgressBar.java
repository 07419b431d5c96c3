/*
 * Draws a ring progress indicator with a percentage label in its middle. onDraw works in a square
 * of the smaller side anchored at the top-left corner. It draws a white full ring, then a black
 * arc from twelve o'clock proportional to progress over maxProgress, and finally the label.
 * setProgress and setProgressNotInUiThread store the value and request a redraw.
 */
package com.lorvofen.wemeet.im.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class CircleProgressBar extends View {
	private int maxProgress = 100;
	private int progress = 0;

	private int strokeWidth = 10;

	RectF arcBounds = new RectF();
	Paint p = new Paint();

	public CircleProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int w = getWidth();
		int h = getHeight();
		int wi = w;
		int hi = h;
		if (w != h) {
			wi = hi = Math.min(w, h);
		}

		/**
		 * Initializing the paint
		 */
		p.setAntiAlias(true);
		p.setColor(Color.WHITE);

		/**
		 * Cleaning the canvas
		 */
		canvas.drawColor(Color.TRANSPARENT);

		/**
		 * Drawing an opaque arc
		 */
		p.setStrokeWidth(strokeWidth);
		p.setStyle(Paint.Style.STROKE);
		// Insetting by half the stroke keeps the 10 px stroke inside the square.
		arcBounds.left = strokeWidth / 2;
		arcBounds.top = strokeWidth / 2;
		arcBounds.right = wi - strokeWidth / 2;
		arcBounds.bottom = hi - strokeWidth / 2;
		canvas.drawArc(arcBounds, -90, 360, false, p);

		/**
		 * Drawing the progress arc
		 */
		p.setColor(Color.rgb(0, 0, 0));
		// The float cast avoids integer division: progress 25 of 100 gives 0.25, a 90 degree sweep
		// clockwise from the top, where int division would give 0.
		canvas.drawArc(arcBounds, -90, 360 * ((float) progress / maxProgress),
				false, p);

		/**
		 * Drawing the text
		 */
		p.setColor(Color.rgb(255, 255, 255));
		p.setStrokeWidth(1);
		String text = progress + "%";
		// Text size is a quarter of the square's side, and the x and y below roughly centre the
		// label, with the baseline half the text height below centre.
		int textHeight = hi / 4;
		p.setTextSize(textHeight);
		int textWidth = (int) p.measureText(text, 0, text.length());
		p.setStyle(Paint.Style.FILL);
		canvas.drawText(text, wi / 2 - textWidth / 2, hi / 2 + textHeight / 2,
				p);
	}

	public int getMaxProgress() {
		return maxProgress;
	}

	public void setMaxProgress(int maxProgress) {
		this.maxProgress = maxProgress;
	}


	public void setProgress(int progress){
		this.progress = progress;
		this.invalidate();
	}
	public void setProgressNotInUiThread(int progress){
		this.progress = progress;
		// postInvalidate queues the redraw on the UI thread, so this variant may be called from a
		// worker thread, while setProgress must run on the UI thread.
		this.postInvalidate();
	}

}
