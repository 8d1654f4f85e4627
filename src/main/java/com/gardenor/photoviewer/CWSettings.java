/*
 * Shows the preferences declared in R.xml.settings. PreferenceActivity handles loading and saving
 * them, so no further code is needed here.
 */
package com.gardenor.photoviewer;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Slideshow settings. Both values are stored as strings in the default SharedPreferences, where
 * PhotoViewerPrefs reads them with getString and parses them.
 */
public class CWSettings extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.settings);
	}
}
