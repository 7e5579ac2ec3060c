/*
 * Receives the auth-error broadcast and passes its message string to the dialer activity as the
 * account status. Only a WelrarelDialerActivity owner is updated; any other owner ignores the
 * broadcast.
 */
package com.welrarel.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.welrarel.androiddialer.WelrarelDialerActivity;

final class AuthErrorReceiver extends BroadcastReceiver {

	final DialerStateReceivers owner;

	AuthErrorReceiver(DialerStateReceivers owner) {
		this.owner = owner;
	}
	
	@Override public final void onReceive(Context context, Intent intent) {
		// The action is checked again here even though DialerStateReceivers registers this
		// receiver only for this action.
		if(intent.getAction().equals("com.welrarel.ifoneplatinum.auth.error")) {

			String msg = intent.getStringExtra("com.welrarel.ifoneplatinum.dialer.state.value");

			if(owner.activity instanceof WelrarelDialerActivity) {
				((WelrarelDialerActivity) owner.activity).setAccountStatus(msg);
			}
		}
	}
}
