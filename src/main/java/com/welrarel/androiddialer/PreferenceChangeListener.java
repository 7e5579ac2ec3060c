/*
 * Re-checks the account form whenever any shared preference changes. The save button is enabled
 * only while isInputValid reports the input as valid.
 */
package com.welrarel.androiddialer;

import android.content.SharedPreferences;

final class PreferenceChangeListener implements SharedPreferences.OnSharedPreferenceChangeListener {
	final AccountPreference preference;

	PreferenceChangeListener(final AccountPreference preference) {
		this.preference = preference;
	}

	@Override
	public final void onSharedPreferenceChanged(final SharedPreferences prefs, final String key) {
		preference.saveButton.setEnabled(preference.isInputValid());
	}
}
