/*
 * Handles the repeating register alarm set by SipDialogManager by re-sending REGISTER through the
 * manager's register dialog. It does this only when that dialog and the engine exist and the
 * network is connected.
 */
package com.welrarel.sip;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.welrarel.utils.NetworkUtils;

final class RegisterAlarmReceiver extends BroadcastReceiver {
	final SipDialogManager manager;
	
	RegisterAlarmReceiver(final SipDialogManager manager) {
		this.manager = manager;
	}
	
	@Override
	public final void onReceive(final Context context, final Intent intent) {
		if (intent.getAction().equals("com.welrarel.ifoneplatinum.sip.register")) {
			// The wake lock is held around the refresh; exceptions are caught and printed, so the
			// release below is still reached.
			this.manager.wakeLock.acquire();
			try {
				if (this.manager.registerDialog != null && this.manager.engine != null && NetworkUtils.isConnected((ConnectivityManager)this.manager.engine.getContext().getSystemService(Context.CONNECTIVITY_SERVICE))) {
					this.manager.registerDialog.register();
				}
			}
			catch (Exception ex) {
				ex.printStackTrace();
			}
			this.manager.wakeLock.release();
		}
	}
}
