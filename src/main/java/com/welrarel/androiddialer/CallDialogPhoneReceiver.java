package com.welrarel.androiddialer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

/**
 * For each received broadcast, starts a listener that ends a connected app call when a native call
 * goes off-hook.
 */
final class CallDialogPhoneReceiver extends BroadcastReceiver {
	final CallDialog2 dialog;

	CallDialogPhoneReceiver(final CallDialog2 dialog) {
		this.dialog = dialog;
	}

	@Override
	public final void onReceive(final Context context, final Intent intent) {

		((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE))
				.listen(new CallDialogPhoneStateListener(dialog, context),
						PhoneStateListener.LISTEN_CALL_STATE);
	}
}
