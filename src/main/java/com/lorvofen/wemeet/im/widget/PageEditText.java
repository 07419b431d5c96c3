/*
 * An EditText that adds no behaviour; its constructors only pass their arguments to the matching
 * superclass constructors.
 */
package com.lorvofen.wemeet.im.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

public class PageEditText extends EditText {

	public PageEditText(Context context) {
		super(context);
	}

	public PageEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PageEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

}
