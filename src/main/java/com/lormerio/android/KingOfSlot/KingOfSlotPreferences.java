package com.lormerio.android.KingOfSlot;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceActivity;

/** Settings: alias, e-mail, password, sound, vibration and upload data. */
public class KingOfSlotPreferences extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		addPreferencesFromResource(R.xml.preferences);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Listens only while this screen is visible, and stops listening before super.onPause.
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onPause() {
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
		super.onPause();
	}

	/** New or changed user data is sent to the server when the main screen resumes. */
	public void onSharedPreferenceChanged(SharedPreferences sp, String key) {
		// Only the alias, e-mail and password raise the flag. Sound, vibration and upload changes
		// do not. commit writes the flag at once.
		if ("user_alias".equals(key) || "user_email".equals(key) || "user_password".equals(key)) {
			sp.edit().putBoolean("userDataChanged", true).commit();
		}
	}
}
