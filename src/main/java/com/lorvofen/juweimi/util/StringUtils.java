/*
 * Converts text for the stream: URL-encoding and decoding in UTF-8, Base64 for bytes, XML escaping
 * of five characters, and random strings of digits and lower-case letters. Null text passes
 * through encode, decode and escapeForXML as null.
 */
package com.lorvofen.juweimi.util;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Random;

/**
 * String helpers of the stream: free-text attributes travel URL-encoded (UTF-8), binary values as
 * Base64, element text XML-escaped.
 */
public class StringUtils {

    private static final Random random = new Random();
    private static final char[] letters = "0123456789abcdefghijklmnopqrstuvwxyz".toCharArray();

    public static String encode(String value) {
        if (value == null) {
            return null;
        }
        try {
            // Spaces become + and reserved characters percent escapes, e.g. a b becomes a+b and
            // a&b becomes a%26b.
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }

    public static String decode(String value) {
        if (value == null) {
            return null;
        }
        try {
            // Malformed escapes, such as a trailing %, throw IllegalArgumentException, which lands
            // in the catch below.
            return URLDecoder.decode(value, "UTF-8");
        } catch (Exception e) {
            // not encoded: keep the raw text
            return value;
        }
    }

    public static String encodeBytes(byte[] data) {
        // NO_WRAP keeps the result on one line; decodeBytes uses DEFAULT, which accepts line
        // breaks.
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    public static byte[] decodeBytes(String data) {
        return Base64.decode(data, Base64.DEFAULT);
    }

    public static String escapeForXML(String text) {
        if (text == null) {
            return null;
        }
        StringBuilder out = new StringBuilder(text.length() + 16);
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                case '&': out.append("&amp;"); break;
                case '"': out.append("&quot;"); break;
                case '\'': out.append("&apos;"); break;
                default: out.append(c);
            }
        }
        return out.toString();
    }

    public static String randomString(int length) {
        char[] buf = new char[length];
        for (int i = 0; i < length; i++) {
            // Each character is one of the 36 in letters, e.g. length 4 might give k3z0; length 0
            // gives an empty string.
            buf[i] = letters[random.nextInt(letters.length)];
        }
        return new String(buf);
    }
}
