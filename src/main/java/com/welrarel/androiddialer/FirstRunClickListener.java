/*
 * Finishes first-run setup when its button is pressed. It clears first_run and writes default
 * preferences plus an operator code. It then shows the Facebook button, and either prompts for
 * account setup or re-registers with the SIP service.
 */
package com.welrarel.androiddialer;

import android.content.DialogInterface;
import android.content.SharedPreferences;

final class FirstRunClickListener implements DialogInterface.OnClickListener {
	final WelrarelDialerActivity activity;

	FirstRunClickListener(final WelrarelDialerActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(final DialogInterface paramDialogInterface,
			final int paramInt) {
		final SharedPreferences.Editor edit = activity.preferences.edit();

		edit.putBoolean("first_run", false);
		// first_run is committed before the setup steps, so the first run counts as done even if a
		// later step throws.
		edit.commit();

		try {
			AccountPreference.setDefaults(activity);

			AccountPreference.saveOperatorCode(activity, "33133");

			activity.showFacebookButton();

			activity.account = AccountPreference
					.buildSipAccount(activity);

			if (!activity.account.isComplete()) {

				activity.promptAccountSetup();

			} else {

				if (activity.sipService != null) {

					activity.sipService.reregister(false);
				}
			}

		} catch (final Exception exception) {

		}

	}
}
