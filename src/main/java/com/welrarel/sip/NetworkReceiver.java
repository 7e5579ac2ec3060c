/*
 * Reacts to connectivity changes by updating SipService's shared fields and restoring
 * registration. When the network returns to an idle service, it re-attaches the engine and checks
 * registration, or starts a forced registration. In a call, it re-attaches and restarts the
 * registrar, or registers without forcing, and keeps STATE_CONNECTED. Losing the network shuts the
 * connection manager down and reports STATE_NO_NETWORK.
 */
package com.welrarel.sip;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.welrarel.utils.NetworkUtils;

final class NetworkReceiver extends BroadcastReceiver {
	final SipService service;
	private String lastAction;
	
	NetworkReceiver(final SipService service) {
		this.lastAction = "";
		this.service = service;
	}
	
	@Override
	public final void onReceive(final Context context, final Intent intent) {
		if (intent.getAction().equals("android.net.conn.CONNECTIVITY_CHANGE")) {
			if (NetworkUtils.isConnected((ConnectivityManager)this.service.getSystemService(Context.CONNECTIVITY_SERVICE))) {
				this.service.networkAvailable = true;
				
				if (!this.service.callActive) {
					if (this.service.connectionManager != null && this.service.engine != null) {
						this.service.connectionManager.attachEngine(this.service.engine);
						this.service.checkRegistration();
						this.service.onStateChanged(this.service.getState(), 0);
						
						if (this.service.engine != null) {
							this.service.engine.setState(SipEngine.DialerState.STATE_REGISTERED, 0);
						}
					}
					else {
						this.service.startRegistration(true);
					}
				}
				else {
					if (this.service.connectionManager != null) {
						// startRegistrar runs on its own thread through ReconnectRunnable, so this
						// broadcast callback returns without waiting for it.
						this.service.connectionManager.attachEngine(this.service.engine);
						(new Thread(new ReconnectRunnable(this))).start();
					}
					else {
						this.service.startRegistration(false);
					}
					
					if (this.service.engine != null) {
						this.service.engine.setState(SipEngine.DialerState.STATE_CONNECTED, 0);
					}
				}
			}
			else {
				this.service.networkAvailable = false;
				
				if (this.service.connectionManager != null) {
					this.service.connectionManager.shutdown();
				}
				
				this.service.onStateChanged(SipEngine.DialerState.STATE_NO_NETWORK, 0);
			}
		}
	}
}
