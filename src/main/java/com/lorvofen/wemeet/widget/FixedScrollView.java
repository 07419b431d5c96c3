/*
 * Scroll view that hides the soft keyboard on every touch event it handles, then scrolls as usual.
 */
package com.lorvofen.wemeet.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ScrollView;

public class FixedScrollView extends ScrollView {

    private Context context;


    public FixedScrollView(Context context) {
        super(context);
        this.context = context;
    }

    public FixedScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public FixedScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
    }

    protected boolean hideKeyboard(View view) {
        // A detached view has no window token to pass to the input manager, so the method returns
        // early. The result is true either way.
        if (view == null || view.getWindowToken() == null) {
            return true;
        }

        final InputMethodManager imm = (InputMethodManager) context
                .getSystemService(Context.INPUT_METHOD_SERVICE);

        // Flags of 0 hide the keyboard even if it was shown explicitly.
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        return true;

    }

    // 触摸时收起软键盘
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        hideKeyboard(this);
        return super.onTouchEvent(ev);
    }

}
