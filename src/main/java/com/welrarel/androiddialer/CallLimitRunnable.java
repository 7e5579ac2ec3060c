/*
 * Shows a short "Call limit exceed" toast over the call dialog, then ends the call with code 101.
 */
package com.welrarel.androiddialer;

import android.widget.Toast;

final class CallLimitRunnable implements Runnable {
	final CallDialog2 dialog;

	CallLimitRunnable(final CallDialog2 dialog) {
		this.dialog = dialog;
	}

	@Override
	public final void run() {
		Toast.makeText(dialog, "Call limit exceed", Toast.LENGTH_SHORT).show();
		dialog.endCall(false, 101);
	}
}
