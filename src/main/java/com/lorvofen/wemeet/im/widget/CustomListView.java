package com.lorvofen.wemeet.im.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The full-height list the story and burn screens put inside their scrolling pages: an
 * {@link UnlimitListView} under the name their layouts use.
 */
public class CustomListView extends UnlimitListView {

	/**
	 * Only the two layout-inflation constructors are provided.
	 */
	public CustomListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CustomListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
