/*
 * Zero-pads ints to two digits under a fixed English locale, so the digits do not follow the
 * device language; 123 stays "123" and -5 gives "-5".
 */
package com.lorvofen.wemeet.utils;

import java.util.Locale;

/**
 * Two-digit numbers for clock texts: 7 gives "07", 12 gives "12".
 */
public class NumberFormatter {

    public static String twoDigits(int number) {
        return String.format(Locale.ENGLISH, "%02d", number);
    }

    public static String format(int number) {
        return twoDigits(number);
    }

    public static String pad(int number) {
        return twoDigits(number);
    }
}
