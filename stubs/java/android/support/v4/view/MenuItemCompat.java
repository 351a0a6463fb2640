// Stand-in for the support library's MenuItemCompat: setProgressActionView() puts a spinner in the
// item's place, clearActionView() takes it away again.
package android.support.v4.view;

import android.app.ActivityThread;
import android.view.MenuItem;
import android.widget.ProgressBar;

public class MenuItemCompat {
    public static MenuItem setProgressActionView(MenuItem item) {
        return item.setActionView(new ProgressBar(ActivityThread.currentApplication()));
    }

    public static MenuItem clearActionView(MenuItem item) {
        return item.setActionView(null);
    }
}
