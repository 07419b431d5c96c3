/*
 * Bundles an ImageView with a FloatRect and a fitted flag as independently settable fields.
 * Nothing here links the three or checks them, so callers decide what the rect and the flag mean
 * for the view.
 */
package com.lorvofen.wemeet.base.scrawl.scale;

import android.widget.ImageView;

//记录每张图片状态的数据结构
public class ImageState {
    private ImageView imageView;
    private FloatRect rect;
    private boolean fitted;

    public boolean isFitted() {
        return fitted;
    }

    public void setFitted(boolean fitted) {
        this.fitted = fitted;
    }

    public ImageView getImageView() {
        return imageView;
    }

    public void setImageView(ImageView imageView) {
        this.imageView = imageView;
    }

    public FloatRect getRect() {
        return rect;
    }

    public void setRect(FloatRect rect) {
        this.rect = rect;
    }
}
