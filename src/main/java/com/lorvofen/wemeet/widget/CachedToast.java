/*
 * Keeps one static toast that every message request reuses by updating its text and duration
 * instead of making a new one. Callers get the toast back and must call show() themselves.
 */
package com.lorvofen.wemeet.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.widget.Toast;

@SuppressLint("ShowToast")
public class CachedToast extends Toast {

	// Single toast instance reused so consecutive messages replace each other
	private static Toast cachedToast;
	
	public static Toast showToastResId(Context context, int resId, int duration) {
		// Only the first call's context creates the toast. Later calls reuse it, whatever context
		// they pass.
		if (cachedToast == null) {
			cachedToast = Toast.makeText(context, resId, duration);
		} else {
			cachedToast.setText(resId);
			cachedToast.setDuration(duration);
		}
		return cachedToast;
	}

	public static Toast showToastText(Context context, CharSequence text, int duration) {
		if (cachedToast == null) {
			cachedToast = Toast.makeText(context, text, duration);
		} else {
			cachedToast.setText(text);
			cachedToast.setDuration(duration);
		}
		return cachedToast;
	}

	protected CachedToast() {
		super(null);
	}
}
