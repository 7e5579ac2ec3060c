/*
 * Ends the call screen on a timer. After 1500 ms it posts the "Call End" status, and 200 ms later
 * it finishes the dialog and releases the call.
 */
package com.welrarel.androiddialer;

import android.os.Handler;

final class CallEndThread extends Thread {
	final CallDialog2 dialog;
	final Handler handler;

	CallEndThread(final CallDialog2 dialog, final Handler handler) {
		this.dialog = dialog;
		this.handler = handler;
	}

	@Override
	public final void run() {
		try {
			sleep(1500);
		} catch (final InterruptedException e) {
			// An interrupt during either wait returns early, so the dialog is then neither
			// finished nor released.
			return;
		}

		handler.post(new CallEndStatusRunnable(this));

		try {
			sleep(200);
		} catch (final InterruptedException e) {
			return;
		}

		dialog.finish();
		dialog.releaseCall();
	}
}
