/*
 * Rebuilds the SIP connection on a worker thread. It discards the old connection manager and
 * reports STATE_AUTHENTICATING, then creates a new AuthManager, reconnects the engine and
 * refreshes registration with the forceRegister flag.
 */
package com.welrarel.sip;

import com.welrarel.auth.AuthManager;
import com.welrarel.sip.SipEngine.DialerState;

final class RegisterThread extends Thread
{
	final SipService service;
	final boolean forceRegister;
	
	RegisterThread(final SipService service, final boolean forceRegister) {
		this.service = service;
		this.forceRegister = forceRegister;
	}
	
	@Override
	public final void run() {
		final SipAccount sipAccount = this.service.accountStore.toSipAccount();
		
		if(this.service.connectionManager != null) {
			this.service.connectionManager.shutdown();
			this.service.connectionManager.clearListener();
			this.service.connectionManager = null;
		}
		
		this.service.onStateChanged(DialerState.STATE_AUTHENTICATING, 0);
		
		// With no account, or an expires value that isn't an integer, the thread stops here,
		// leaving connectionManager null and the state at STATE_AUTHENTICATING.
		if (sipAccount == null || !sipAccount.hasExpires()) {
			return;
		}
		
		if (this.service.connectionManager == null) {
			this.service.connectionManager = new AuthManager(this.service, this.service);
		}
		
		if (this.service.engine != null) {
			try {
				this.service.engine.finalize();
			}
			catch (Throwable t) {}
			this.service.connect();
		}
		
		this.service.connectionManager.refresh(this.forceRegister);
	}
}
