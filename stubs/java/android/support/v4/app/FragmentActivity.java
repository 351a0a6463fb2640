// Stand-in for the support library's FragmentActivity, on the platform fragment manager.
package android.support.v4.app;

import android.app.Activity;

public class FragmentActivity extends Activity {
    /**
     * Each call returns a new wrapper, unlike the support library, which keeps one manager.
     */
    public FragmentManager getSupportFragmentManager() {
        return new FragmentManager(getFragmentManager());
    }

    public Object onRetainCustomNonConfigurationInstance() {
        return null;
    }
}
