/*
 * Forwards state-error broadcasts to the owning activity. The dialer screen treats the message as
 * a special code, the call screen treats it as a SIP message, and any other owner ignores it.
 */
package com.welrarel.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.welrarel.androiddialer.CallDialog2;
import com.welrarel.androiddialer.WelrarelDialerActivity;

final class StateErrorReceiver extends BroadcastReceiver {

	final DialerStateReceivers owner;

	StateErrorReceiver(DialerStateReceivers owner) {
		this.owner = owner;
	}

	@Override public final void onReceive(Context context, Intent intent) {
		// The action check repeats the filter used in DialerStateReceivers.register.
		if(intent.getAction().equals("com.welrarel.ifoneplatinum.state.error")) {

			String msg = intent.getStringExtra("com.welrarel.ifoneplatinum.dialer.error.msg");

			if(owner.activity instanceof WelrarelDialerActivity) {
				((WelrarelDialerActivity) owner.activity).handleSpecialCode(msg);
			} else if(owner.activity instanceof CallDialog2) {
				((CallDialog2) owner.activity).onSipMessage(msg);
			}
		}
	}
}
