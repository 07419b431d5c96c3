/*
 * Stand-in for the umeng social share SDK's Config (com.umeng.socialize), which is not served.
 */
package com.umeng.socialize;

public class Config {

    /** Whether the SDK shows its own toasts about a share's outcome; the stand-in shows none. */
    public static boolean IsToastTip = true;

    private Config() {
    }
}
