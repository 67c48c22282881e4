/*
 * Shows the preference screen from R.xml.preferences. Edits go to the default shared preferences,
 * which Settings.loadPreferences reads.
 */
package com.telvovio.powernap;

import android.os.Bundle;
import android.preference.PreferenceActivity;

//The preferences that Settings.loadPreferences reads
public class SettingsView extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}
}
