/*
 * Bottom popup with a "完成" label over a wheel of whole seconds from MIN_TIME to MAX_TIME. The
 * listener sets the wheel's start value and hears each change: showAtLocation reads getTimeValue()
 * before the popup appears, and setListener reads it at once when the popup is already showing.
 * Each turn of the wheel reports the new time in seconds, not the index, and tapping the label
 * dismisses the popup.
 */
package com.lorvofen.wemeet.im.widget.datatime;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.PopupWindow;
import android.widget.TextView;

/**
 * Bottom popup to pick a burn time of 1 to 10 seconds. The listener gives the index to start
 * from (time - 1) when the popup shows, or at once when it is set on a showing popup, and is told
 * each time as the wheel turns.
 */
public class TimePickerPopup extends PopupWindow {

	/**
	 * These bounds set the wheel's range and also clamp the start value taken from the listener.
	 */
	public static final int MIN_TIME = 1;
	public static final int MAX_TIME = 10;

	public interface TimePickerListener {
		/** The time (seconds) now picked. */
		public void onTimeChanged(int time);

		/** The index (time - 1) the wheel starts at. */
		public int getTimeValue();
	}

	private final NumberPicker picker;
	/**
	 * May be null; the wheel still turns, but its changes go nowhere until a listener is set.
	 */
	private TimePickerListener listener;

	public TimePickerPopup(Context context) {
		super(context);
		LinearLayout content = new LinearLayout(context);
		content.setOrientation(LinearLayout.VERTICAL);
		content.setBackgroundColor(Color.WHITE);

		TextView doneView = new TextView(context);
		doneView.setText("完成");
		doneView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		// 12 dp in pixels, truncated; at density 2.0 this gives 24 px of padding on every side.
		int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12,
				context.getResources().getDisplayMetrics());
		doneView.setPadding(padding, padding, padding, padding);
		doneView.setGravity(Gravity.RIGHT);
		doneView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		content.addView(doneView, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		picker = new NumberPicker(context);
		picker.setMinValue(MIN_TIME);
		picker.setMaxValue(MAX_TIME);
		// At 10 the wheel stops instead of wrapping round to 1.
		picker.setWrapSelectorWheel(false);
		// Keeps focus off the picker's inner views, so its number field does not take focus.
		picker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
		picker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
			@Override
			public void onValueChange(NumberPicker view, int oldValue, int newValue) {
				if (listener != null) {
					// newValue is the time itself; for example, turning from 3 to 4 reports 4.
					listener.onTimeChanged(newValue);
				}
			}
		});
		content.addView(picker, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		setContentView(content);
		setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		setFocusable(true);
		setOutsideTouchable(true);
		// With a background set on a focusable, outside-touchable popup, a tap outside dismisses
		// it.
		setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
	}

	public void setListener(TimePickerListener listener) {
		this.listener = listener;
		// When the popup is hidden, the wheel is set later by showAtLocation.
		if (isShowing()) {
			startFromListener();
		}
	}

	public void setTimePickerListener(TimePickerListener listener) {
		setListener(listener);
	}

	@Override
	public void showAtLocation(View parent, int gravity, int x, int y) {
		// Runs before super so the wheel already holds the listener's value when the popup
		// appears.
		startFromListener();
		super.showAtLocation(parent, gravity, x, y);
	}

	private void startFromListener() {
		if (listener != null) {
			// Turns the index into seconds. An index of 4 gives 5; an index of -1 gives 0, which
			// is clamped to 1; an index of 15 gives 16, which is clamped to 10.
			int time = listener.getTimeValue() + 1;
			// NumberPicker.setValue does not notify the change listener, so seeding the wheel does
			// not call onTimeChanged.
			picker.setValue(Math.max(MIN_TIME, Math.min(MAX_TIME, time)));
		}
	}
}
