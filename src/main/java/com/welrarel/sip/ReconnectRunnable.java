/*
 * Restarts the registrar of the service's connection manager as read when the thread runs, doing
 * nothing if it has been cleared by then.
 */
package com.welrarel.sip;

import com.welrarel.auth.AuthManager;

final class ReconnectRunnable implements Runnable {
	final NetworkReceiver receiver;
	
	ReconnectRunnable(final NetworkReceiver receiver) {
		this.receiver = receiver;
	}
	
	@Override
	public final void run() {
		final AuthManager connectionManager = this.receiver.service.connectionManager;
		if (connectionManager != null) {
			connectionManager.startRegistrar();
		}
	}
}
