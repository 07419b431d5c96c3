package com.lorvofen.wemeet.im.util;

import android.content.Context;

/**
 * Remembers under a key the day something was last done (kept in the app's preferences), so a
 * screen can do it at most once a day.
 */
public class DayStamp {

    private static final String PATTERN = "yyyy-MM-dd";

    public static void saveToday(Context context, String key) {
        PreferenceUtils.saveBurnTimeValue(context, key, CommonUtils.formatNow(PATTERN));
    }

    /** True when the day saved under the key is today. */
    public static boolean isToday(Context context, String key) {
        Object day = PreferenceUtils.loadBurnTimeValue(context, key, "");
        // Any stored value other than today's text gives false, the "" default included. The day
        // is the device's local one.
        return CommonUtils.formatNow(PATTERN).equals(day);
    }
}
