/*
 * Activity that hosts PodcastPreferencesFragment below a toolbar with an up button, and offers a
 * static lookup of the stored default playback mode.
 */
package com.mivorio.dev492494.app702616;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class PodcastPreferences extends AppCompatActivity {
	protected Toolbar toolbar;

	/**
	 * Reads DEFAULT_PLAY_MODE from the default shared preferences. A missing key gives STREAM, and
	 * a stored string that names no PlaybackMode constant makes valueOf throw
	 * IllegalArgumentException.
	 */
	public static PlaybackMode getDefaultPlayMode(Context context) {
		PlaybackMode result = PlaybackMode.STREAM;
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		if (preferences != null) {
			String value = preferences.getString("DEFAULT_PLAY_MODE", PlaybackMode.STREAM.name());
			result = PlaybackMode.valueOf(value);
		}

		return result;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.podcast_preferences_layout);

		// replace puts in a fresh fragment on every onCreate, including recreation after a
		// configuration change.
		getSupportFragmentManager().beginTransaction().replace(R.id.podcast_pref_content, new PodcastPreferencesFragment()).commit();

		toolbar = findViewById(R.id.toolbar);
		// The toolbar becomes the action bar only if the layout contains it; otherwise the
		// window's own action bar, if there is one, is set up below.
		if (toolbar != null) {
			setSupportActionBar(toolbar);
		}

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.show();
			actionBar.setDisplayUseLogoEnabled(false);
			actionBar.showTitle();
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setHomeButtonEnabled(true);
			actionBar.setTitle(R.string.options_menu_preferences);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The up button closes the activity, and the event still goes on to the superclass.
		if (item.getItemId() == android.R.id.home) {
			finish();
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Runs after the superclass stop, on every stop of this activity.
		AdHelper.onActivityStop(this);
	}
}
