/*
 * Dialog button handler that opens the system Settings screen through the
 * android.settings.SETTINGS action.
 */
package com.welrarel.androiddialer;

import android.content.DialogInterface;
import android.content.Intent;

final class OpenSettingsClickListener implements DialogInterface.OnClickListener {
	final WelrarelDialerActivity activity;

	OpenSettingsClickListener(final WelrarelDialerActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(final DialogInterface dialog, final int which) {
		final Intent startupSettings = new Intent("android.settings.SETTINGS");
		activity.startActivity(startupSettings);
		// cancel, unlike dismiss, also notifies any OnCancelListener set on the dialog.
		dialog.cancel();
	}
}
