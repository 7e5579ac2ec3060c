/*
 * Dialog button handler whose only effect is to dismiss the dialog that was clicked.
 */
package com.welrarel.androiddialer;

import android.content.DialogInterface;

final class DismissClickListener implements DialogInterface.OnClickListener {
	final WelrarelDialerActivity activity;

	DismissClickListener(final WelrarelDialerActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(final DialogInterface dialog, final int which) {
		dialog.dismiss();
	}
}
