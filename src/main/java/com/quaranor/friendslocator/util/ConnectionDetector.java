/*
 * Reports whether the device has a connected active network. It reads the state fresh on each
 * call.
 */
package com.quaranor.friendslocator.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a network connection.
 */
public class ConnectionDetector {
    private Context context;

    public ConnectionDetector(Context context) {
        this.context = context;
    }

    public boolean isConnectingToInternet() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // No active network returns null and counts as offline; a network that is still connecting
        // also counts as offline.
        return info != null && info.isConnected();
    }
}
