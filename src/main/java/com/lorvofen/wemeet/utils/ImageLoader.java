/*
 * Static helpers for showing images. The cover calls all end in displayImage, which hands the
 * image to the Universal Image Loader singleton with one shared set of options, so that singleton
 * must be initialised first. Avatars go through AvatarDisplayHelper instead.
 */
package com.lorvofen.wemeet.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.lorvofen.wemeet.im.util.AvatarDisplayHelper;
import com.lorvofen.wemeet.im.util.ImageUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

/**
 * Shows event covers and avatars of the event screens through the app's image loader.
 */
public class ImageLoader {

    /**
     * Built once for the class: covers are cached in memory and on disk, and decoded as RGB_565
     * after passing through ImageUtils.toSafeConfig.
     */
    private static final DisplayImageOptions coverOptions = new DisplayImageOptions.Builder()
            .cacheInMemory(true)
            .cacheOnDisk(true)
            .bitmapConfig(ImageUtils.toSafeConfig(Bitmap.Config.RGB_565))
            .build();

    public static void displayImage(String uri, ImageView imageView) {
        com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(uri, imageView, coverOptions);
    }

    public static void display(String uri, ImageView imageView) {
        displayImage(uri, imageView);
    }

    public static void loadImage(String uri, ImageView imageView) {
        displayImage(uri, imageView);
    }

    public static void displayAvatar(Context context, String uri, ImageView imageView) {
        // Does not use coverOptions; AvatarDisplayHelper sets how the head image is shown.
        AvatarDisplayHelper.displayUserHead(context, uri, imageView);
    }
}
