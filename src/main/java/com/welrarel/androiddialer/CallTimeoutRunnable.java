/*
 * Ends the call dialog's current call by calling endCall with code 102.
 */
package com.welrarel.androiddialer;

final class CallTimeoutRunnable implements Runnable {
	final CallDialog2 dialog;

	CallTimeoutRunnable(final CallDialog2 dialog) {
		this.dialog = dialog;
	}

	@Override
	public final void run() {
		dialog.endCall(false, 102);
	}
}
