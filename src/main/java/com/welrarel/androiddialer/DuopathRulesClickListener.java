/*
 * Opens DuopathRulesActivity from the owning AccountPreference screen when the preference is
 * clicked.
 */
package com.welrarel.androiddialer;

import android.content.Intent;
import android.preference.Preference;

final class DuopathRulesClickListener implements Preference.OnPreferenceClickListener {
	final AccountPreference preference;

	DuopathRulesClickListener(final AccountPreference preference) {
		this.preference = preference;
	}

	@Override
	public final boolean onPreferenceClick(final Preference p) {

		preference.startActivity(new Intent(preference,
				DuopathRulesActivity.class));

		// False tells the framework this listener did not consume the click.
		return false;
	}
}
