/*
 * Sleeps about two seconds on its own thread, then starts the dialer activity and finishes the
 * splash with the exit transition, unless back was pressed on the splash screen in the meantime;
 * an interrupted sleep just proceeds early.
 */
package com.welrarel.ifoneplatinum;

import android.content.Intent;

import com.welrarel.androiddialer.WelrarelDialerActivity;

/**
 * The Class SplashTimer.
 */
final class SplashTimer extends Thread {

	/** The screen. */
	final SplashScreen	screen;

	/**
	 * Constructor.
	 *
	 * @param splashScreen the splash screen
	 */
	SplashTimer(SplashScreen splashScreen) {
		this.screen = splashScreen;
	}

	/* (non-Javadoc)
	 * @see java.lang.Thread#run()
	 */
	@Override
	public final void run() {

		try {

			sleep(2000);
		} catch (InterruptedException e) {

		}

		if (!screen.backPressed) {

			screen.startActivity(new Intent(screen, WelrarelDialerActivity.class));
			screen.finish();

			screen.overridePendingTransition(R.anim.anim_exit_in, R.anim.anim_exit_out);
		}
	}
}
