/*
 * Opens a store page for the link held in a string resource and picks the target by build type: an
 * Amazon app-store URI, a resolved store link, or a Google Play market URI with a web URL as the
 * second argument.
 */
package com.mivorio.dev492494.app702616;

import android.content.Context;
import android.content.res.Resources;
import android.widget.Toast;

public class Market154417 {
    public void runIntent (Context context) {
        Resources res = context.getApplicationContext().getResources();
        String link = res.getString(R.string.Market154417_sublink);

        if (MarketLinkHelper.isAmazonBuild()) {
            // Amazon
            String marketHandler = "amzn://apps/";
            String browserHandler = "http://www.amazon.com/gp/mas/dl/";
            String appId = MarketLinkHelper.extractAppId(link);
            // An empty app id means no Amazon page can be built, so the user gets a toast instead.
            if (appId.length() > 0) {
                MarketLinkHelper.openMarketLink(context, marketHandler + appId, browserHandler + appId);
            } else {
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        } else if (MarketLinkHelper.usesStoreLink()) {
            link = MarketLinkHelper.resolveStoreLink(context, link);
            // A null or empty resolved link opens nothing and shows no message.
            if (link != null && !link.equals("")) {
                MarketLinkHelper.openMarketLink(context, link, link);
            }
        } else {
            String marketHandler = "market://" + link;
            String browserHandler;
            if (link.startsWith("details?") || link.startsWith("developer?")) {
                browserHandler = "http://play.google.com/store/apps/" + link;
            } else {
                if (link.startsWith("dev?")) {
                    browserHandler = "https://play.google.com/store/apps/" + link;
                } else {
                    browserHandler = "http://play.google.com/store/" + link;
                }
            }
            MarketLinkHelper.openMarketLink(context, marketHandler, browserHandler);
        }
    }
}
