/*
 * Pings the call dialog's incoming pad view when run, and skips the ping if that view is not set
 * yet.
 */
package com.welrarel.androiddialer;

final class PingRunnable implements Runnable {
	final CallDialog2 dialog;

	public PingRunnable(final CallDialog2 dialog) {
		this.dialog = dialog;
		new Thread().start();
	}

	@Override
	public final void run() {
		if (dialog.incomingPadView != null) {
			dialog.incomingPadView.ping();
		}
	}
}
