/*
 * Draws an on/off switch from bitmaps and turns touches on it into a checked state. While a finger
 * is down, the thumb follows it and the background shows which half it is in. On release, the side
 * of the release point decides checked, and the listener is told only when that value changed.
 * setChecked changes the state without calling the listener.
 */
package com.lorvofen.wemeet.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.lorvofen.wemeet.R;

public class SlipButton extends View implements View.OnTouchListener {

	private boolean checked = false;
	private boolean dragging = false;
	/**
	 * The listener is called only after setListener has set this flag.
	 */
	private boolean hasListener = false;
	private SlipListener listener;

	public SlipButton(Context context) {
		super(context);
		init();
	}

	public SlipButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public SlipButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	/**
	 * 设置点击监听
	 * 
	 * @param listenerId id passed back to the listener
	 * @param listener listener notified when the checked state changes
	 */
	public void setListener(int listenerId, SlipListener listener) {
		this.listenerId = listenerId;
		hasListener = true;
		this.listener = listener;
	}

	private Bitmap onBackground;
	private Bitmap offBackground;
	private Bitmap thumbBitmap;
	private float currentX;
	private Rect onBounds;
	private Rect offBounds;
	private int listenerId;
	private float downX;

	private void init() {
		onBackground = BitmapFactory.decodeResource(getResources(),
				R.drawable.icon_btn_on);
		offBackground = BitmapFactory.decodeResource(getResources(),
				R.drawable.icon_btn_off);
		thumbBitmap = BitmapFactory.decodeResource(getResources(),
				R.drawable.white_btn_on);
		// Thumb rest positions: off sits at the left edge, and on sits flush with the right edge
		// of the off background.
		offBounds = new Rect(0, 0, thumbBitmap.getWidth(),
				thumbBitmap.getHeight());
		onBounds = new Rect(offBackground.getWidth() - thumbBitmap.getWidth(),
				0, offBackground.getWidth(), thumbBitmap.getHeight());

		this.setOnTouchListener(this);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		Matrix matrix = new Matrix();
		Paint paint = new Paint();
		float marginLeft = 0;

		if (dragging) {
			// While dragging, the background follows the half that currentX is in, using integer
			// division of the width.
			if (currentX < onBackground.getWidth() / 2) {
				canvas.drawBitmap(offBackground, matrix, paint);
				thumbBitmap = BitmapFactory.decodeResource(getResources(),
						R.drawable.white_btn_off);
			} else {
				canvas.drawBitmap(onBackground, matrix, paint);
				thumbBitmap = BitmapFactory.decodeResource(getResources(),
						R.drawable.white_btn_on);
			}
			if (currentX >= onBackground.getWidth()) {
				marginLeft = onBackground.getWidth() - thumbBitmap.getWidth()
						/ 2;
			} else {
				// Centers the thumb under the finger, and the clamp below keeps it inside.
				// Example: with a background 100 wide and a thumb 40 wide, a finger at 90 gives
				// 70, which is clamped to 60.
				marginLeft = currentX - thumbBitmap.getWidth() / 2;
			}
		} else {
			if (checked) {
				marginLeft = onBounds.left;
				canvas.drawBitmap(onBackground, matrix, paint);
				thumbBitmap = BitmapFactory.decodeResource(getResources(),
						R.drawable.white_btn_on);
			} else {
				marginLeft = offBounds.left;
				canvas.drawBitmap(offBackground, matrix, paint);
				thumbBitmap = BitmapFactory.decodeResource(getResources(),
						R.drawable.white_btn_off);
			}
		}
		if (marginLeft < 0) {
			marginLeft = 0;
		} else if (marginLeft > onBackground.getWidth() - thumbBitmap.getWidth()) {
			marginLeft = onBackground.getWidth() - thumbBitmap.getWidth();
		}
		canvas.drawBitmap(thumbBitmap, marginLeft, 0, paint);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// A press to the right of or below the background is not consumed and starts no drag.
			if (event.getX() > onBackground.getWidth()
					|| event.getY() > onBackground.getHeight()) {
				return false;
			}
			dragging = true;
			downX = event.getX();
			currentX = downX;
			break;
		case MotionEvent.ACTION_MOVE:
			currentX = event.getX();
			break;
		case MotionEvent.ACTION_UP:
			dragging = false;
			boolean c = checked;
			// Decided by the release X rather than the last move, so a release at exactly half the
			// width counts as on.
			if (event.getX() >= (onBackground.getWidth() / 2)) {
				checked = true;
			} else {
				checked = false;
			}
			// Compares with the state from before release, so repeated releases on the same side
			// stay silent.
			if (hasListener && c != checked) {
				listener.onSwitchChanged(listenerId, checked);
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			// A cancelled gesture keeps the previous checked state.
			dragging = false;
			break;
		}
		// Every handled event redraws the view so the thumb follows the finger.
		invalidate();
		return true;
	}

	public void setChecked(boolean flag) {
		if (flag) {
			checked = true;
			// currentX is read only while dragging, and each ACTION_DOWN overwrites it, so the
			// drawn position here comes from checked and the rest bounds.
			currentX = 79;
			thumbBitmap = BitmapFactory.decodeResource(getResources(),
					R.drawable.white_btn_on);
		} else {
			checked = false;
			currentX = 1.5f;
			thumbBitmap = BitmapFactory.decodeResource(getResources(),
					R.drawable.white_btn_off);
		}
		invalidate();
	}
}
