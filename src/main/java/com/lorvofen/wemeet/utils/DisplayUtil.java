package com.lorvofen.wemeet.utils;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * Screen metrics and dp to pixel conversion.
 */
public class DisplayUtil {

    public static DisplayMetrics getDisplayMetrics(Context context) {
        return context.getResources().getDisplayMetrics();
    }

    /** Pixels for the dp value, rounded. */
    public static int dpToPx(Context context, float dp) {
        // Adding 0.5 before the cast rounds to nearest for zero or more dp: 1.5 dp at density 1.5
        // is 2.25 px and gives 2.
        return (int) (dp * getDisplayMetrics(context).density + 0.5f);
    }

    public static int dipToPx(Context context, float dp) {
        return dpToPx(context, dp);
    }
}
