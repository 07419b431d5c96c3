package com.lorvofen.wemeet.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;

import com.lorvofen.wemeet.R;

/**
 * This view is overlaid on top of the camera preview. It adds the viewfinder
 * rectangle and partial transparency outside it, as well as the laser scanner
 * animation.
 * 
 */
public final class QRScanView extends View {

	private Paint paint;
	private final int maskColor;
	private Bitmap resultBitmap;
	private final int resultColor;

	boolean framingInitialized;
	private Context context;
	private static float density;

	private int cornerLength, scanLineY, frameBottom;

	// This constructor is used when the class is built from an XML resource.
	public QRScanView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		density = context.getResources().getDisplayMetrics().density;
		//初始化 4个边角对应的正方形的尺寸
		cornerLength = (int) (20 * density);

		// Initialize these once for performance rather than calling them every
		// time in onDraw().
		paint = new Paint();
		Resources resources = getResources();
		maskColor = resources.getColor(R.color.viewfinder_mask);
		resultColor = resources.getColor(R.color.result_view);
	}

	public Rect getFramingRect() {
		Rect frame = null;
		WindowManager wm = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);

		DisplayMetrics dm = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(dm);
		if (frame == null) {
			// Three quarters of the screen, replaced by 200 or 220 dp when outside that range in
			// pixels: a 1080 px wide screen at density 3 gives 810, so 660 px.
			int width = dm.widthPixels * 3 / 4;

			if (width < 200) {
				width = (int) (200 * dm.density);
			} else if (width > 220) {
				width = (int) (220 * dm.density);
			}

			int height = dm.heightPixels * 3 / 4;

			if (height < 200) {
				height = (int) (200 * dm.density);
			} else if (height > 220) {
				height = (int) (220 * dm.density);
			}

			// Centres the frame on the screen.
			int leftOffset = (dm.widthPixels - width) / 2;
			int topOffset = (dm.heightPixels - height) / 2;

			frame = new Rect(leftOffset, topOffset, leftOffset + width,
					topOffset + height);

		}
		return frame;
	}

	@Override
	public void onDraw(Canvas canvas) {
		Rect frame = getFramingRect();

		if (frame == null) {
			return;
		}

		if (!framingInitialized) {
			framingInitialized = true;
			// The scan line starts at the top of the frame on the first draw only.
			scanLineY = frame.top;
			frameBottom = frame.bottom;
		}

		int width = canvas.getWidth();
		int height = canvas.getHeight();

		// Draw the exterior (i.e. outside the framing rect) darkened
		paint.setColor(resultBitmap != null ? resultColor : maskColor);
		canvas.drawRect(0, 0, width, frame.top, paint);
		// The +1 keeps the side and bottom mask strips off the frame edge itself.
		canvas.drawRect(0, frame.top, frame.left, frame.bottom + 1, paint);
		canvas.drawRect(frame.right + 1, frame.top, width, frame.bottom + 1,
				paint);
		canvas.drawRect(0, frame.bottom + 1, width, height, paint);

		if (resultBitmap != null) {
			// Draw the opaque result bitmap over the scanning rectangle
			paint.setAlpha(255);
			canvas.drawBitmap(resultBitmap, frame.left, frame.top, paint);
		} else {

			// Each corner is drawn as two bars 10 px thick and cornerLength long.
			paint.setColor(0xFF00FF00);
			canvas.drawRect(frame.left, frame.top, frame.left + cornerLength,
					frame.top + 10, paint);
			canvas.drawRect(frame.left, frame.top, frame.left + 10,
					frame.top + cornerLength, paint);

			canvas.drawRect(frame.right - cornerLength, frame.top,
					frame.right, frame.top + 10, paint);
			canvas.drawRect(frame.right - 10, frame.top, frame.right,
					frame.top + cornerLength, paint);

			canvas.drawRect(frame.left, frame.bottom - 10, frame.left
					+ cornerLength, frame.bottom, paint);
			canvas.drawRect(frame.left, frame.bottom - cornerLength,
					frame.left + 10, frame.bottom, paint);

			canvas.drawRect(frame.right - cornerLength, frame.bottom - 10,
					frame.right, frame.bottom, paint);
			canvas.drawRect(frame.right - 10, frame.bottom - cornerLength,
					frame.right, frame.bottom, paint);

			// Draw a "laser scanner" line moving through the frame to show
			// decoding is active
			scanLineY += 5;
			if (scanLineY >= frame.bottom) {
				scanLineY = frame.top;
			}

			canvas.drawRect(frame.left + 5, scanLineY - 3, frame.right - 5,
					scanLineY + 3, paint);

			paint.setColor(0xFFFFFFFF);
			paint.setTextSize(16 * density);
			paint.setAlpha(0x40);
			paint.setTypeface(Typeface.create("System", Typeface.BOLD));
			Rect bounds = new Rect();
			String scan_text = getResources().getString(R.string.meet_scan_text);
			paint.getTextBounds(scan_text, 0, scan_text.length(), bounds);

			// Half the frame width; adding it to frame.left minus half the text width centres the
			// caption under the frame.
			int cx = (frame.right - frame.left) / 2;
			canvas.drawText(scan_text, frame.left - bounds.width() / 2 + cx,
					frame.bottom + 30 * density, paint);

			// Request another update at the animation interval, but only
			// repaint the framing rect,
			// not the entire viewfinder mask.
			postInvalidateDelayed(2, frame.left, frame.top, frame.right,
					frame.bottom);
		}
	}

}
