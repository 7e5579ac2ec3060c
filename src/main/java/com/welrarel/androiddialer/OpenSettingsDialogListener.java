/*
 * Dialog button handler that launches the system Settings screen with the
 * android.settings.SETTINGS action.
 */
package com.welrarel.androiddialer;

import android.content.DialogInterface;
import android.content.Intent;

final class OpenSettingsDialogListener implements DialogInterface.OnClickListener {
	final WelrarelDialerActivity activity;

	OpenSettingsDialogListener(final WelrarelDialerActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(final DialogInterface dialog, final int which) {
		final Intent myIntent = new Intent("android.settings.SETTINGS");
		activity.startActivity(myIntent);
		// Cancelling rather than dismissing also fires any cancel listener attached to the dialog.
		dialog.cancel();
	}
}
