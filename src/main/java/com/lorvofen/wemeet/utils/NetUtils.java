/*
 * Reports whether the device has a connected network and of which kind, using the system
 * ConnectivityManager reached through the application context. isNetworkAvailable and
 * isNetworkConnected give the same answer, and getNetworkType sorts that same connected check into
 * three categories.
 */
package com.lorvofen.wemeet.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network state as the screens and queue services ask for it.
 */
public class NetUtils {

    public enum NetworkType {
        NETWORK_NONE, NETWORK_WIFI, NETWORK_MOBILE
    }

    private static NetworkInfo activeNetwork(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Null when the service lookup returns null or no network is active; callers treat null as
        // not connected.
        return manager == null ? null : manager.getActiveNetworkInfo();
    }

    public static boolean isNetworkAvailable(Context context) {
        NetworkInfo info = activeNetwork(context);
        return info != null && info.isConnected();
    }

    public static boolean isNetworkConnected(Context context) {
        return isNetworkAvailable(context);
    }

    /**
     * Wi-Fi (and Ethernet) count as NETWORK_WIFI, any other connected network as NETWORK_MOBILE.
     */
    public static NetworkType getNetworkType(Context context) {
        NetworkInfo info = activeNetwork(context);
        // A network that exists but is still connecting counts as NETWORK_NONE.
        if (info == null || !info.isConnected()) {
            return NetworkType.NETWORK_NONE;
        }
        int type = info.getType();
        if (type == ConnectivityManager.TYPE_WIFI || type == ConnectivityManager.TYPE_ETHERNET) {
            return NetworkType.NETWORK_WIFI;
        }
        return NetworkType.NETWORK_MOBILE;
    }
}
