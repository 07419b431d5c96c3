package com.lorvofen.wemeet.im.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.zip.CRC32;

/**
 * Small shared helpers: hashing and encoding for the API and QR codes, the letter index of names,
 * and the date texts and stamps that the lists and stores use. Times are in milliseconds.
 */
public class CommonUtils {

    private static final String DATE_TIME = "yyyy-MM-dd HH:mm:ss";

    /** MD5 of the UTF-8 bytes as 32 lower-case hex digits. */
    public static String md5(String text) {
        try {
            // Every Java platform must provide MD5 and UTF-8, so these catches only turn checked
            // exceptions into unchecked ones.
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] bytes = digest.digest(text.getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder();
            for (byte b : bytes) {
                // b & 0xff drops the sign so each byte gives exactly two digits, and
                // Locale.ENGLISH keeps the digits ASCII.
                hex.append(String.format(Locale.ENGLISH, "%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /** CRC32 of the UTF-8 bytes. */
    public static long checksum(String text) {
        CRC32 crc = new CRC32();
        try {
            crc.update(text.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        // The unsigned 32-bit value held in a long, 0 to 4294967295, never negative.
        return crc.getValue();
    }

    public static String urlEncode(String text) {
        try {
            // Form encoding: a space becomes "+", not "%20".
            return URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /** URL-safe Base64 of the UTF-8 bytes, on one line. */
    public static String base64Encode(String text) {
        try {
            // URL_SAFE writes '-' and '_' in place of '+' and '/', and '=' padding stays. NO_WRAP
            // keeps the result on one line.
            return Base64.encodeToString(text.getBytes("UTF-8"), Base64.URL_SAFE | Base64.NO_WRAP);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Reverse of base64Encode; null when the text is no Base64. */
    public static String base64Decode(String text) {
        try {
            // Must use the same flags as base64Encode; text in the standard alphabet with '+' or
            // '/' comes back as null.
            return new String(Base64.decode(text, Base64.URL_SAFE | Base64.NO_WRAP), "UTF-8");
        } catch (IllegalArgumentException e) {
            return null;
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The release channel from the manifest's UMENG_CHANNEL meta-data, "" when none is set. */
    public static String getChannelName(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle meta = info.metaData;
            // meta.get gives an Object because a purely numeric manifest value is stored as a
            // number; String.valueOf covers both.
            if (meta != null && meta.get("UMENG_CHANNEL") != null) {
                return String.valueOf(meta.get("UMENG_CHANNEL"));
            }
        } catch (PackageManager.NameNotFoundException e) {
            Logger.logError("channel: " + e.getMessage());
        }
        return "";
    }

    /** Letter index (A-Z or "#") of a name, from the pinyin of its first character. */
    public static String getLetterIndex(String name) {
        return PinyinUtils.firstLetter(name);
    }

    public static String formatMillis(long millis, String pattern) {
        // A new formatter on each call, since SimpleDateFormat is not thread-safe. The device's
        // default time zone applies.
        return new SimpleDateFormat(pattern, Locale.CHINA).format(new Date(millis));
    }

    public static String formatNow(String pattern) {
        return formatMillis(System.currentTimeMillis(), pattern);
    }

    /** "yyyy-MM-dd HH:mm:ss", the form TimeFormatter reads. */
    public static String formatDateTime(long millis) {
        return formatMillis(millis, DATE_TIME);
    }

    /** Like formatDateTime, for a time stored as decimal text (message timestamps). */
    public static String formatDateTimeFromString(String millis) {
        // Text that is not a whole number throws NumberFormatException, and null text throws
        // NullPointerException.
        return formatDateTime(Long.parseLong(millis.trim()));
    }

    /** "yyyy-MM-dd". */
    public static String formatDate(long millis) {
        return formatMillis(millis, "yyyy-MM-dd");
    }

    /** The current time in milliseconds, as the stores keep add times. */
    public static long getNowDateTime() {
        return System.currentTimeMillis();
    }

    /** "MM-dd HH:mm", the refresh time shown in list headers. */
    public static String getNowShortDateTime() {
        return formatNow("MM-dd HH:mm");
    }

    /** "yyyyMMddHHmmss" of now: a bind time that sorts as text. */
    public static String getCompactTimestamp() {
        // Fixed width with the largest unit first, so text order equals time order.
        return formatNow("yyyyMMddHHmmss");
    }

    public static int getCurrentWeekOfYear() {
        // The week number follows the default locale's first day of the week and minimal days of
        // the first week.
        return Calendar.getInstance().get(Calendar.WEEK_OF_YEAR);
    }
}
