package com.welrarel.ifoneplatinum;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.welrarel.sip.SipServiceBinder;

/**
 * The Class SplashConnection.
 */
final class SplashConnection implements ServiceConnection {

	/** The screen. */
	final SplashScreen	screen;

	/**
	 * Constructor.
	 *
	 * @param splashScreen the splash screen
	 */
	SplashConnection(SplashScreen splashScreen) {
		this.screen = splashScreen;
	}

	/* (non-Javadoc)
	 * @see android.content.ServiceConnection#onServiceDisconnected(android.content.ComponentName)
	 */
	@Override
	public final void onServiceDisconnected(ComponentName name) {
		screen.sipService = null;
	}

	/**
	 * On service connected.
	 *
	 * @param name the name
	 * @param service the service
	 */
	@Override
	public final void onServiceConnected(ComponentName name, IBinder service) {
		screen.sipService = ((SipServiceBinder) service).getService();
		if (screen.sipService != null) {
			screen.sipService.onNetworkChanged();
		}
	}
}
