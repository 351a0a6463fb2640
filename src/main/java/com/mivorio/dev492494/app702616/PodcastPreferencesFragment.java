package com.mivorio.dev492494.app702616;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceScreen;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {
	private ListPreference defaultPlayModePreference;

	@Override
	public final void a() {
		// Requires the state set up by super.onCreate.
		if (this.a_4 == null) {
			throw new RuntimeException("This should be called after super.onCreate.");
		} else {
			boolean attached = false;
			PreferenceScreen screen = this.a_4.a(this.d_3, R.xml.podcast_preferences, this.a_4.c);
			android.support.v7.preference.d manager = this.a_4;
			// Only a screen that differs from the current one is installed. attached stays false
			// when the same screen comes back.
			if (screen != manager.c) {
				if (manager.c != null) {
					manager.c.l();
				}

				manager.c = screen;
				attached = true;
			}

			if (attached && screen != null) {
				this.b = true;
				// The hasMessages check keeps at most one pending message with what 1.
				if (this.c_3 && !this.e.hasMessages(1)) {
					this.e.obtainMessage(1).sendToTarget();
				}
			}

			// Looked up by the same key that getDefaultPlayMode reads. onResume dereferences this
			// field, so the screen must hold that key as a ListPreference.
			defaultPlayModePreference = (ListPreference) this.a_4.c.b("DEFAULT_PLAY_MODE");
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		SharedPreferences preferences = android.support.v7.preference.d.a(getActivity());
		if (preferences != null) {
			// Unregistered here and registered in onResume, so the listener is only active while
			// the fragment is resumed.
			preferences.unregisterOnSharedPreferenceChangeListener(this);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		defaultPlayModePreference.a((CharSequence) defaultPlayModePreference.f().toString());
		SharedPreferences preferences = android.support.v7.preference.d.a(getActivity());
		if (preferences != null) {
			preferences.registerOnSharedPreferenceChangeListener(this);
		}
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		Preference connectionPref = a(key);
		// A null or non-list result is ignored, so changes to other keys do nothing here.
		if (connectionPref instanceof ListPreference) {
			ListPreference listPreference = (ListPreference) connectionPref;
			listPreference.a(listPreference.f());
		}
	}
}
