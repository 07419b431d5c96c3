/*
 * A single-dot stroke drawn at its x, y in its color, using whatever stroke width the passed paint
 * already holds.
 */
package com.lorvofen.wemeet.base.scrawl.stroke;

import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * 单点笔画
 *
 */
public class PointStroke extends Stroke {
	
	public float x = 0, y = 0;

	public PointStroke(float x, float y,int color) {
		super(color);
		this.x = x;
		this.y = y;
	}

	@Override
	public void draw(Canvas canvas, Paint paint) {
		paint.setColor(color);
		canvas.drawPoint(x, y, paint);
	}

	/**
	 * Further points are ignored, so the stroke stays one dot.
	 */
	@Override
	public void lineTo(float x, float y) {
	}
}
