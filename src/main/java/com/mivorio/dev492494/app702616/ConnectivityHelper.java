/*
 * Reports whether an active network is connected, through one shared instance that holds the
 * connectivity service of the application context.
 */
package com.mivorio.dev492494.app702616;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Answers whether the device has a network connection.
 */
public class ConnectivityHelper {
    static class Holder {
        /**
         * Created on first access to Holder, so the application context must already be set by
         * then.
         */
        static final ConnectivityHelper INSTANCE = new ConnectivityHelper(MivorioApplication.appContext);
    }

    private final ConnectivityManager manager;

    private ConnectivityHelper(Context context) {
        manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    boolean isConnected() {
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
