/*
 * Edit text with no behavior of its own; each constructor only forwards to the matching EditText
 * constructor.
 */
package com.lorvofen.wemeet.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

public class PageEditText extends EditText {

	public PageEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public PageEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PageEditText(Context context) {
		super(context);
	}
}
