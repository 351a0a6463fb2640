// Stand-in for the support library's PreferenceFragmentCompat: onCreatePreferences() fills the
// manager's screen, and MSG_BIND_PREFERENCES on the handler shows its rows in the fragment's list.
package android.support.v7.preference;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

public abstract class PreferenceFragmentCompat extends Fragment {
    protected static final int MSG_BIND_PREFERENCES = 1;

    protected PreferenceManager preferenceManager;
    /** The context the screen is inflated with. */
    protected Context styledContext;
    /** True once a screen has been set. */
    protected boolean havePrefs;
    /** True once the list view exists. */
    protected boolean initDone;
    protected final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_BIND_PREFERENCES) {
                bindPreferences();
            }
        }
    };
    private LinearLayout list;

    /** Creates the preferences. */
    public abstract void onCreatePreferences();

    /** Finds a preference by key. */
    public Preference findPreference(String key) {
        return preferenceManager == null || preferenceManager.preferenceScreen == null
                ? null : preferenceManager.preferenceScreen.findPreference(key);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The plain activity, not wrapped in a preference theme as in the support fragment.
        styledContext = getActivity();
        preferenceManager = new PreferenceManager();
        onCreatePreferences();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ScrollView scroll = new ScrollView(getActivity());
        list = new LinearLayout(getActivity());
        list.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(list);
        return scroll;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (havePrefs) {
            bindPreferences();
        }
        initDone = true;
    }

    private void bindPreferences() {
        list.removeAllViews();
        for (Preference preference : preferenceManager.preferenceScreen.children) {
            list.addView(preference.createView());
        }
    }
}
