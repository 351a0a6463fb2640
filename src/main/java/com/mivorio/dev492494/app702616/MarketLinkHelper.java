package com.mivorio.dev492494.app702616;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.widget.Toast;

/**
 * Opens the app store's page for a store sub-link such as "details?id=..." or "dev?id=...".
 */
public class MarketLinkHelper {
    /** Amazon devices take their apps from the Amazon store. */
    public static boolean isAmazonBuild() {
        return "Amazon".equalsIgnoreCase(Build.MANUFACTURER);
    }

    /** The package name of a "details?id=" link, or "". */
    public static String extractAppId(String link) {
        Uri uri = Uri.parse("market://" + link);
        // "details?id=com.x" gives "com.x"; other links, or a link with no id parameter, give "".
        String id = link.startsWith("details?") ? uri.getQueryParameter("id") : null;
        return id != null ? id : "";
    }

    /** With no app that answers market: links, the store's web link is used instead. */
    public static boolean usesStoreLink() {
        Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + MivorioApplication.appContext.getPackageName()));
        // Checks whether any app answers a market: link to this app's own page.
        return market.resolveActivity(MivorioApplication.appContext.getPackageManager()) == null;
    }

    /** The web store link for a sub-link. */
    public static String resolveStoreLink(Context context, String link) {
        if (link == null || link.length() == 0) {
            return null;
        }
        boolean appLink = link.startsWith("details?") || link.startsWith("developer?") || link.startsWith("dev?");
        // "details?id=com.x" gets "apps/" after the store prefix; other sub-links follow the
        // prefix directly.
        return "https://play.google.com/store/" + (appLink ? "apps/" : "") + link;
    }

    /** Opens the store link, else the browser link, else says it can't. */
    public static void openMarketLink(Context context, String marketLink, String browserLink) {
        for (String link : new String[] { marketLink, browserLink }) {
            // NEW_TASK lets a context that is not an activity start the screen.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (intent.resolveActivity(context.getPackageManager()) != null) {
                context.startActivity(intent);
                return;
            }
        }
        // Reached only when neither link has an app to open it.
        Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
    }
}
