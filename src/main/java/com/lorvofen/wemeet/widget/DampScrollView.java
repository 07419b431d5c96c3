/*
 * Scroll view that, near the top, lets the user drag its content and a header image downward with
 * damping, then snaps both back on release and may notify a release listener. Scroll changes run
 * checkBorder, which sets the topReached flag that gates handleTouch. onTouchEvent passes each
 * event to handleTouch before normal scrolling. Content is the first child at inflation, and the
 * image comes from setmImageView.
 */
package com.lorvofen.wemeet.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ScrollView;

import com.lorvofen.wemeet.im.util.Logger;

public class DampScrollView extends ScrollView {

    private int topMargin = 50;
    private int bottomMargin = 50;
    OnTouchListener touchListener;
    private DampBorderListener borderListener;
    private DampReleaseListener releaseListener;
    private DampCallBack callBack;

    private View content;//实际要上下滑动的内容
    private boolean bottomReached = false;
    private boolean topReached = false;

    private ImageView imageView;//随下拉移动的图片
    private Rect originalBounds = new Rect(); // Rect to record the normal position  

    private boolean moved = false;// Has the header moved from it's normal position  
    private boolean canPull = false;//Can we pull the header at the moment  
    private float lastY;
    private int originalTop = 0;// The top of the imageView when it hasn't been moved
    private int originalBottom = 0;// The bottom of the imageView when it hasn't been moved 
    /**
     * Current image edges during a pull; each down event and restore reset them to the resting
     * values.
     */
    private int imageTop;
    private int imageBottom;

    public DampScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Reaching the top calls no listener and only sets topReached. That flag is set only while a
     * border listener exists, so pulling needs one.
     */
    final void checkBorder() {
        if (content != null && (content.getMeasuredHeight() <= getScrollY() + getHeight() + bottomMargin)) {
            if (!bottomReached && borderListener != null) {
                bottomReached = true;
                borderListener.onBottomReached();
            }
        } else {
            if (getScrollY() - topMargin <= 0 && borderListener != null && !topReached) {
                topReached = true;
            }
        }

        if (content != null && (content.getMeasuredHeight() > getScrollY() + getHeight() + bottomMargin)) {
            bottomReached = false;
        }

        if (getScrollY() - topMargin > 0) {
            topReached = false;
        }
    }

    public void handleTouch(MotionEvent ev) {
        if (topReached) {
            switch (ev.getAction()) {
                case MotionEvent.ACTION_UP:
                    canPull = false;

                    if (isDamped()) {
                        restore();
                    }

                    break;
                case MotionEvent.ACTION_MOVE:
                    // The first move event only records the position
                    int distance = 0;
                    if (moved)
                        distance = (int) (ev.getY() - lastY);

                    // An upward move while the image sits above its resting top is ignored, and
                    // lastY is not updated, so the next move measures from the older position.
                    if (distance < 0 && imageTop < originalTop) {
                        return;
                    }
                    // canPull becomes true at the top or at the exact bottom scroll offset; only
                    // the up event clears it.
                    updateEdgeState();
                    // Content moves a third and the image a sixth of the finger's travel, using
                    // integer division. 60 pixels move them 20 and 10; a 2-pixel step moves
                    // neither but still advances lastY.
                    if (canPull) {
                    	// The first pulled move records the content's resting bounds for restore.
                    	if (originalBounds.isEmpty())
                            originalBounds.set(content.getLeft(), content.getTop(), content.getRight(), content.getBottom());

                        // Move the dampView  
                        content.layout(content.getLeft(), content.getTop() + (distance / 3), content.getRight(), content.getBottom() + (distance / 3));
                        // Move the imageView
                        imageTop += distance / 6;
                        imageBottom += distance / 6;
                        imageView.layout(imageView.getLeft(), imageTop, imageView.getRight(), imageBottom);
                    }
                    // Set on every move, pulling or not; isDamped also needs recorded bounds.
                    moved = true;
                    lastY = ev.getY();
                    break;
                case MotionEvent.ACTION_DOWN:
                	imageTop = originalTop;
                	imageBottom = originalBottom;
                    break;
            }
        }
    }

    public boolean isDamped() {
        return !originalBounds.isEmpty() && moved;
    }

    /**
     * Example: with a resting image top of -300, the release listener fires only after the image
     * has moved more than 100 pixels, about 600 pixels of drag. A resting top above -200 fires it
     * on any release.
     */
    public void restore() {
        Logger.print(">>>>" + imageTop);
        // 下拉拉超过某个距离，触发松开后事件  
        if (imageTop > -200 && releaseListener != null) {
            releaseListener.onRelease();
        }
        // Move the imageView back to its original position
        imageView.layout(imageView.getLeft(), originalTop, imageView.getRight(), originalBottom);

        // Move the content back to its original position
        content.layout(originalBounds.left, originalBounds.top, originalBounds.right, originalBounds.bottom);

        // Reset booleans and rect
        originalBounds.setEmpty();
        moved = false;
        lastY = 0;
        imageTop = originalTop;
        imageBottom = originalBottom;
    }

    /**
     * height is the largest scroll offset. Nothing here sets canPull back to false.
     */
    public void updateEdgeState() {
        int height = content.getMeasuredHeight() - getHeight();
        int y = getScrollY();

        if (y == 0 || y == height) {
            canPull = true;
        }
    }

    /**
     * Only the first child is used. Without children, content stays null and touches skip
     * handleTouch.
     */
    @Override
    protected void onFinishInflate() {

        if (getChildCount() > 0) {
            content = getChildAt(0);
        }

    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        checkBorder();

    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent ev) {

        if (content != null) {
            handleTouch(ev);
        }

        return super.onTouchEvent(ev);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Each gain of window focus reads the image's current top and bottom as its resting
        // position, so this must not happen mid-pull.
        if (hasFocus && imageView != null) {
            imageTop = originalTop = imageView.getTop();
            imageBottom = originalBottom = imageView.getBottom();
        }
    }

    public void setCallBack(DampCallBack callBack) {
        this.callBack = callBack;
    }

    public void setOnBorderListener(final DampBorderListener onBorderListener) {
        borderListener = onBorderListener;
    }

    public void setOnTouchBorderListener(final DampBorderListener onBorderListener) {
        this.borderListener = onBorderListener;

        if (onBorderListener == null) {
            touchListener = null;
            return;
        }

        touchListener = new DampTouchListener(this);
        super.setOnTouchListener(touchListener);
    }

    @Override
    public void setOnTouchListener(final OnTouchListener listener) {
        new DampTouchWrapper(this, listener);
        super.setOnTouchListener(listener);
    }

    public void setOnReleaseListener(DampReleaseListener releaseListener) {
        this.releaseListener = releaseListener;
    }

    /**
     * Must be set before a pull starts, because handleTouch and restore lay out this view
     * directly.
     */
    public void setmImageView(ImageView imageView) {
        this.imageView = imageView;
    }
}
