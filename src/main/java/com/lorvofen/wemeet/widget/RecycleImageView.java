package com.lorvofen.wemeet.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.lorvofen.wemeet.im.util.Logger;

/**
 * An ImageView whose bitmap may be recycled by its screen while a draw is still pending: drawing a
 * recycled bitmap is skipped instead of crashing.
 */
public class RecycleImageView extends ImageView {

	public RecycleImageView(Context context) {
		super(context);
	}

	public RecycleImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public RecycleImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onDraw(android.graphics.Canvas canvas) {
		try {
			super.onDraw(canvas);
		} catch (RuntimeException e) {
			Logger.logDebug("Attempting to draw with recycled bitmap. View ID = " + getId());
		}
	}
}
