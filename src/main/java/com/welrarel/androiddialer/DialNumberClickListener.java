/*
 * Dialog button handler that starts a native call to phoneNumber with an
 * android.intent.action.CALL tel: intent. It flags the activity so the end of the call is
 * recorded.
 */
package com.welrarel.androiddialer;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

final class DialNumberClickListener implements DialogInterface.OnClickListener {
	final WelrarelDialerActivity activity;
	final String phoneNumber;

	DialNumberClickListener(final WelrarelDialerActivity activity,
			final String phoneNumber) {
		this.activity = activity;
		this.phoneNumber = phoneNumber;
	}

	@Override
	public final void onClick(final DialogInterface dialog, final int which) {
		final Intent callIntent = new Intent("android.intent.action.CALL",
				Uri.parse("tel:" + phoneNumber));
		// CallLogPhoneStateListener logs this number when the native call ends.
		activity.dialedNumber = phoneNumber;
		activity.nativeCallPending = true;
		// callInProgress stops DialerStateUpdater from overwriting the account status with
		// "Registering" while this call runs.
		activity.callInProgress = true;
		activity.startActivity(callIntent);
		dialog.cancel();
	}
}
