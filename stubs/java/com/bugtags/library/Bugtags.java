/*
 * Stand-in for the Bugtags SDK's Bugtags (com.bugtags.library), which is not served. Bugtags sends
 * bug reports and screen recordings to its cloud, which cannot be had here, so this plain stand-in
 * takes the activity calls and does nothing with them.
 */
package com.bugtags.library;

import android.app.Activity;
import android.view.MotionEvent;

public class Bugtags {

    private Bugtags() {
    }

    public static void onResume(Activity activity) {
    }

    public static void onPause(Activity activity) {
    }

    public static void onDispatchTouchEvent(Activity activity, MotionEvent event) {
    }
}
