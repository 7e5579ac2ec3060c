/*
 * Broadcast receiver through which SipService learns that the account settings changed; the dialer
 * sends this action when settings come back changed.
 */
package com.welrarel.sip;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * On com.welrarel.ifoneplatinum.dialer.credential.changed, the account was changed, so the
 * service registers again with it.
 */
final class CredentialReceiver extends BroadcastReceiver {
	final SipService service;
	
	CredentialReceiver(final SipService service) {
		this.service = service;
	}
	
	@Override
	public final void onReceive(final Context context, final Intent intent) {
		// Other actions are ignored, whatever filter it is registered with.
		if ("com.welrarel.ifoneplatinum.dialer.credential.changed".equals(intent.getAction())) {
			this.service.reregister(false);
		}
	}
}
