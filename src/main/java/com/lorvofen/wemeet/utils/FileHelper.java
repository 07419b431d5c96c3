package com.lorvofen.wemeet.utils;

import android.graphics.Bitmap;

import com.lorvofen.wemeet.im.util.ImageUtils;

import java.io.File;

/**
 * File steps of the older screens before cropping a picked photo.
 */
public class FileHelper {

    /** Re-writes the image upright and at most 1280 pixels long (ImageUtils.recompressInPlace). */
    public static void prepareImageFile(String path) {
        ImageUtils.recompressInPlace(path);
    }

    public static void prepareFile(String path) {
        prepareImageFile(path);
    }

    public static boolean deleteFile(String path) {
        // Gives false when the file is missing or cannot be deleted. A folder is deleted only when
        // it is empty.
        return new File(path).delete();
    }

    public static Bitmap.Config getBitmapConfig(Bitmap.Config config) {
        return ImageUtils.toSafeConfig(config);
    }
}
