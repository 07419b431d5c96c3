/*
 * Asks the launcher, by broadcast, to add a home-screen shortcut that opens the app's launch
 * activity, labelled with the app name and showing the given icon resource; createShortcut makes
 * the same call.
 */
package com.lorvofen.wemeet.utils;

import android.content.Context;
import android.content.Intent;

/**
 * Puts a shortcut to the app on the home screen (the launcher's install-shortcut broadcast).
 */
public class ShortcutHelper {

    public static void installShortcut(Context context, int iconRes) {
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // Without a launch activity the shortcut would have nothing to open, so no broadcast is
        // sent.
        if (launch == null) {
            return;
        }
        Intent shortcut = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME,
                context.getApplicationInfo().loadLabel(context.getPackageManager()).toString());
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
                Intent.ShortcutIconResource.fromContext(context, iconRes));
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, launch);
        // Asks the launcher not to add a second shortcut when one with the same name exists.
        shortcut.putExtra("duplicate", false);
        context.sendBroadcast(shortcut);
    }

    public static void createShortcut(Context context, int iconRes) {
        installShortcut(context, iconRes);
    }
}
