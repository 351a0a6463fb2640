package com.mivorio.dev492494.app702616;

/**
 * Network checks for code without a Context.
 */
public class NetworkUtils {
    public static boolean isAvailable() {
        return ConnectivityHelper.Holder.INSTANCE.isConnected();
    }
}
