/*
 * Bundles the broadcast receivers that forward dialer state changes, state errors and auth errors
 * to a dialer or call screen activity. Each receiver keeps a reference to this object and reads
 * its activity field only when a broadcast arrives. That field must therefore be set before
 * register is called.
 */
package com.welrarel.utils;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.IntentFilter;

import com.welrarel.androiddialer.CallDialog2;
import com.welrarel.androiddialer.WelrarelDialerActivity;

public final class DialerStateReceivers {

	Activity activity;

	public DialerStateReceivers(Activity activity) {
		// Only these two activity types are kept. For any other type the field stays null, and
		// register or unregister cannot be used.
		if(activity instanceof WelrarelDialerActivity) {
			this.activity = activity;
		} else if(activity instanceof CallDialog2) {
			this.activity = activity;
		}
	}

	private BroadcastReceiver stateReceiver = new StateChangeReceiver(this);
	private BroadcastReceiver errorReceiver = new StateErrorReceiver(this);
	private BroadcastReceiver authReceiver = new AuthErrorReceiver(this);

	/**
	 * Must be paired with unregister(). The auth receiver is used only by WelrarelDialerActivity, so
	 * both methods apply the same check.
	 */
	public final void register() {
		activity.registerReceiver(stateReceiver, new IntentFilter("com.welrarel.ifoneplatinum.state.change"));
		activity.registerReceiver(errorReceiver, new IntentFilter("com.welrarel.ifoneplatinum.state.error"));

		if(activity instanceof WelrarelDialerActivity) {
			activity.registerReceiver(authReceiver, new IntentFilter("com.welrarel.ifoneplatinum.auth.error"));
		}
	}

	public final void unregister() {
		activity.unregisterReceiver(stateReceiver);
		activity.unregisterReceiver(errorReceiver);

		if(activity instanceof WelrarelDialerActivity) {
			activity.unregisterReceiver(authReceiver);
		}
	}
}
