/*
 * Reloads the open conversation when a conversation-update broadcast names the same recipient the
 * activity is showing.
 */
package com.welrarel.androiddialer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class ConversationUpdateReceiver extends BroadcastReceiver {
	final ConversationActivity activity;

	ConversationUpdateReceiver(final ConversationActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onReceive(final Context context, final Intent intent) {

		if (intent.getAction().equals(
				"com.welrarel.ifoneplatinum.message.cupdate")) {

			final String recipientNumber = intent
					.getStringExtra("msg_rcver");

			// The msg_rcver extra must be present, since a null value would make isEmpty throw
			// NullPointerException. An empty recipient is ignored.
			if (!recipientNumber.isEmpty()
					&& recipientNumber.equals(activity.recipient)) {

				ConversationActivity.reloadMessages(activity);
			}
		}
	}
}
