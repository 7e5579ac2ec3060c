/*
 * Vibrates the device for 450 ms every 2000 ms until interrupted. The first vibration comes only
 * after the first wait.
 */
package com.welrarel.androiddialer;

final class VibrateThread extends Thread {
	final CallDialog2 dialog;

	VibrateThread(final CallDialog2 dialog) {
		this.dialog = dialog;
	}

	@Override
	public final void run() {
		for (;;) {
			try {
				sleep(2000);
			} catch (final InterruptedException e) {
				break;
			}

			dialog.vibrator.vibrate(450);
		}
	}
}
