/*
 * Dialog button handler that finishes the dialer activity without dismissing the dialog first.
 */
package com.welrarel.androiddialer;

import android.content.DialogInterface;

final class FinishActivityClickListener implements DialogInterface.OnClickListener {
	final WelrarelDialerActivity activity;

	FinishActivityClickListener(final WelrarelDialerActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(final DialogInterface dialog, final int which) {
		activity.finish();
	}
}
