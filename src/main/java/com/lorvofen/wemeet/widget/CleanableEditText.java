/*
 * Edit text with a clear icon on the right that shows while the field is focused and not empty;
 * lifting a finger over the icon empties the field. The icon is the right compound drawable
 * present at construction. Two nested listeners share the hasFocus flag with the view to decide
 * visibility.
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

public class CleanableEditText extends EditText{

    private Drawable clearDrawable;
    /**
     * Updated by ClearFocusListener; if another focus listener replaces it, this flag and the icon
     * stop following focus.
     */
    boolean hasFocus;

    public CleanableEditText(Context context, AttributeSet attrs,
                             int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public CleanableEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CleanableEditText(Context context) {
        super(context);
        init();
    }

    // 初始化设置EdittextView
    private void init() {
        // Index 2 is the right drawable. If none was set in the layout this is null and the icon
        // never appears.
        clearDrawable = getCompoundDrawables()[2];
        setOnFocusChangeListener(new ClearFocusListener(this));
        addTextChangedListener(new ClearTextWatcher(this));
        setClearDrawableVisible(false);// 默认设置隐藏图标
    }


    /*
     * 判断抬起位置是否在右侧图标区域内，
     * 是则清空文本内容。
     * */
    @Override
    public boolean onTouchEvent(MotionEvent event) {

        switch (event.getAction()) {
            case MotionEvent.ACTION_UP:
                boolean isInnerWidth;
                // The icon zone lies between the total right padding, which includes the drawable,
                // and the plain right padding. While the icon is hidden the two are equal, so the
                // strict comparisons leave no zone.
                isInnerWidth = (event.getX() > (getWidth() - getTotalPaddingRight()))
                        && (event.getX() < (getWidth() - getPaddingRight()));
                if (isInnerWidth) {
                    // Clearing triggers ClearTextWatcher with empty text, which hides the icon.
                    setText("");
                }
                break;
        }
        return super.onTouchEvent(event);
    }

    /**
     * 设置清除图标的显示与隐藏，调用setCompoundDrawables为EditText绘制上去
     * @param visible
     */
    protected void setClearDrawableVisible(boolean visible) {
        Drawable right = visible ? clearDrawable : null;
        // The left, top and bottom drawables are read back and kept; only the right slot changes.
        setCompoundDrawables(getCompoundDrawables()[0],
                getCompoundDrawables()[1], right, getCompoundDrawables()[3]);
    }

    /** Shows the clear icon while the field has focus and text. */
    static class ClearFocusListener implements View.OnFocusChangeListener {
        private final CleanableEditText editText;

        ClearFocusListener(CleanableEditText editText) {
            this.editText = editText;
        }

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            editText.hasFocus = hasFocus;
            editText.setClearDrawableVisible(hasFocus && editText.getText().length() > 0);
        }
    }

    /** Shows the clear icon as soon as a focused field gets text, hides it when emptied. */
    static class ClearTextWatcher implements TextWatcher {
        private final CleanableEditText editText;

        ClearTextWatcher(CleanableEditText editText) {
            this.editText = editText;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Text set while unfocused, such as a prefilled value, shows no icon until focus
            // arrives.
            if (editText.hasFocus) {
                editText.setClearDrawableVisible(s.length() > 0);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    }
}
