package com.lorvofen.wemeet.im.widget;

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

/**
 * Draws an on/off slide switch from bitmaps: a track image for each state and a thumb that follows
 * the finger while dragging and sits at the left or right end otherwise. The view is its own touch
 * listener. onTouch updates dragging, thumbX and checked and requests a redraw, and onDraw picks
 * the track and thumb from those fields. The toggle listener hears only about releases that flip
 * checked; setChecked changes state without notifying it.
 */
public class SlipButton extends View implements View.OnTouchListener {
	private boolean checked = false;
	private boolean dragging = false;
	private boolean hasListener = false;
	/**
	 * thumbX is the finger's x in view pixels; onDraw uses it only while dragging.
	 */
	private float downX, thumbX;
	/**
	 * Thumb positions at rest: offRect at the left edge, onRect with its right edge on the track's
	 * right edge.
	 */
	private Rect offRect, onRect;
	private Bitmap trackOnBitmap, trackOffBitmap, thumbBitmap;
	private ToggleListener toggleListener;
	private int toggleId;
	
	public SlipButton(Context context) { 
		super(context);
		initBitmaps();
	}

	public SlipButton(Context context, AttributeSet attrs, int defStyle){
		super(context, attrs, defStyle);
		initBitmaps();
	}

	public SlipButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		initBitmaps();
	}

	public void setChecked(boolean on) {
		if (on) {
			checked = true;
			thumbX = 79;
			
			thumbBitmap = BitmapFactory.decodeResource(getResources(),
					R.drawable.white_btn_on);
		} else {
			checked = false;
			thumbX = 1.5f;
			
			thumbBitmap = BitmapFactory.decodeResource(getResources(),
					R.drawable.white_btn_off);
		}
		invalidate();
	}

	private void initBitmaps() {
		setOnTouchListener(this);
		trackOnBitmap = BitmapFactory.decodeResource(this.getResources(),
				R.drawable.icon_btn_on);
		trackOffBitmap = BitmapFactory.decodeResource(this.getResources(),
				R.drawable.icon_btn_off);

		thumbBitmap = BitmapFactory.decodeResource(getResources(),
				R.drawable.white_btn_on);
		
		// With an 80 px track and a 40 px thumb, onRect starts at 80 - 40 = 40.
		offRect = new Rect(0, 0, thumbBitmap.getWidth(), thumbBitmap.getHeight());
		onRect = new Rect(trackOffBitmap.getWidth() - thumbBitmap.getWidth(), 0,
				trackOffBitmap.getWidth(), thumbBitmap.getHeight()); 
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		Matrix matrix = new Matrix();
		Paint paint = new Paint();
		float x = 0;

		if (dragging) {
			// While dragging, the track shows on once the finger passes half the track width.
			if (thumbX < (trackOnBitmap.getWidth() / 2)) {
				canvas.drawBitmap(trackOffBitmap, matrix, paint);
				thumbBitmap = BitmapFactory.decodeResource(getResources(),
						R.drawable.white_btn_off);
			} else {
				canvas.drawBitmap(trackOnBitmap, matrix, paint);
				thumbBitmap = BitmapFactory.decodeResource(getResources(),
						R.drawable.white_btn_on);
			}

			// Centres the thumb under the finger; finger positions past the track end count as the
			// end.
			if (thumbX >= trackOnBitmap.getWidth()) {
				x = trackOnBitmap.getWidth() - thumbBitmap.getWidth() / 2;
			} else {
				x = thumbX - thumbBitmap.getWidth() / 2;
			}
		} else {
			if (checked) {
				x = onRect.left;
				canvas.drawBitmap(trackOnBitmap, matrix, paint);
				thumbBitmap = BitmapFactory.decodeResource(getResources(),
						R.drawable.white_btn_on);
			} else {
				x = offRect.left;
				canvas.drawBitmap(trackOffBitmap, matrix, paint);
				thumbBitmap = BitmapFactory.decodeResource(getResources(),
						R.drawable.white_btn_off);
			}
		}

		// Keeps the thumb inside the track: track 100, thumb 40, finger at 90 gives x = 70,
		// clamped to 60.
		if (x < 0) {
			x = 0;
		} else if (x > trackOnBitmap.getWidth() - thumbBitmap.getWidth()) {
			x = trackOnBitmap.getWidth() - thumbBitmap.getWidth();
		}
		canvas.drawBitmap(thumbBitmap, x, 0, paint);
	}

	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// A down outside the on-track bitmap returns false, so the gesture is not consumed and
			// dragging stays false.
			if (event.getX() > trackOnBitmap.getWidth()
					|| event.getY() > trackOnBitmap.getHeight()) {
				return false;
			}
			dragging = true;
			downX = event.getX();
			thumbX = downX;
			break;

		case MotionEvent.ACTION_MOVE:
			thumbX = event.getX();
			break;

		case MotionEvent.ACTION_UP:
			dragging = false;

			boolean last = checked;

			// The release position alone decides the state: track 100, release at 50 gives on, at
			// 49 gives off.
			if (event.getX() >= (trackOnBitmap.getWidth() / 2)) {
				checked = true;
			} else {
				checked = false;
			}

			// hasListener is set only by setToggleListener, so toggleListener is non-null whenever
			// it is true.
			if (hasListener && last != checked) {
				toggleListener.onToggled(toggleId, checked);
			}

			break;

		case MotionEvent.ACTION_CANCEL:
			dragging = false;
			break;

		default:
			break;
		}

		// Redraws after every handled event, and returns true so the view receives the rest of the
		// gesture.
		invalidate();
		return true;
	}

	/**
	 * Stores the id passed back in each onToggled call.
	 */
	public void setToggleListener(int toggleId, ToggleListener toggleListener) {
		this.toggleId = toggleId;
		this.hasListener = true;
		this.toggleListener = toggleListener;
	}
}
