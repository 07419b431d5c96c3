/*
 * A DatePickerDialog that keeps the chosen date between the initial date, used as the minimum, and
 * a given maximum, and steps off Saturdays. onDateChanged corrects the date and writes it back
 * with updateDate. The updating flag makes any nested onDateChanged that call causes skip the
 * correction. The static userChanged and dialogReady flags are shared by all instances and set to
 * 1 on every change.
 */
package com.lorvofen.wemeet.im.widget;

import android.app.DatePickerDialog;
import android.content.Context;
import android.widget.DatePicker;

import java.util.Calendar;

public class RangeDatePickerDialog extends DatePickerDialog {

	public static int userChanged = 0;
	public static int dialogReady = 0;
	private boolean updating = false;
	public int year, month, day, maxYear, maxMonth, maxDay;
	public int minYear, minMonth, minDay;
	private boolean forward = true;
	private String title;

	public RangeDatePickerDialog(Context context,
			DatePickerDialog.OnDateSetListener listener,
			String title, int year, int month, int day, int maxYear,
			int maxMonth, int maxDay) {
		super(context, listener, year, month, day);
		userChanged = 0;
		this.dialogReady = 1;
		this.year = year;
		this.month = month;
		this.day = day;

		this.maxYear = maxYear;
		this.maxMonth = maxMonth;
		this.maxDay = maxDay;

		// The minimum is the starting date, so the user can never pick earlier than the date the
		// dialog opened on.
		this.minYear = year;
		this.minMonth = month;
		this.minDay = day;
		this.title = title;
		this.setTitle(title);
	}

	@Override
	public void onDateChanged(DatePicker view, int year, int month, int day) {
		super.onDateChanged(view, year, month, day);

		userChanged = 1;
		dialogReady = 1;

		if (updating == false) {
			updating = true;

			// Compares year, then month, then day; && binds tighter than ||. A date is over the
			// maximum if its year is greater, or its year matches with a greater month, or both
			// match with a greater day. Months are zero-based, as in Calendar.
			if (year > maxYear || month > maxMonth && year == maxYear
					|| day > maxDay && year == maxYear && month == maxMonth) {

				this.year = maxYear;
				this.month = maxMonth;
				this.day = maxDay;

				view.updateDate(maxYear, maxMonth, maxDay);

			} else if (year < minYear || month < minMonth && year == minYear
					|| day < minDay && year == minYear && month == minMonth) {

				this.year = minYear;
				this.month = minMonth;
				this.day = minDay;

				view.updateDate(minYear, minMonth, minDay);

			} else {
				Calendar calendar = Calendar.getInstance();
				calendar.set(Calendar.YEAR, year);
				calendar.set(Calendar.MONTH, month);
				calendar.set(Calendar.DATE, day);

				// A Saturday alternates direction. With forward true, and the Saturday not being
				// the maximum, it moves to Sunday and sets forward false. The next Saturday then
				// moves back to Friday and sets forward true.
				if (calendar.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY) {
					if (forward == true
							&& !(year == maxYear && month == maxMonth && day == maxDay)) {
						calendar.add(Calendar.DATE, 1);

						this.year = calendar.get(Calendar.YEAR);
						this.month = calendar.get(Calendar.MONTH);
						this.day = calendar.get(Calendar.DATE);

						forward = false;
					} else {
						forward = true;

						calendar.add(Calendar.DATE, -1);
						this.year = calendar.get(Calendar.YEAR);
						this.month = calendar.get(Calendar.MONTH);
						this.day = calendar.get(Calendar.DATE);
					}

				} else {

					this.year = year;
					this.month = month;
					this.day = day;
				}
				view.updateDate(this.year, this.month, this.day);
			}
			// Puts back the fixed title after each change.
			this.setTitle(title);
			updating = false;
		}
	}

	/**
	 * Empty, so the superclass onStop behaviour does not run when the dialog stops.
	 */
	@Override
	protected void onStop() {
	
	}

}
