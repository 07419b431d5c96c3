package com.lorvofen.wemeet.im.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorvofen.wemeet.R;

/**
 * The panel shown while a voice message is recorded: the input volume as one to six bars, and
 * a hint that turns into a warning while the finger is on the cancel area. Build it through
 * Factory, like the loading dialog.
 */
public class ChatRecordDialog extends Dialog {

	public static class Factory {
		public static ChatRecordDialog create(Context context) {
			// Uses the same theme as the loading dialog.
			return new ChatRecordDialog(context, R.style.ProgressLoadingDialog);
		}
	}

	private VolumeView volumeView;
	private TextView hintView;
	private boolean cancelState;
	/**
	 * Starts at 1, so one bar shows before the first level arrives.
	 */
	private int volumeLevel = 1;

	private ChatRecordDialog(Context context, int theme) {
		super(context, theme);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Context context = getContext();
		int padding = dp(16);
		LinearLayout panel = new LinearLayout(context);
		panel.setOrientation(LinearLayout.VERTICAL);
		panel.setGravity(Gravity.CENTER_HORIZONTAL);
		panel.setPadding(padding, padding, padding, padding);
		GradientDrawable background = new GradientDrawable();
		background.setColor(0xB0000000);
		background.setCornerRadius(dp(8));
		panel.setBackgroundDrawable(background);

		volumeView = new VolumeView(context);
		panel.addView(volumeView, new LinearLayout.LayoutParams(dp(120), dp(100)));

		hintView = new TextView(context);
		hintView.setTextColor(Color.WHITE);
		hintView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		hintView.setGravity(Gravity.CENTER);
		hintView.setPadding(dp(6), dp(4), dp(6), dp(4));
		LinearLayout.LayoutParams hintParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		hintParams.topMargin = dp(10);
		panel.addView(hintView, hintParams);
		setContentView(panel);
		// Applies a cancel or recording state that was set before the views existed.
		updateState();
	}

	private int dp(int value) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
				getContext().getResources().getDisplayMetrics());
	}

	/** Input volume from 1 (quiet) to 6 (loud). */
	public void setVolumeLevel(int level) {
		// Clamped because only six bar slots fit in the height: 0 becomes 1 and 9 becomes 6.
		volumeLevel = Math.max(1, Math.min(6, level));
		// Null before onCreate; the stored level is drawn on the first draw.
		if (volumeView != null) {
			volumeView.invalidate();
		}
	}

	/** Recording: the volume bars and the hint to slide up to cancel. */
	public void showRecordingState() {
		cancelState = false;
		updateState();
	}

	/** The finger is on the cancel area: letting go now drops the recording. */
	public void showCancelState() {
		cancelState = true;
		updateState();
	}

	private void updateState() {
		// Views exist only after onCreate; until then only the flag changes, and onCreate applies
		// it.
		if (hintView == null) {
			return;
		}
		if (cancelState) {
			hintView.setText("松开手指，取消发送");
			hintView.setBackgroundColor(0xFFB03030);
		} else {
			hintView.setText("手指上滑，取消发送");
			hintView.setBackgroundColor(Color.TRANSPARENT);
		}
		volumeView.invalidate();
	}

	/** A microphone with the volume bars beside it, or a cross in the cancel state. */
	private class VolumeView extends View {
		private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		private final RectF rect = new RectF();

		VolumeView(Context context) {
			super(context);
			paint.setColor(Color.WHITE);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			float w = getWidth();
			float h = getHeight();
			if (cancelState) {
				// The cross arms reach h/3 from the centre. For h = 100 px the lines run from
				// about 17 to 83 with a stroke of about 8.
				paint.setStrokeWidth(h / 12);
				paint.setStyle(Paint.Style.STROKE);
				float size = h / 3;
				canvas.drawLine(w / 2 - size, h / 2 - size, w / 2 + size, h / 2 + size, paint);
				canvas.drawLine(w / 2 + size, h / 2 - size, w / 2 - size, h / 2 + size, paint);
				return;
			}
			paint.setStyle(Paint.Style.FILL);
			// the microphone on the left half
			rect.set(w * 0.18f, h * 0.1f, w * 0.38f, h * 0.65f);
			canvas.drawRoundRect(rect, w * 0.1f, w * 0.1f, paint);
			rect.set(w * 0.26f, h * 0.65f, w * 0.30f, h * 0.85f);
			canvas.drawRect(rect, paint);
			rect.set(w * 0.18f, h * 0.85f, w * 0.38f, h * 0.9f);
			canvas.drawRect(rect, paint);
			// one bar per level on the right half, from the bottom up, each wider than the last
			float barHeight = h * 0.9f / 6;
			for (int i = 0; i < volumeLevel; i++) {
				float bottom = h * 0.9f - i * barHeight;
				// Bar i spans from half the width to (0.58 + 0.06i) of it, so the sixth bar is 38%
				// of the width.
				rect.set(w * 0.5f, bottom - barHeight * 0.6f, w * (0.58f + i * 0.06f), bottom);
				canvas.drawRect(rect, paint);
			}
		}
	}
}
