/*
 * Forwards dialer state-change broadcasts to the owning activity. The dialer screen gets only the
 * new DialerState, while the call screen also gets the error code.
 */
package com.welrarel.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.welrarel.androiddialer.CallDialog2;
import com.welrarel.androiddialer.WelrarelDialerActivity;
import com.welrarel.sip.SipEngine.DialerState;

final class StateChangeReceiver extends BroadcastReceiver {

	final DialerStateReceivers owner;

	StateChangeReceiver(DialerStateReceivers owner) {
		this.owner = owner;
	}

	@Override public final void onReceive(Context context, Intent intent) {
		if(intent.getAction().equals("com.welrarel.ifoneplatinum.state.change")) {

			// The cast expects the sender to put a DialerState under this key; any other
			// Serializable there throws ClassCastException.
			DialerState dialerState = (DialerState) intent.getSerializableExtra("com.welrarel.ifoneplatinum.dialer.state.value");
			// A missing error code reads as 0.
			int error_code = intent.getIntExtra("com.welrarel.ifoneplatinum.dialer.sate.error.code", 0);

			if(owner.activity instanceof WelrarelDialerActivity) {
				((WelrarelDialerActivity) owner.activity).updateDialerState(dialerState);
			} else if(owner.activity instanceof CallDialog2) {
				((CallDialog2) owner.activity).onDialerStateChanged(dialerState, error_code);
			}			
		}
	}
}
