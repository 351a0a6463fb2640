/*
 * Fragment that puts the podcast_preferences XML screen onto the preference manager and keeps the
 * DEFAULT_PLAY_MODE list. While resumed, it keeps list summaries showing the label of the chosen
 * entry. The screen is built in onCreatePreferences, which needs super.onCreate to have set up the
 * preference manager first. onResume sets the summary once and registers the change listener, and
 * onPause unregisters it.
 */
package com.mivorio.dev492494.app702616;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {
	private ListPreference defaultPlayModePreference;

	/**
	 * Inflates the XML into the current screen and swaps the manager's screen when a different
	 * object comes back. It then asks for binding if initialisation is done.
	 */
	@Override
	public final void onCreatePreferences() {
		if (this.preferenceManager == null) {
			throw new RuntimeException("This should be called after super.onCreate.");
		} else {
			boolean attached = false;
			// The existing screen is passed as the root, so the result may be that same object.
			PreferenceScreen screen = this.preferenceManager.inflateFromResource(this.styledContext, R.xml.podcast_preferences, this.preferenceManager.preferenceScreen);
			PreferenceManager manager = this.preferenceManager;
			// Only a different screen is installed; the old one is detached first, and attached
			// records that a swap happened.
			if (screen != manager.preferenceScreen) {
				if (manager.preferenceScreen != null) {
					manager.preferenceScreen.onDetached();
				}

				manager.preferenceScreen = screen;
				attached = true;
			}

			if (attached && screen != null) {
				// Marks that preferences exist even when binding has to wait until initDone is
				// set.
				this.havePrefs = true;
				// The hasMessages check keeps at most one pending bind message.
				if (this.initDone && !this.handler.hasMessages(MSG_BIND_PREFERENCES)) {
					this.handler.obtainMessage(MSG_BIND_PREFERENCES).sendToTarget();
				}
			}

			// Kept for onResume, which writes its summary.
			defaultPlayModePreference = (ListPreference) this.preferenceManager.preferenceScreen.findPreference("DEFAULT_PLAY_MODE");
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Pairs with the registration in onResume, so the listener is not called while the
		// fragment is paused.
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		if (preferences != null) {
			preferences.unregisterOnSharedPreferenceChangeListener(this);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Changes made while paused were not heard, so the summary is refreshed here before
		// listening starts again.
		defaultPlayModePreference.setSummary(defaultPlayModePreference.getEntry().toString());
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		if (preferences != null) {
			preferences.registerOnSharedPreferenceChangeListener(this);
		}
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// A key for a preference not on this screen gives null, which fails the instanceof check
		// and is ignored.
		Preference connectionPref = findPreference(key);
		if (connectionPref instanceof ListPreference) {
			ListPreference listPreference = (ListPreference) connectionPref;
			// Shows the entry label, not the stored value.
			listPreference.setSummary(listPreference.getEntry());
		}
	}
}
