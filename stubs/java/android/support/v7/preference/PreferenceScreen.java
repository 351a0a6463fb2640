// Stand-in for the support library's PreferenceScreen: the root group.
package android.support.v7.preference;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class PreferenceScreen extends Preference {
    final List<Preference> children = new ArrayList<>();

    PreferenceScreen(Context context) {
        super(context);
    }

    /** Finds a preference by key. */
    public Preference findPreference(String key) {
        for (Preference preference : children) {
            if (key.equals(preference.key)) {
                return preference;
            }
        }
        return null;
    }

    /** Called when the screen is detached from its manager. */
    public void onDetached() {
    }
}
