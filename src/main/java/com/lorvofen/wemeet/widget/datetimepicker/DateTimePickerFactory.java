package com.lorvofen.wemeet.widget.datetimepicker;

import android.content.Context;

/**
 * Makes the date-and-time picker of the event screens.
 */
public class DateTimePickerFactory {

	public static DateTimePickerDialog create(int titleRes, Context context) {
		// Takes its arguments in the other order from the constructor: title first, then context.
		return new DateTimePickerDialog(context, titleRes);
	}
}
