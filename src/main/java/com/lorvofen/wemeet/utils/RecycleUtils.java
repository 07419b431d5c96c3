package com.lorvofen.wemeet.utils;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

/**
 * Frees images of a screen that is going away.
 */
public class RecycleUtils {

    /** Recycles the bitmap unless it is null or recycled already; returns null for the field. */
    public static Bitmap recycleBitmap(Bitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
        // Always null, so a caller can write field = recycleBitmap(field) and drop its reference
        // in the same step.
        return null;
    }

    /**
     * Lets go of the view's image. The bitmap itself is not recycled: a drawable from the
     * resources shares its bitmap with every other view that shows it.
     */
    public static void recycleImageView(ImageView view) {
        if (view == null) {
            return;
        }
        Drawable drawable = view.getDrawable();
        if (drawable != null) {
            // After this the old drawable no longer asks this view to redraw.
            drawable.setCallback(null);
        }
        view.setImageDrawable(null);
    }
}
