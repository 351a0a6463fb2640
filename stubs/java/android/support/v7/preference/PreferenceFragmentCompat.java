// Stand-in for the support library's PreferenceFragmentCompat (obfuscated member names): a() fills
// the manager's screen, and message 1 on the handler shows its rows in the fragment's list.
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
    /** The preference manager. */
    protected d a_4;
    /** The context the screen is inflated with. */
    protected Context d_3;
    /** True once a screen has been set. */
    protected boolean b;
    /** True once the list view exists. */
    protected boolean c_3;
    protected final Handler e = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                bindPreferences();
            }
        }
    };
    private LinearLayout list;

    /** Creates the preferences. */
    public abstract void a();

    /** Finds a preference by key. */
    public Preference a(String key) {
        return a_4 == null || a_4.c == null ? null : a_4.c.b(key);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        d_3 = getActivity();
        a_4 = new d();
        a();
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
        if (b) {
            bindPreferences();
        }
        c_3 = true;
    }

    private void bindPreferences() {
        list.removeAllViews();
        for (Preference preference : a_4.c.children) {
            list.addView(preference.createView());
        }
    }
}
