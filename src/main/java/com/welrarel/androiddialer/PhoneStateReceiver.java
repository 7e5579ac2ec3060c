package com.welrarel.androiddialer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

/**
 * On each received broadcast, registers a CallLogPhoneStateListener with the telephony service.
 */
final class PhoneStateReceiver extends BroadcastReceiver {
	final WelrarelDialerActivity activity;

	PhoneStateReceiver(final WelrarelDialerActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onReceive(final Context context, final Intent intent) {
		final TelephonyManager telephony = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);

		// LISTEN_CALL_STATE limits callbacks to onCallStateChanged.
		telephony.listen(
				new CallLogPhoneStateListener(activity, context),
				PhoneStateListener.LISTEN_CALL_STATE);
	}
}
