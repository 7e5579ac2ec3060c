/*
 * Binds the dialer activity to the SIP service. On connection it stores the service on the
 * activity and copies the saved account and audio preferences into the shared SettingsStore. It
 * then branches to first-run setup or to the normal screen, and applies the service's current
 * dialer state. On disconnection it only clears the activity's service reference, so code that
 * uses sipService must handle null.
 */
package com.welrarel.androiddialer;

import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.welrarel.calllog.SettingsStore;
import com.welrarel.ifoneplatinum.R;
import com.welrarel.sip.SipEngine;
import com.welrarel.sip.SipServiceBinder;

final class ActivityServiceConnection implements ServiceConnection {
	final WelrarelDialerActivity activity;

	ActivityServiceConnection(final WelrarelDialerActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onServiceDisconnected(final ComponentName name) {
		activity.sipService = null;
	}

	@Override
	public final void onServiceConnected(final ComponentName name, final IBinder binder) {
		// The binder must be a SipServiceBinder, or this cast throws ClassCastException.
		activity.sipService = ((SipServiceBinder) binder).getService();

		if (activity.sipService != null) {

			final SettingsStore settings = SettingsStore.getInstance(activity);

			settings.setOutboundCodec(AccountPreference.getStringPref(
					activity, R.string.operator_code_key));
			settings.setUsername(AccountPreference.getStringPref(activity,
					R.string.user_name_key));
			settings.setPassword(AccountPreference.getStringPref(activity,
					R.string.password_key));
			settings.setPhoneNumber(AccountPreference.getStringPref(activity,
					R.string.phone_num_key));
			
			settings.setSilentMode(AccountPreference.getBooleanPref(activity,
					R.string.silent_mode_key));
			
			// The stored gain is a float and the cast truncates it, so 2.7 becomes 2.
			settings.setMicGain((int) AccountPreference.getFloatPref(activity, 
					R.string.mic_gain_key));
			
			settings.setAmplifyVoice(AccountPreference.getFloatPref(activity, 
					R.string.amplifier_key));
			
			settings.setAudioMode(AccountPreference.getStringPref(activity, 
					R.string.audio_mode_key));
			
			settings.setAutoGain(AccountPreference.getBooleanPref(activity, 
					R.string.auto_gain_key));
			
			settings.setNoiseSuppression(AccountPreference.getBooleanPref(activity, 
					R.string.noise_sup_key));
			
			settings.setEchoCancel(AccountPreference.getStringPref(activity, 
					R.string.echo_cancel_key));
			
			settings.setBandwidthEnabled(AccountPreference.getBooleanPref(activity, 
					R.string.enable_bandwidth_key));
			
			settings.setBandwidth(AccountPreference.getStringPref(activity, 
					R.string.bandwidth_option_key));
			
			// This same file also holds the app_minimize flag.
			activity.preferences = activity.getSharedPreferences("com.welrarel.dialer.pref", Context.MODE_PRIVATE);

			// A missing key reads as true, so it counts as a first run. FirstRunClickListener
			// stores false here, and after that later connections take the else branch.
			if (activity.preferences.getBoolean("first_run", true)) {
				activity.checkFirstRun();

			} else {
				activity.showFacebookButton();
			}

			// Applying the service's current state right away keeps the screen from waiting for
			// the next state change to show registration status.
			final SipEngine.DialerState state = activity.sipService.getState();

			activity.updateDialerState(state);
		}
	}
}
