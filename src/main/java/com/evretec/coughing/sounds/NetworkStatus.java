/*
 * Keeps the application context given to init and asks the connectivity service through it, so
 * callers need no Context of their own.
 */
package com.evretec.coughing.sounds;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Whether the device is online, for work that needs no screen of its own to ask.
 */
public final class NetworkStatus {

    private static Context appContext;

    private NetworkStatus() {
    }

    static void init(Context context) {
        appContext = context.getApplicationContext();
    }

    public static boolean isConnected() {
        // Before init has run there is no context, and the device counts as offline.
        if (appContext == null) {
            return false;
        }
        ConnectivityManager manager = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }
}
