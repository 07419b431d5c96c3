/*
 * Edit text that listens to its own focus and text changes and shows a clear icon on the right
 * only while focused and not empty. Releasing a touch over the visible icon empties the field. The
 * icon is the layout's right drawable or, if there is none, a bundled delete drawable.
 */
package com.lorvofen.wemeet.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.lorvofen.wemeet.R;

public class CustomEditText extends EditText implements TextWatcher,View.OnFocusChangeListener {
	
	private Drawable clearIcon;
	
	public CustomEditText(Context context, AttributeSet attrs) {
		// Passing the editTextStyle attribute keeps the default edit text styling for views
		// inflated from a layout.
		this(context, attrs, android.R.attr.editTextStyle);
	}
	
	public CustomEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	
	private boolean hasFocus;
	private void init() {
		clearIcon = getCompoundDrawables()[2];
		if (clearIcon == null) {
			clearIcon = getResources().getDrawable(R.drawable.wemeet_login_delete);
		}
		// setCompoundDrawables draws using the drawable's own bounds, so they are set to its
		// intrinsic size here.
		clearIcon.setBounds(0, 0, clearIcon.getIntrinsicWidth(), clearIcon.getIntrinsicHeight());
		setClearIconVisible(false);
		setOnFocusChangeListener(this);
		addTextChangedListener(this);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_UP:
			// The touch test runs only while the icon is shown.
			if (getCompoundDrawables()[2] != null) {
				boolean touchable = event.getX() > (getWidth() - getTotalPaddingRight())
						&& (event.getX() < ((getWidth() - getPaddingRight())));
				if (touchable) {
					this.setText("");
				}
			}
			break;
		}
		return super.onTouchEvent(event);
	}

	protected void setClearIconVisible(boolean visible) {
		Drawable right = visible ? clearIcon : null;
		// The left and top drawables are replaced with null; only the bottom one is kept.
		setCompoundDrawables(null, null, right, getCompoundDrawables()[3]);
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		this.hasFocus = hasFocus;
		if (hasFocus) {
			setClearIconVisible(getText().length() > 0);
		} else {
			setClearIconVisible(false);
		}
		
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		if (hasFocus) {
			setClearIconVisible(s.length() > 0);
		}
	}

	@Override
	public void afterTextChanged(Editable s) {
		
	}

}
