/*
 * Sends messages to android.util.Log at debug, info, warn or error level, under the fixed app tag
 * or a tag the caller passes. The short names and the two-argument logInfo and logError only
 * forward to the tag-taking or tag-less methods, so each level's Log call sits in a few places.
 */
package com.lorvofen.wemeet.im.util;

import android.util.Log;

/**
 * The app's log helper. Messages without a tag go under the app tag; both stacks log through it
 * (the older callers use the short names debug/info/warn/error/log/print).
 */
public class Logger {

    /**
     * Tag for every method that takes no tag argument; changing it moves all those lines to
     * another tag in logcat.
     */
    private static final String TAG = "WeMeet";

    public static void logDebug(String msg) {
        // String.valueOf turns a null message into the text "null" before it reaches Log.
        Log.d(TAG, String.valueOf(msg));
    }

    public static void logDebugTag(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void logInfo(String msg) {
        Log.i(TAG, String.valueOf(msg));
    }

    public static void logInfo(String tag, String msg) {
        logInfoTag(tag, msg);
    }

    public static void logInfoTag(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void logError(String msg) {
        Log.e(TAG, String.valueOf(msg));
    }

    public static void logError(String tag, String msg) {
        logErrorTag(tag, msg);
    }

    public static void logErrorTag(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    /**
     * Log.e with a throwable appends its stack trace after the message.
     */
    public static void logErrorWithException(String tag, String msg, Throwable e) {
        Log.e(tag, String.valueOf(msg), e);
    }

    public static void debug(String msg) {
        logDebug(msg);
    }

    public static void debug(String tag, String msg) {
        logDebugTag(tag, msg);
    }

    public static void info(String tag, String msg) {
        logInfoTag(tag, msg);
    }

    public static void warn(String msg) {
        Log.w(TAG, String.valueOf(msg));
    }

    public static void warn(String tag, String msg) {
        Log.w(tag, String.valueOf(msg));
    }

    public static void error(String msg) {
        logError(msg);
    }

    public static void log(String msg) {
        logDebug(msg);
    }

    public static void log(String tag, String msg) {
        logDebugTag(tag, msg);
    }

    public static void print(String msg) {
        logDebug(msg);
    }
}
