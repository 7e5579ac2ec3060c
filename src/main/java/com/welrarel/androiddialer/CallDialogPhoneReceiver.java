package com.welrarel.androiddialer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

/**
 * On the first received broadcast, starts the listener that ends a connected app call when a
 * native call goes off-hook; later broadcasts listen with the same one.
 */
final class CallDialogPhoneReceiver extends BroadcastReceiver {
	final CallDialog2 dialog;
	private CallDialogPhoneStateListener listener;

	CallDialogPhoneReceiver(final CallDialog2 dialog) {
		this.dialog = dialog;
	}

	@Override
	public final void onReceive(final Context context, final Intent intent) {
		if (listener == null) {
			listener = new CallDialogPhoneStateListener(dialog, context);
		}
		((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE))
				.listen(listener,
						PhoneStateListener.LISTEN_CALL_STATE);
	}

	/**
	 * Stops the listener, if a broadcast started one.
	 */
	final void stopListening(final Context context) {
		if (listener != null) {
			((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE))
					.listen(listener, PhoneStateListener.LISTEN_NONE);
		}
	}
}
