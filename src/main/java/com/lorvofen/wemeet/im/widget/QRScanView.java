/*
 * Draws a QR-scanner overlay: a mask around a centred frame, green corner brackets, a line that
 * moves down the frame on each draw, and a hint text below it. getFrameRect works out the frame
 * from the display size on every call. onDraw keeps the line position in scanY between draws and
 * schedules its own redraw of the frame area to animate. When resultImage is non-null, the mask
 * uses resultColor and the bitmap fills the frame instead; no redraw is scheduled then.
 */
package com.lorvofen.wemeet.im.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;

import com.lorvofen.wemeet.R;

public final class QRScanView extends View {
	private int scanY;
	private int frameBottom;
	boolean frameInitialized;
	private Bitmap resultImage;
	private Paint paint;
	private int cornerLength;
	private static float density;
	private final int maskColor;
	private final int resultColor;
	private Context context;

	public Rect getFrameRect() {
		WindowManager manager = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics displayMetrics = new DisplayMetrics();

		manager.getDefaultDisplay().getMetrics(displayMetrics);
		Rect frame = null;
		if (frame == null) {

			// Each side starts at three quarters of the screen and is clamped: below 200 px it
			// becomes 200 dp in pixels, above 220 px it becomes 220 dp. A 1080 px width at density
			// 3 gives 810, which is clamped to 660, with left offset (1080 - 660) / 2 = 210.
			int width = displayMetrics.widthPixels * 3 / 4;
			if (width < 200) {
				width = (int) (200 * displayMetrics.density);
			} else if (width > 220) {
				width = (int) (220 * displayMetrics.density);
			}

			// Height is clamped on its own, so the frame is square only when both sides end at the
			// same value.
			int height = displayMetrics.heightPixels * 3 / 4;
			if (height < 200) {
				height = (int) (200 * displayMetrics.density);
			} else if (height > 220) {
				height = (int) (220 * displayMetrics.density);
			}

			int leftOffset = (displayMetrics.widthPixels - width) / 2;
			int topOffset = (displayMetrics.heightPixels - height) / 2;
			frame = new Rect(leftOffset, topOffset, leftOffset + width,
					topOffset + height);
		}
		return frame;
	}

	public QRScanView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;

		// density is static, so it is shared by all instances and set by whichever was constructed
		// last.
		density = context.getResources().getDisplayMetrics().density;
		// Corner brackets are 20 dp long.
		cornerLength = (int) (20.0F * density);
		paint = new Paint();
		Resources resources = getResources();
		maskColor = resources.getColor(R.color.viewfinder_mask);
		resultColor = resources.getColor(R.color.result_view);
	}

	@Override
	public void onDraw(Canvas canvas) {
		int scanLineHeight = 10;
		Rect frame = getFrameRect();
		if (frame == null) {
			return;
		}
		// Only the first draw places the line at the frame top; later draws continue from the
		// stored scanY.
		if (!frameInitialized) {
			frameInitialized = true;
			scanY = frame.top;

			frameBottom = frame.bottom;
		}

		int ScreenWidth = canvas.getWidth();
		int ScreenHeight = canvas.getHeight();

		paint.setColor(resultImage != null ? resultColor : maskColor);
		// The four rectangles cover the areas above, left of, right of and below the frame. The +1
		// offsets leave the frame's right and bottom edge pixels unmasked.
		canvas.drawRect(0.0F, 0.0F, ScreenWidth, frame.top, paint);
		canvas.drawRect(0.0F, frame.top, frame.left, frame.bottom + 1, paint);
		canvas.drawRect(frame.right + 1, frame.top, ScreenWidth,
				frame.bottom + 1, paint);
		canvas.drawRect(0.0F, frame.bottom + 1, ScreenWidth, ScreenHeight,
				paint);

		if (resultImage != null) {
			paint.setAlpha(255);
			canvas.drawBitmap(resultImage, frame.left, frame.top, paint);
		} else {
			paint.setColor(Color.GREEN);
			int hOffset = frame.left;
			int vOffset = frame.top;
			// Each corner is two bars, cornerLength long and scanLineHeight (10 px) thick, one
			// horizontal and one vertical, meeting at the frame's corner.
			canvas.drawRect(hOffset, vOffset, hOffset + cornerLength, vOffset
					+ scanLineHeight, paint);

			canvas.drawRect(hOffset, vOffset, hOffset + scanLineHeight,
					vOffset + cornerLength, paint);

			hOffset = frame.right;
			vOffset = frame.top;
			canvas.drawRect(hOffset - cornerLength, vOffset, frame.right,
					vOffset + scanLineHeight, paint);

			canvas.drawRect(hOffset - scanLineHeight, vOffset, frame.right,
					vOffset + cornerLength, paint);

			hOffset = frame.left;
			vOffset = frame.bottom;
			canvas.drawRect(hOffset, vOffset - scanLineHeight, hOffset
					+ cornerLength, frame.bottom, paint);

			canvas.drawRect(hOffset, vOffset - cornerLength, hOffset
					+ scanLineHeight, frame.bottom, paint);

			hOffset = frame.right;
			vOffset = frame.bottom;
			canvas.drawRect(hOffset - cornerLength, vOffset - scanLineHeight,
					frame.right, frame.bottom, paint);

			canvas.drawRect(hOffset - scanLineHeight, vOffset - cornerLength,
					frame.right, frame.bottom, paint);

			// The line moves 5 px per draw and wraps to the top on reaching the bottom. It is
			// drawn 6 px tall and inset 5 px from each side.
			scanY += 5;
			if (scanY >= frame.bottom) {
				scanY = frame.top;
			}
			canvas.drawRect(frame.left + 5, scanY - 3, frame.right - 5, scanY
					+ 3, paint);

			// draw text
			paint.setColor(Color.WHITE);

			paint.setTextSize(16.0F * density);
			paint.setAlpha(64);
			paint.setTypeface(Typeface.create("System", Typeface.BOLD));
			String scanText = getResources().getString(R.string.meet_scan_text);
			Rect rect = new Rect();
			paint.getTextBounds(scanText, 0, scanText.length(), rect);
			// Centres the text on the frame: left edge plus half the frame width minus half the
			// text width, placed 30 dp below the frame.
			canvas.drawText(scanText, frame.left - rect.width() / 2 + (frame.right
					- frame.left) / 2, frame.bottom + 30.0F * density, paint);

			// Request the next animation step, repainting only the frame
			// area rather than the whole view.
			postInvalidateDelayed(2, frame.left, frame.top, frame.right,
					frame.bottom);
		}
	}
}
