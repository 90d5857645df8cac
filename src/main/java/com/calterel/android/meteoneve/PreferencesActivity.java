/*
 * Shows the settings screen built from the preferences XML, and opens AboutActivity when the
 * infoPref entry is clicked.
 */
package com.calterel.android.meteoneve;

import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;

public class PreferencesActivity extends PreferenceActivity implements Preference.OnPreferenceClickListener{	

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
		setTitle(getResources().getText(R.string.app_name));
		Preference pref_info = findPreference("infoPref");
		pref_info.setOnPreferenceClickListener(this);
	}
	
	
	@Override
	public boolean onPreferenceClick(Preference preference) {
		if (preference.getKey().equals("infoPref")) {
			Intent about = new Intent(this,AboutActivity.class);
			startActivity(about);
		}
		// Returning false lets the framework still run its default click handling for the
		// preference.
		return false;
	}
	

}
