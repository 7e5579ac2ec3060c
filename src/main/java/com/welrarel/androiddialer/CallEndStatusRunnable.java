/*
 * Sets the call dialog's status text to "Call End". CallEndThread posts it through its handler.
 */
package com.welrarel.androiddialer;

final class CallEndStatusRunnable implements Runnable {
	final CallEndThread task;

	CallEndStatusRunnable(final CallEndThread task) {
		this.task = task;
	}

	@Override
	public final void run() {
		task.dialog.statusText.setText("Call End");
	}
}
