/*
 * Dialog button handler that sends the app's call broadcast for phoneNumber. The broadcast carries
 * incomming-call set to false and the number under dial-number, and the dialog is then cancelled.
 */
package com.welrarel.androiddialer;

import android.content.DialogInterface;
import android.content.Intent;

final class SendDialBroadcastClickListener implements DialogInterface.OnClickListener {
	final WelrarelDialerActivity activity;
	final String phoneNumber;

	SendDialBroadcastClickListener(final WelrarelDialerActivity activity,
			final String phoneNumber) {
		this.activity = activity;
		this.phoneNumber = phoneNumber;
	}

	@Override
	public final void onClick(final DialogInterface dialog, final int which) {
		final Intent intent = new Intent("com.welrarel.ifoneplatinum.incomming.call");
		intent.putExtra("incomming-call", false);
		intent.putExtra("dial-number", phoneNumber);
		activity.sendBroadcast(intent);
		dialog.cancel();
	}
}
