/*
 * Links ConversationActivity to SipService: on connect it stores the service, reads the own user
 * and reloads the messages; on disconnect it clears the reference.
 */
package com.welrarel.androiddialer;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.welrarel.sip.SipServiceBinder;

/**
 * Binds the conversation to the SIP service, notes the own account user (ownUser) and loads
 * the stored messages.
 */
final class SipServiceConnection implements ServiceConnection {
	final ConversationActivity activity;

	SipServiceConnection(final ConversationActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onServiceDisconnected(final ComponentName name) {
		// The reference stays null until the next connect.
		activity.sipService = null;
	}

	@Override
	public final void onServiceConnected(final ComponentName name, final IBinder binder) {
		activity.sipService = ((SipServiceBinder) binder).getService();

		// A binder that hands back no service skips both the account lookup and the message load.
		if (activity.sipService != null) {
			activity.ownUser = activity.sipService.getAccount().getUser();
			ConversationActivity.reloadMessages(activity);
		}
	}
}
