package com.mivorio.dev492494.app702616;

import android.support.v7.preference.PreferenceFragmentCompat;

/**
 * Empty override of onCreatePreferences; nothing is added on top of the base fragment.
 */
public class MivorioPreferencesFragment extends PreferenceFragmentCompat {
    @Override
    public final void onCreatePreferences() {
    }
}
