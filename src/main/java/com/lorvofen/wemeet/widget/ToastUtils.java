package com.lorvofen.wemeet.widget;

import android.content.Context;
import android.widget.Toast;

/**
 * Toast maker the screens call; it hands out the one cached toast of {@link CachedToast}, so a new
 * message replaces the one on screen. The caller must call show().
 */
public class ToastUtils {

	public static Toast makeText(Context context, int resId, int duration) {
		// The returned toast is the shared one, so showing a kept reference later shows whatever
		// text was set last.
		return CachedToast.showToastResId(context, resId, duration);
	}

	public static Toast makeText(Context context, CharSequence text, int duration) {
		return CachedToast.showToastText(context, text, duration);
	}
}
