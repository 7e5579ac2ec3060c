/*
 * Connects the call dialog to the SIP service and stores the service on the dialog. For outgoing
 * calls only, it calls acceptCall as soon as the service is available. Disconnection clears the
 * reference.
 */
package com.welrarel.androiddialer;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.welrarel.sip.SipServiceBinder;

final class DialogServiceConnection implements ServiceConnection {
	final CallDialog2 dialog;

	DialogServiceConnection(final CallDialog2 dialog) {
		this.dialog = dialog;
	}

	@Override
	public final void onServiceDisconnected(final ComponentName name) {
		dialog.sipService = null;
	}

	@Override
	public final void onServiceConnected(final ComponentName name, final IBinder binder) {
		dialog.sipService = ((SipServiceBinder) binder).getService();

		if (dialog.sipService != null) {

			if (!dialog.incoming) {

				dialog.acceptCall();
			}
		}
	}
}
