/*
 * Applies a SipEngine dialer state to the dialer activity's screen. It stores the state, then sets
 * the registered flag, status texts, balance visibility, notification and any open dialog to
 * match. STATE_CALL_END and STATE_RINGING change nothing beyond the stored state, and a state with
 * no branch is only stored. It changes views, so it must run on the activity's UI thread.
 */
package com.welrarel.androiddialer;

import android.view.View;

import com.welrarel.auth.AuthResponse;
import com.welrarel.auth.BalanceTask;
import com.welrarel.auth.SimpleCallTask;
import com.welrarel.sip.SipEngine;
import com.welrarel.utils.Methods;

final class DialerStateUpdater implements Runnable {
	final WelrarelDialerActivity activity;
	final SipEngine.DialerState state;

	DialerStateUpdater(final WelrarelDialerActivity activity,
			final SipEngine.DialerState state) {
		this.activity = activity;
		this.state = state;
	}

	@Override
	public final void run() {
		activity.dialerState = state;

		if (state == SipEngine.DialerState.STATE_REGISTERED) {

			if (activity.currentDialog != null) {

				activity.currentDialog.dismiss();
			}

			// registered is still false on the first REGISTERED that follows any other state. So
			// the task runs once per registration, not on repeated REGISTERED updates.
			if (!activity.registered) {

				// The two string literals differ, so this test is false and the BalanceTask branch
				// is the one taken.
				if ("33133".equals("3317")) {

					new SimpleCallTask(activity, activity).execute(new String[] {""});

				} else {

					new BalanceTask(activity, activity, AccountPreference.getOperatorCode(activity)).execute(new String[] {""});
				}

			}

			activity.registered = true;
			activity.accountStatusView.setText("Registered");

			// Here the notification gets the service as its context, where the other branches pass
			// the activity.
			Methods.showCallNotification(activity.sipService, "Registered",
					activity.dialPad.getNumber());

		} else if (state == SipEngine.DialerState.STATE_CALL_END) {
			// nothing to update

		} else if (state == SipEngine.DialerState.STATE_FORBIDDEN) {

			activity.balanceStatusView.setVisibility(View.INVISIBLE);
			activity.accountStatusView.setText("Unregistered");

			activity.registered = false;

			activity.callStatusView.setText("Incorrect user name or password");

			Methods.showCallNotification(activity, "Unregistered",
					activity.dialPad.getNumber());

		} else if (state == SipEngine.DialerState.STATE_NO_NETWORK) {

			activity.registered = false;

			Methods.showCallNotification(activity, "Unregistered",
					activity.dialPad.getNumber());

			WelrarelDialerActivity.onNetworkLost();
			activity.accountStatusView.setText("No Network");

		} else if (state == SipEngine.DialerState.STATE_UNREGISTERED) {

			activity.balanceStatusView.setVisibility(View.INVISIBLE);
			activity.registered = false;

			activity.accountStatusView.setText("Unregistered");

			Methods.showCallNotification(activity, "Unregistered",
					activity.dialPad.getNumber());

		} else if (state == SipEngine.DialerState.STATE_REGISTERING) {

			activity.registered = false;

			if (activity.currentDialog != null) {

				activity.currentDialog.dismiss();
			}

			// While a native call placed from the dialer is flagged as in progress, the account
			// status keeps its current text instead of showing "Registering".
			if (!activity.callInProgress) {

				activity.accountStatusView.setText("Registering");

			}

			activity.callStatusView.setText("");

		} else if (state == SipEngine.DialerState.STATE_RINGING) {
			// nothing to update

		} else if (state == SipEngine.DialerState.STATE_AUTHENTICATING) {

			activity.registered = false;

			if (activity.currentDialog != null) {

				activity.currentDialog.dismiss();
			}

			activity.accountStatusView.setText("Authenticating");
			activity.callStatusView.setText("");

		} else if (state == SipEngine.DialerState.STATE_CONNECTING) {

			activity.registered = false;

			if (activity.currentDialog != null) {

				activity.currentDialog.dismiss();
			}

			final AuthResponse authResponse = AuthResponse.getInstance();

			// These literals differ, so the test is true and the display name is set from the auth
			// response description.
			if(!"33133".equals("3317")){
				activity.displayNameView.setText(authResponse.getDescription());
			}

			activity.dialPad.nameField.setText(authResponse.getUsername());

			activity.accountStatusView.setText("Connecting");
			activity.callStatusView.setText("");

		} else if (state == SipEngine.DialerState.STATE_NETWORK_ERROR) {

			activity.registered = false;

			activity.accountStatusView.setText("Network Error");
			activity.callStatusView.setText("");

			Methods.showCallNotification(activity, "Unregistered",
					activity.dialPad.getNumber());

		} else if (state == SipEngine.DialerState.STATE_AUTH_ERROR) {

			// The shown text comes from the service's error message, so sipService must be
			// non-null at this point.
			final String accountStatus = activity.sipService.getErrorMessage();
			activity.accountStatusView.setText(accountStatus);

		}
	}
}
