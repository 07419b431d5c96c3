/*
 * EditText that follows the finger. On each move it clamps the new position to the parent's bounds
 * and applies it as a translation. On release it fires ClickCallback when vertical travel stays
 * under 20 pixels. The up event reaches EditText's own handling only when no drag step ran, and
 * setMove turns dragging off while leaving click detection in place.
 */
package com.lorvofen.wemeet.base.scrawl.views;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

/**
 * EditText that can be dragged around its parent by translating itself on each move, so that the
 * parent's next layout pass keeps it there, and reports a tap through ClickCallback.
 */
public class MoveEditText extends EditText {
    private int lastX = 0;
    private int lastY = 0;
    /**
     * Raw screen coordinates of the last ACTION_DOWN; only downRawY is used, in the click test.
     */
    int downRawX, downRawY;
    private boolean moveEnabled = true;
    /**
     * Set true on down and false on each enabled move, so it is true only for a press without
     * dragging.
     */
    private boolean moved = false;
    private long downTime;
    private long upTime;
    private ClickCallback clickCallback;

    public MoveEditText(Context context) {
        super(context);
        initView();
    }

    public MoveEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public MoveEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }

    private void initView() {
        this.setCursorVisible(true);
        this.setGravity(Gravity.LEFT);
        this.setPadding(5, 5, 5, 5);
    }

    public void setMove(boolean canMove) {
        this.moveEnabled = canMove;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int left, top, right, bottom;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                moved = true;
                lastX = (int) event.getRawX();
                lastY = (int) event.getRawY();
                downRawX = (int) event.getRawX();
                downRawY = (int) event.getRawY();
                downTime = System.currentTimeMillis();

                break;
            case MotionEvent.ACTION_MOVE:
                if (moveEnabled) {
                    moved = false;
                    int dx = (int) event.getRawX() - lastX;
                    int dy = (int) event.getRawY() - lastY;

                    // getX already includes the current translation, so adding the raw delta gives
                    // the new absolute left and top within the parent.
                    left = (int) getX() + dx;
                    top = (int) getY() + dy;
                    right = left + getWidth();
                    bottom = top + getHeight();
                    // keep the view inside its parent's area
                    View parent = (View) getParent();
                    int parentWidth = parent.getWidth();
                    int parentHeight = parent.getHeight();
                    // Clamping keeps the size fixed; e.g. with parent width 500 and view width
                    // 100, a left of 450 gives a right of 550, so right becomes 500 and left
                    // becomes 400.
                    if (left < 0) {
                        left = 0;
                        right = left + getWidth();
                    }
                    if (right > parentWidth) {
                        right = parentWidth;
                        left = right - getWidth();
                    }

                    if (top < 0) {
                        top = 0;
                        bottom = top + getHeight();
                    }
                    if (bottom > parentHeight) {
                        bottom = parentHeight;
                        top = bottom - getHeight();
                    }
                    // Translation is the offset from the layout position, so subtracting getLeft
                    // turns the clamped left into the translation to apply.
                    setTranslationX(left - getLeft());
                    setTranslationY(top - getTop());
                    // Updated only after the move so the next delta is measured from where the view
                    // now sits.
                    lastX = (int) event.getRawX();
                    lastY = (int) event.getRawY();
                }
                break;
            case MotionEvent.ACTION_UP:
                upTime = System.currentTimeMillis();
                // Only vertical travel is checked, and lastY changes only during enabled drags;
                // e.g. down at 300 and a drag ending at 312 gives 12, which counts as a click.
                // With dragging off, every release counts.
                if (Math.abs(downRawY - lastY) < 20 && clickCallback != null) {
                    clickCallback.onClick();
                }

                if (moved)
                    super.onTouchEvent(event);
                break;
        }
        // Every event is reported as consumed, so the parent never receives these touches.
        return true;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        return super.dispatchTouchEvent(event);
    }

    public int getLastX() {
        return lastX;
    }

    public void setLastX(int lastX) {
        this.lastX = lastX;
    }

    public int getLastY() {
        return lastY;
    }

    public void setLastY(int lastY) {
        this.lastY = lastY;
    }

    public void setClickCallback(ClickCallback clickCallback) {
        this.clickCallback = clickCallback;
    }

    public interface ClickCallback {
        void onClick();
    }
}
