/*
 * A freehand stroke that grows an android Path through lineTo and draws it as an outline in its
 * own width and color.
 */
package com.lorvofen.wemeet.base.scrawl.stroke;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

/**
 * 路径笔画
 *
 */
public class PathStroke extends Stroke {

	Path path;

	float width = 0;

	public PathStroke(float x, float y, float width,int color) {
		super(color);
		path = new Path();
		this.width = width;
		// The zero-length lineTo gives the path a segment at the first point, so it is not empty
		// before any move arrives.
		path.moveTo(x, y);
		path.lineTo(x, y);
	}

	@Override
	public void draw(Canvas canvas, Paint paint) {
		// Style, width and color are set on the passed paint before each draw, since one paint may
		// serve several strokes.
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(width);
		paint.setColor(color);
		canvas.drawPath(path, paint);
	}

	@Override
	public void lineTo(float x, float y) {
		path.lineTo(x, y);
	}
}
