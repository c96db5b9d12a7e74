/*
 * Answers online and Wi-Fi questions from the active network's info, fetched anew on each call
 * through the application context. No active network counts as offline.
 */
package com.miritix.dipdoundoun;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Answers whether the device is online, and whether over Wi-Fi, from the connectivity service.
 */
public class NetworkState {
    private static NetworkInfo activeNetwork() {
        ConnectivityManager cm = (ConnectivityManager) DipdoundounApp.context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm.getActiveNetworkInfo();
    }

    public static boolean isAvailable() {
        NetworkInfo info = activeNetwork();
        return info != null && info.isConnected();
    }

    public static boolean isWifiConnected() {
        NetworkInfo info = activeNetwork();
        // A connection over another transport, such as mobile data, makes isAvailable true but
        // this false.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }
}
