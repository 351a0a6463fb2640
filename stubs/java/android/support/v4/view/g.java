// Stand-in for the support library's obfuscated MenuItemCompat: b() puts a spinner in the item's
// place, a() takes it away again.
package android.support.v4.view;

import android.app.ActivityThread;
import android.view.MenuItem;
import android.widget.ProgressBar;

public class g {
    public static MenuItem b(MenuItem item) {
        return item.setActionView(new ProgressBar(ActivityThread.currentApplication()));
    }

    public static MenuItem a(MenuItem item) {
        return item.setActionView(null);
    }
}
