package com.mivorio.dev492494.app702616;

import android.content.Context;

/**
 * The app's identity as resources hold it.
 */
public class AppResources {
    /** The id of the app's title string. */
    public static int getAppId(Context context) {
        // 0 when the manifest gives the label as plain text rather than as a string resource.
        return context.getApplicationInfo().labelRes;
    }

    /** The app's title, from its id; -1 falls back to the label the package manager shows. */
    public static String getAppTitle(Context context, int appId) {
        // Any id of 0 or below takes the fallback.
        return appId > 0 ? context.getString(appId)
                : String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
    }
}
