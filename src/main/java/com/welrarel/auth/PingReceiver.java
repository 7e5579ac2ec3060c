/*
 * Handles the repeating ping broadcast by holding the keep-alive's wake lock while it sends one
 * ping, so the device stays awake for the send.
 */
package com.welrarel.auth;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class PingReceiver extends BroadcastReceiver {

    private final VpnKeepAlive vpnKeepAlive;

    PingReceiver(VpnKeepAlive vpnKeepAlive) {
	super();
	this.vpnKeepAlive = vpnKeepAlive;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
	String action = intent.getAction();

	if (action.equals("com.welrarel.ifoneplatinum.vpn_ping")) {
	    vpnKeepAlive.wakeLock.acquire();
	    try {
		vpnKeepAlive.sendPing();
	    } catch (Exception e) {
		e.printStackTrace();
	    }
	    // Release follows the catch, so a ping that throws still lets the wake lock go.
	    vpnKeepAlive.wakeLock.release();
	}
    }
}
