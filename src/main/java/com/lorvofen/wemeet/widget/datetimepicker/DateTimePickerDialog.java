/*
 * Shows a spinner date picker above a 24-hour time picker. The setters parse texts into the shown
 * time and into the minTime and maxTime bounds. On OK, pickedTime combines both pickers, clamps
 * the result to the bounds and gives it to the listener formatted with the same PATTERN. Cancel
 * only closes the dialog.
 */
package com.lorvofen.wemeet.widget.datetimepicker;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TimePicker;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Picks a date and a time of day. Times go in and come out as "yyyy-MM-dd HH:mm" texts (unpadded
 * months, days and an hour of 24 are read too); a picked time outside the minimum and maximum is
 * moved to the nearer bound. The listener gets the time when the user confirms.
 */
public class DateTimePickerDialog extends AlertDialog {

	/**
	 * Called only from the OK button, with the time as text in PATTERN.
	 */
	public interface OnDateTimeSetListener {
		public void onDateTimeSet(String dateTime);
	}

	private static final String PATTERN = "yyyy-MM-dd HH:mm";

	private final DatePicker datePicker;
	private final TimePicker timePicker;
	private Date minTime;
	private Date maxTime;
	private OnDateTimeSetListener listener;

	/**
	 * Package-private: DateTimePickerFactory in this package creates the instances.
	 */
	DateTimePickerDialog(Context context, int titleRes) {
		super(context);
		setTitle(titleRes);
		LinearLayout content = new LinearLayout(context);
		content.setOrientation(LinearLayout.VERTICAL);
		datePicker = new DatePicker(context);
		datePicker.setCalendarViewShown(false);
		timePicker = new TimePicker(context);
		timePicker.setIs24HourView(true);
		content.addView(datePicker);
		content.addView(timePicker);
		setView(content);
		setButton(BUTTON_POSITIVE, context.getText(android.R.string.ok), new OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (listener != null) {
					listener.onDateTimeSet(format(pickedTime()));
				}
			}
		});
		// With a null click listener, Cancel just dismisses the dialog and the date listener is
		// not called.
		setButton(BUTTON_NEGATIVE, context.getText(android.R.string.cancel), (OnClickListener) null);
	}

	private static Date parse(String text) {
		if (text == null) {
			return null;
		}
		try {
			// SimpleDateFormat is lenient by default, so an hour of 24 rolls over to 00:00 of the
			// next day and unpadded fields are read; text after the minutes is ignored, and text
			// that does not match gives null.
			return new SimpleDateFormat(PATTERN, Locale.CHINA).parse(text.trim());
		} catch (ParseException e) {
			return null;
		}
	}

	private static String format(Date date) {
		return new SimpleDateFormat(PATTERN, Locale.CHINA).format(date);
	}

	private Date pickedTime() {
		Calendar calendar = Calendar.getInstance();
		// clear() drops the current seconds and milliseconds, so the result falls exactly on the
		// minute, like a bound read with the same pattern.
		calendar.clear();
		calendar.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(),
				timePicker.getCurrentHour(), timePicker.getCurrentMinute());
		Date picked = calendar.getTime();
		// The minimum is checked first and the maximum second, so if the minimum lay after the
		// maximum, the maximum would win.
		if (minTime != null && picked.before(minTime)) {
			picked = minTime;
		}
		if (maxTime != null && picked.after(maxTime)) {
			picked = maxTime;
		}
		return picked;
	}

	/** Shows the time (now when it is null or unreadable). */
	public void setDateTime(String dateTime) {
		Date date = parse(dateTime);
		Calendar calendar = Calendar.getInstance();
		// When the text is null or unreadable, the calendar stays at now.
		if (date != null) {
			calendar.setTime(date);
		}
		datePicker.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
				calendar.get(Calendar.DAY_OF_MONTH));
		timePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
		timePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));
	}

	public void setTime(String dateTime) {
		setDateTime(dateTime);
	}

	public void setSelectedTime(String dateTime) {
		setDateTime(dateTime);
	}

	public void setCurrentTime(String dateTime) {
		setDateTime(dateTime);
	}

	/** The earliest time that can be picked. */
	public void setMinDateTime(String dateTime) {
		minTime = parse(dateTime);
		if (minTime != null) {
			// The date picker's minimum is the start of that day, so the day itself stays
			// selectable; pickedTime enforces the exact minute.
			datePicker.setMinDate(startOfDay(minTime));
		}
	}

	public void setMinTime(String dateTime) {
		setMinDateTime(dateTime);
	}

	/** The latest time that can be picked. */
	public void setMaxDateTime(String dateTime) {
		maxTime = parse(dateTime);
		if (maxTime != null) {
			// The exact moment serves as the date picker's maximum, because that day begins before
			// it; pickedTime enforces the exact minute again.
			datePicker.setMaxDate(maxTime.getTime());
		}
	}

	public void setMaxTime(String dateTime) {
		setMaxDateTime(dateTime);
	}

	/**
	 * Local midnight of the date's day, in milliseconds.
	 */
	private static long startOfDay(Date date) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		return calendar.getTimeInMillis();
	}

	public void setOnDateTimeSetListener(OnDateTimeSetListener listener) {
		this.listener = listener;
	}

	public void setTimeSetListener(OnDateTimeSetListener listener) {
		setOnDateTimeSetListener(listener);
	}

	public void setOnTimeSetListener(OnDateTimeSetListener listener) {
		setOnDateTimeSetListener(listener);
	}
}
