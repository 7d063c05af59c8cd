/*
 * Reports whether the device has a connected active network, using the application context that
 * init stores. Before init runs, isOnline reports offline.
 */
package com.melvetia.lagu_rohani_terbaru;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Connectivity of the application context that the Application hands over at start.
 */
final class NetworkUtils {
    private static Context appContext;

    private NetworkUtils() {}

    static void init(Context context) {
        appContext = context.getApplicationContext();
    }

    static boolean isOnline() {
        if (appContext == null) {
            return false;
        }
        ConnectivityManager manager = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager is treated like having no active network.
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }
}
