package com.welrarel.androiddialer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

/**
 * On the first received broadcast, registers a CallLogPhoneStateListener with the telephony
 * service; later broadcasts register the same one again.
 */
final class PhoneStateReceiver extends BroadcastReceiver {
	final WelrarelDialerActivity activity;
	private CallLogPhoneStateListener listener;

	PhoneStateReceiver(final WelrarelDialerActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onReceive(final Context context, final Intent intent) {
		final TelephonyManager telephony = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);

		if (listener == null) {
			listener = new CallLogPhoneStateListener(activity, context);
		}
		// LISTEN_CALL_STATE limits callbacks to onCallStateChanged.
		telephony.listen(
				listener,
				PhoneStateListener.LISTEN_CALL_STATE);
	}

	/**
	 * Stops the listener, if a broadcast registered one.
	 */
	final void stopListening(final Context context) {
		if (listener != null) {
			((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE))
					.listen(listener, PhoneStateListener.LISTEN_NONE);
		}
	}
}
