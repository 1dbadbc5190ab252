/*
 * Answers whether the device has a connected active network, using an application context stored
 * through setContext, so setContext must run before isAvailable.
 */
package com.draderen.mariahcareyofflinealbums;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether a network connection is up, through the context AudioCacheService hands it.
 */
final class NetworkChecker {
    private static Context context;

    private NetworkChecker() {
    }

    static void setContext(Context context) {
        // Storing the application context rather than the caller's keeps a short-lived component
        // such as an activity out of this static field.
        NetworkChecker.context = context.getApplicationContext();
    }

    static boolean isAvailable() {
        ConnectivityManager manager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // With no active network the info is null, which counts as unavailable.
        return (info != null) && info.isConnected();
    }
}
