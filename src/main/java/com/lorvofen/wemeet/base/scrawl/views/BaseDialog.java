/*
 * A dialog base that sizes its own window. The constructor stores the requested size and the
 * screen density. A subclass then calls initDialog during creation, which removes the title, sets
 * the layout, runs the subclass's initViews and finally applies the size, with negative sizes
 * replaced by the application's screen size.
 */
package com.lorvofen.wemeet.base.scrawl.views;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.view.WindowManager;

import com.lorvofen.wemeet.preference.WeMeetApplication;

public abstract class BaseDialog extends Dialog {
    protected int width;
    protected int height;
    protected float density;
    WeMeetApplication app;

    public BaseDialog(Context context, int theme, int width, int height) {
        super(context, theme);
        this.width = width;
        this.height = height;
        app = (WeMeetApplication) context.getApplicationContext();
        density = app.getResources().getDisplayMetrics().density;
    }

    public BaseDialog(Context context) {
        this(context, 0, -1, -1);
    }

    /**
     * @param cancelable  dailog是否可取消
     */
    protected void initDialog(int layoutResID, boolean cancelable) {
        // Requesting the title feature has to come before setContentView, which the framework
        // enforces by throwing.
        requestWindowFeature(Window.FEATURE_NO_TITLE);  //隐藏标题
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(layoutResID);
        // initViews runs after setContentView so that the subclass's findViewById calls can reach
        // the layout's views.
        initViews();
        setCancelable(cancelable);
        // A negative size, such as the -1 the one-argument constructor passes, becomes the full
        // screen size; e.g. width -1 on a 1080-pixel-wide screen gives 1080.
        if (width < 0) width = app.getScreenWidth();
        if (height < 0) height = app.getScreenHeight();
        applyLayout(0, 0, width, height);
    }

    // positions and sizes the window on a transparent background
    protected void applyLayout(int x, int y, int width, int height) {
        Window wdw = getWindow();
        WindowManager.LayoutParams lp = wdw.getAttributes();
        lp.width = width;
        lp.height = height;
        lp.x = x;
        lp.y = y;
        wdw.setBackgroundDrawableResource(android.R.color.transparent);
        wdw.setAttributes(lp);
    }

    /**
     * 初始化
     */
    protected abstract void initViews();
}
