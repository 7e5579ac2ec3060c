/*
 * Binds the splash screen to the SIP service. On connection it stores the service and calls
 * onNetworkChanged on it at once. On disconnection it clears the splash screen's reference.
 */
package com.welrarel.androiddialer;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.welrarel.ifoneplatinum.SplashScreen;
import com.welrarel.sip.SipServiceBinder;

final class SplashServiceConnection implements ServiceConnection {
	final SplashScreen screen;

	SplashServiceConnection(final SplashScreen screen) {
		this.screen = screen;
	}

	@Override
	public final void onServiceDisconnected(final ComponentName name) {
		screen.sipService = null;
	}

	@Override
	public final void onServiceConnected(final ComponentName name, final IBinder binder) {
		// The binder must be a SipServiceBinder, or the cast throws.
		screen.sipService = ((SipServiceBinder) binder).getService();

		if (screen.sipService != null) {
			screen.sipService.onNetworkChanged();
		}
	}
}
