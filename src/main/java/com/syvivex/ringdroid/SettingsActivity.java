/*
 * Shows the preferences from R.xml.preferences and, while the screen exists, reapplies the scheme
 * whenever the default shared preferences change.
 */
package com.syvivex.ringdroid;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import com.pelnotra.ringdroid.schemes.Scheme;

/**
 * The settings screen: the background scheme.
 */
public class SettingsActivity extends PreferenceActivity implements
		SharedPreferences.OnSharedPreferenceChangeListener {

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
		// Registered here and unregistered in onDestroy, so a destroyed screen stops receiving
		// changes.
		PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onDestroy() {
		PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
		super.onDestroy();
	}

	/**
	 * The main screen's background follows the chosen scheme.
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		// Any key triggers the reload, because the key is not checked.
		Scheme.get_INSTANCE(this).updateScheme();
	}
}
