/*
 * Stand-in for the umeng social share SDK's Log switch (com.umeng.socialize.utils).
 */
package com.umeng.socialize.utils;

public class Log {

    /** Whether the SDK writes its debug log; the stand-in writes none. */
    public static boolean LOG = true;

    private Log() {
    }
}
