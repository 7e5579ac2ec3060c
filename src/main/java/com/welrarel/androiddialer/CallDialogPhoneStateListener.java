/*
 * Watches native telephony call state for the call dialog. When the phone goes off-hook while the
 * dialog's app call is connected, it ends that call with code 103.
 */
package com.welrarel.androiddialer;

import android.content.Context;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

public final class CallDialogPhoneStateListener extends PhoneStateListener {
	final CallDialog2 dialog;
	Context context;

	public CallDialogPhoneStateListener(final CallDialog2 dialog,
			final Context cx) {
		this.dialog = dialog;
		this.context = cx;
	}

	@Override
	public final void onCallStateChanged(final int state,
			final String incomingNumber) {
		super.onCallStateChanged(state, incomingNumber);
		// IDLE and any other state leave the app call alone.
		switch (state) {
		case TelephonyManager.CALL_STATE_IDLE:
			break;

		case TelephonyManager.CALL_STATE_OFFHOOK:

			if (dialog.callConnected) {
				dialog.endCall(false, 103);
			}
			break;
		}

	}

}
