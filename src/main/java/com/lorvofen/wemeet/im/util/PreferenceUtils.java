package com.lorvofen.wemeet.im.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's small settings and "seen" flags (burn timer, guide tips, share choices), all in the
 * one preferences file "WeMeetPreferences", so a flag written under one of the names below is read
 * under any other.
 */
public class PreferenceUtils {

    private static final String NAME = "WeMeetPreferences";

    private static SharedPreferences prefs(Context context) {
        // Every method opens this one file in MODE_PRIVATE, so all the getters and setters below
        // share the same keys.
        return context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    /**
     * Reads the value under key with the type of the default (String, Boolean, Integer, Long or
     * Float); the default when nothing is stored.
     */
    public static Object loadBurnTimeValue(Context context, String key, Object defaultValue) {
        SharedPreferences sp = prefs(context);
        if (defaultValue instanceof Boolean) {
            return sp.getBoolean(key, (Boolean) defaultValue);
        } else if (defaultValue instanceof Integer) {
            return sp.getInt(key, (Integer) defaultValue);
        } else if (defaultValue instanceof Long) {
            return sp.getLong(key, (Long) defaultValue);
        } else if (defaultValue instanceof Float) {
            return sp.getFloat(key, (Float) defaultValue);
        }
        // Any other default type, or null, reads a String: a Double default of 5.0 is looked up as
        // "5.0". If the key is stored with a different type than the default's, SharedPreferences
        // throws ClassCastException.
        return sp.getString(key, defaultValue == null ? null : String.valueOf(defaultValue));
    }

    /** Stores the value under key with its own type (anything else as its text). */
    public static void saveBurnTimeValue(Context context, String key, Object value) {
        SharedPreferences.Editor editor = prefs(context).edit();
        if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else if (value instanceof Float) {
            editor.putFloat(key, (Float) value);
        } else {
            // Double and other objects are stored as text, so they read back only with a String
            // default. A null value removes the key.
            editor.putString(key, value == null ? null : String.valueOf(value));
        }
        // commit writes synchronously: the value is on disk when this returns, and the calling
        // thread waits for it.
        editor.commit();
    }

    public static boolean getBoolean(Context context, String key, boolean defaultValue) {
        return prefs(context).getBoolean(key, defaultValue);
    }

    public static void putBoolean(Context context, String key, boolean value) {
        prefs(context).edit().putBoolean(key, value).commit();
    }

    /**
     * The getFlag, getBooleanFlag and getJuweimiFlag pairs are the same as getBoolean and
     * putBoolean; a key set through one is read through any other.
     */
    public static boolean getFlag(Context context, String key, boolean defaultValue) {
        return getBoolean(context, key, defaultValue);
    }

    public static void setFlag(Context context, String key, boolean value) {
        putBoolean(context, key, value);
    }

    public static boolean getBooleanFlag(Context context, String key, boolean defaultValue) {
        return getBoolean(context, key, defaultValue);
    }

    public static void setBooleanFlag(Context context, String key, boolean value) {
        putBoolean(context, key, value);
    }

    public static boolean getJuweimiFlag(Context context, String key, boolean defaultValue) {
        return getBoolean(context, key, defaultValue);
    }

    public static void setJuweimiFlag(Context context, String key, boolean value) {
        putBoolean(context, key, value);
    }
}
