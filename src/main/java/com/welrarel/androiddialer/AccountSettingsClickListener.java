/*
 * Opens the advanced account settings screen when the preference is clicked. It starts that screen
 * from the AccountPreference activity that owns this listener.
 */
package com.welrarel.androiddialer;

import android.content.Intent;
import android.preference.Preference;

final class AccountSettingsClickListener implements Preference.OnPreferenceClickListener {
	final AccountPreference preference;

	AccountSettingsClickListener(final AccountPreference preference) {
		this.preference = preference;
	}

	@Override
	public final boolean onPreferenceClick(final Preference p) {

		preference.startActivity(new Intent(preference,
				AccountPreferenceAdvance.class));

		// False reports the click as not consumed by this listener.
		return false;
	}
}
