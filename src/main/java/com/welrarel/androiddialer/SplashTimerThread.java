package com.welrarel.androiddialer;

import android.content.Intent;

import com.welrarel.ifoneplatinum.R;
import com.welrarel.ifoneplatinum.SplashScreen;

/**
 * Holds the splash for 2000 ms, then opens the dialer and closes the splash unless backPressed
 * was set meanwhile.
 */
final class SplashTimerThread extends Thread {
	final SplashScreen screen;

	SplashTimerThread(final SplashScreen screen) {
		this.screen = screen;
	}

	@Override
	public final void run() {
		try {
			sleep(2000);
		} catch (final InterruptedException e) {
		}

		if (!screen.backPressed) {
			final Intent dialerIntent = new Intent(screen, WelrarelDialerActivity.class);
			screen.startActivity(dialerIntent);
			screen.finish();

			screen.overridePendingTransition(R.anim.anim_exit_in, R.anim.anim_exit_out);
		}
	}
}
