/*
 * Base for drawable strokes: it keeps a color, defaulting to opaque black 0xff000000, and leaves
 * lineTo and draw to subclasses such as PathStroke and PointStroke.
 */
package com.lorvofen.wemeet.base.scrawl.stroke;

import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * 笔画基类
 *
 */
public abstract class Stroke {

	public int color = 0xff000000;

	/**
	 * The package-private no-argument constructor keeps the default black.
	 */
	Stroke() {
	}

	public Stroke(int color) {
		super();
		this.color = color;
	}

	public abstract void lineTo(float x, float y);

	public abstract void draw(Canvas canvas, Paint paint);
}
