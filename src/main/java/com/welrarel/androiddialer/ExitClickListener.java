/*
 * Exit button handler. It can remember exit as the close behaviour, then shuts down the SIP
 * service and clears the minimize flag. Finally it cleans up, finishes the activity with the exit
 * animation and cancels notifications.
 */
package com.welrarel.androiddialer;

import android.content.DialogInterface;

import com.welrarel.ifoneplatinum.R;
import com.welrarel.utils.Methods;

final class ExitClickListener implements DialogInterface.OnClickListener {
	final WelrarelDialerActivity activity;

	ExitClickListener(final WelrarelDialerActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(final DialogInterface dialog, final int which) {

		// With the remember box ticked, exit_bhv_key is stored as "2". MinimizeClickListener
		// stores "1" under the same key.
		if (activity.rememberMeCheckBox.isChecked()) {

			AccountPreferenceAdvance.putStringPref(activity, activity.getString(R.string.exit_bhv_key), "2");
		}

		if (activity.sipService != null) {

			activity.sipService.shutdown();
		}

		if (activity.preferences != null) {

			activity.preferences.edit().putBoolean("app_minimize", false).commit();
		}

		activity.cleanUpBeforeExit();
		activity.finish();
		activity.overridePendingTransition(R.anim.anim_exit_in, R.anim.anim_exit_out);

		Methods.cancelNotifications(activity.sipService);

		dialog.dismiss();
	}
}
