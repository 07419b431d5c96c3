package com.lorvofen.wemeet.utils;

import com.lorvofen.wemeet.im.util.CommonUtils;
import com.lorvofen.wemeet.im.util.TimeFormatter;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Date texts of the event screens. Times are in milliseconds.
 */
public class DateUtils {

    /** The time in the text, read with the pattern; 0 when the text does not fit it. */
    public static long parse(String text, String pattern) {
        // Locale.CHINA fixes how month and day names in the pattern are read, whatever the device
        // language. The time zone is still the device default.
        try {
            return new SimpleDateFormat(pattern, Locale.CHINA).parse(text).getTime();
        } catch (ParseException e) {
            return 0;
        } catch (NullPointerException e) {
            // A null text or a null pattern also ends here and gives 0.
            return 0;
        }
    }

    public static long parseMillis(String text, String pattern) {
        return parse(text, pattern);
    }

    public static long parseTime(String text, String pattern) {
        return parse(text, pattern);
    }

    public static String format(long millis, String pattern) {
        return CommonUtils.formatMillis(millis, pattern);
    }

    public static String formatTime(long millis, String pattern) {
        return format(millis, pattern);
    }

    /** The chat time text of a message timestamp (decimal milliseconds). */
    public static String formatChatTime(String timestamp) {
        return TimeFormatter.formatChatTime(CommonUtils.formatDateTimeFromString(timestamp));
    }
}
