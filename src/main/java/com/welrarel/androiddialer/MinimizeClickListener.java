/*
 * Minimize button handler. With the remember box ticked it saves "1" as the exit behaviour. It
 * then sets app_minimize to true and finishes the activity, leaving the SIP service running.
 */
package com.welrarel.androiddialer;

import android.content.DialogInterface;

import com.welrarel.ifoneplatinum.R;

final class MinimizeClickListener implements DialogInterface.OnClickListener {
	final WelrarelDialerActivity activity;

	MinimizeClickListener(final WelrarelDialerActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(final DialogInterface dialog, final int which) {

		if (activity.rememberMeCheckBox.isChecked()) {

			AccountPreferenceAdvance.putStringPref(activity, activity.getString(R.string.exit_bhv_key), "1");
		}

		if (activity.preferences != null) {

			activity.preferences.edit().putBoolean("app_minimize", true).commit();
		}

		activity.finish();

		dialog.dismiss();
	}
}
