/*
 * Makes the balance status view visible and shows the given text in it. It changes a view, so it
 * must run on the UI thread.
 */
package com.welrarel.androiddialer;

import android.view.View;

public final class ShowStatusRunnable implements Runnable {
	final WelrarelDialerActivity activity;
	final String text;

	public ShowStatusRunnable(final WelrarelDialerActivity activity, final String text) {
		this.activity = activity;
		this.text = text;
	}

	@Override
	public final void run() {
		activity.balanceStatusView.setVisibility(View.VISIBLE);
		activity.balanceStatusView.setText(text);
	}
}
