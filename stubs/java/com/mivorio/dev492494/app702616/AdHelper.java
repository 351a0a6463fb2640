// Stand-in for the ad service: it loads and shows no ad, and hides the layout kept for one.
package com.mivorio.dev492494.app702616;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

public class AdHelper {
    public static void init(Context context) {
    }

    public static void show(Activity activity, LinearLayout adLayout) {
        if (adLayout != null) {
            adLayout.setVisibility(View.GONE);
        }
    }

    public static void refresh() {
    }

    public static void refreshAds() {
    }

    public static void onActivityStop(Activity activity) {
    }
}
