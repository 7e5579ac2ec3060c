/*
 * Every 2000 ms, runs a PingRunnable on the dialog's UI thread until this thread is interrupted.
 */
package com.welrarel.androiddialer;

final class CallPingThread extends Thread {
	final CallDialog2 dialog;

	CallPingThread(final CallDialog2 dialog) {
		this.dialog = dialog;
	}

	@Override
	public final void run() {
		for (;;) {
			dialog.runOnUiThread(new PingRunnable(dialog));
			try {
				sleep(2000);
			} catch (final InterruptedException e) {
				break;
			}
		}
	}
}
