/*
 * Long-running service that owns the SipEngine, rebuilds it on each connect, and turns engine
 * state reports into broadcasts for the UI. onCreate reads the encryption setting, the account
 * store and the current network state, and registers receivers for connectivity changes and a
 * credential-changed action. onConnected leads to connect, which tears down any old engine, builds
 * an encrypted or plain SipEngine and starts registration. The engine reports back through
 * onStateChanged, which records registration time, tracks whether a call is active and retries on
 * one failure code. Bound clients reach the service through SipServiceBinder to dial, answer, hang
 * up, mute, send DTMF or send text.
 */
package com.welrarel.sip;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.IBinder;

import com.welrarel.application.WelrarelApplication;
import com.welrarel.auth.AuthManager;
import com.welrarel.auth.AuthResult;
import com.welrarel.calllog.CallState;
import com.welrarel.calllog.SettingsStore;
import com.welrarel.callback.CallListener;
import com.welrarel.callback.DialerListener;
import com.welrarel.sip.SipEngine.DialerState;
import com.welrarel.utils.NetworkUtils;

/**
* The Class SipService.
*/
public class SipService extends Service implements CallListener, DialerListener {

	/** The binder. */
	private IBinder binder;

	/** The engine. */
	SipEngine engine;

	/** The account store. */
	SettingsStore accountStore;

	/** The last register time. */
	private long lastRegisterTime = -1;

	/** The network available. */
	boolean networkAvailable;

	/** The state. */
	private DialerState state = DialerState.STATE_AUTHENTICATING;

	/** The shared prefs. */
	private SharedPreferences sharedPrefs;

	/** The retry. */
	private int retry = 0;

	/** The call active. */
	boolean callActive;

	/** The encrypted mode. */
	private boolean encryptedMode = true;

	/** The connection manager. */
	AuthManager connectionManager;

	/** The credential provider. */
	private AuthResult credentialProvider;

	/** The credentials. */
	private CallState credentials;

	/** The error message. */
	private String errorMessage = "";

	/** The connectivity receiver. */
	private BroadcastReceiver connectivityReceiver = new NetworkReceiver(this);

	/**
	 * Gets the engine.
	 * 
	 * @return the engine
	 */
	public final SipEngine getEngine() {
		return engine;
	}

	/** The credential receiver. */
	private BroadcastReceiver credentialReceiver = new CredentialReceiver(this);

	
	/* (non-Javadoc)
	 * @see android.app.Service#onBind(android.content.Intent)
	 */
	@Override
	public IBinder onBind(Intent arg0) {
		// The binder is created on the first bind and the same instance is returned to every later
		// client.
		if (binder == null)
			binder = new SipServiceBinder(this);
		return binder;
	}

	/**
	 * Gets the account.
	 * 
	 * @return the account
	 */
	public final SipAccount getAccount() {
		// Returns null until onCreate has filled accountStore.
		return accountStore != null ? accountStore.toSipAccount() : null;
	}

	/**
	 * Send a text message.
	 * 
	 * @param message
	 *            the message text
	 * @param username
	 *            the recipient
	 * @param messageId
	 *            the message id
	 * @return true, if successful
	 */
	public final boolean sendMessage(final String message, final String username,
			final long messageId) {
		// Returns true only when an engine exists and the register handler accepted the message
		// without throwing.
		boolean success = false;

		if (engine != null) {
			try {

				engine.getRegisterHandler().sendMessage(message, username,
						messageId);
				success = true;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return success;
	}

	/* (non-Javadoc)
	 * @see android.app.Service#onUnbind(android.content.Intent)
	 */
	@Override
	public boolean onUnbind(Intent intent) {
		return super.onUnbind(intent);
	}

	/**
	 * Hang up.
	 */
	public final void hangUp() {
		if (engine != null) {
			synchronized (engine.state) {
				engine.hangUp();
			}

		}
	}

	/**
	 * Check registration.
	 */
	final void checkRegistration() {
		if (networkAvailable) {
			if (engine != null && lastRegisterTime != -1) {
				// Registration is refreshed only once the last success is more than 100000 ms old.
				// For example, a success at t followed by a check at t+120000 re-registers, while
				// a check at t+60000 does nothing. A lastRegisterTime of -1 means no success has
				// happened yet, so no refresh is attempted.
				if ((System.currentTimeMillis() - lastRegisterTime) > 100000L) {
					engine.startRegistration();
				}
			}

			else if (engine == null) {
				// Without an engine there is nothing to refresh, so listeners are told the service
				// is unregistered.
				onStateChanged(DialerState.STATE_UNREGISTERED, 0);
			}
		}

	}

	/**
	 * On network changed.
	 */
	public final void onNetworkChanged() {

		if (!networkAvailable) {

			onStateChanged(DialerState.STATE_NO_NETWORK, 0);
		}

		else
			checkRegistration();

	}

	/**
	 * Send dtmf.
	 * 
	 * @param dtmf
	 *            the dtmf
	 */
	public final void sendDtmf(byte dtmf) {

		if (engine != null)
			engine.getMediaSession().getEngine().sendDtmf(dtmf);
	}

	/**
	 * Sets the mute.
	 * 
	 * @param mute
	 *            the new mute
	 */
	public final void setMute(boolean mute) {

		if (engine != null) {
			try {
				engine.getMediaSession().getEngine().setMuted(mute);

			} catch (Exception e) {

			}
		}

	}

	/* (non-Javadoc)
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate() {

		super.onCreate();

		encryptedMode = ((WelrarelApplication) getApplication()).isEncryptionEnabled();
		sharedPrefs = getSharedPreferences("PREF_AUTH",
				MODE_PRIVATE);
		accountStore = SettingsStore.getInstance(getApplicationContext());
		// The network flag is sampled once here; onNetworkChanged and checkRegistration rely on
		// the field having been updated since.
		networkAvailable = NetworkUtils.isConnected((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE));

		registerReceiver(connectivityReceiver, new IntentFilter(
				ConnectivityManager.CONNECTIVITY_ACTION));

		IntentFilter intentFilter = new IntentFilter(
				"com.welrarel.ifoneplatinum.dialer.credential.changed");

		registerReceiver(credentialReceiver, intentFilter);
	}

	/**
	 * Gets the state.
	 * 
	 * @return the state
	 */
	public final DialerState getState() {
		// No network overrides everything; otherwise the engine's own state wins, and the
		// service's last recorded state is used only while no engine exists.
		return !networkAvailable ? DialerState.STATE_NO_NETWORK
				: engine == null ? state : engine.state;
	}

	/**
	 * Gets the error message.
	 * 
	 * @return the error message
	 */
	public final String getErrorMessage() {
		return errorMessage;
	}

	/**
	 * Sets the engine state.
	 * 
	 * @param state
	 *            the new engine state
	 */
	public final void setEngineState(DialerState state) {
		if (engine != null)
			engine.state = state;
	}

	/**
	 * Reregister.
	 * 
	 * @param limitregisterattempts
	 *            the limitregisterattempts
	 */
	public final void reregister(boolean limitregisterattempts) {
		startRegistration(limitregisterattempts);
	}

	/* (non-Javadoc)
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// START_STICKY asks the system to recreate the service after it is killed; the intent
		// itself is not examined.
		return START_STICKY;
	}

	/**
	 * Shutdown.
	 */
	public final void shutdown() {

		if (connectionManager != null) {
			connectionManager.shutdown();

			// Unlike onDestroy, shutdown also clears the auth manager's listener.
			connectionManager.clearListener();
		}

		if (engine != null) {
			try {
				// finalize is called directly to end dialogs and stop the transport; any Throwable
				// is swallowed so stopSelf is still reached.
				engine.finalize();
			} catch (Throwable e) {

			}
		}

		stopSelf();
	}

	/**
	 * Start registration.
	 * 
	 * @param limit
	 *            the limit
	 */
	void startRegistration(boolean limit) {
		if (!networkAvailable) {
			onStateChanged(DialerState.STATE_NO_NETWORK, 0);
		}

		else {
			// Registration runs on a separate RegisterThread, which receives the limit flag.
			RegisterThread thread = new RegisterThread(this, limit);
			thread.start();
		}
	}

	/* (non-Javadoc)
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy() {

		if (connectionManager != null)
			connectionManager.shutdown();

		if (engine != null) {
			try {
				engine.finalize();
			} catch (Throwable e) {

			}
		}

		// Both receivers registered in onCreate are released here.
		unregisterReceiver(connectivityReceiver);
		unregisterReceiver(credentialReceiver);
		super.onDestroy();
	}

	/**
	 * Connect.
	 */
	void connect() {

		SipAccount account = accountStore.toSipAccount();

		// With an incomplete account, connect does nothing and reports no state change.
		if (account.isComplete()) {

			connectionManager.releaseRegistrar();

			onStateChanged(DialerState.STATE_CONNECTING, 0);

			// Encrypted mode needs both an AuthResult and its profile. If either is null,
			// NETWORK_ERROR is reported and the existing engine is left untouched.
			if (encryptedMode) {
				credentialProvider = connectionManager.getAuthResult();

				if (credentialProvider == null) {
					onStateChanged(DialerState.STATE_NETWORK_ERROR, 0);
					return;
				}

				credentials = credentialProvider.getProfile();

				if (credentials == null) {
					onStateChanged(DialerState.STATE_NETWORK_ERROR, 0);
					return;
				}
			}

			// The previous engine is torn down before a new one is built, so its transport is
			// stopped.
			if (engine != null) {
				try {
					engine.finalize();
				} catch (Throwable e) {

				}
			}

			try {
				if (encryptedMode) {
					// The local port requested for the encrypted transport is taken from the
					// session's payload type.
					engine = new SipEngine(getApplicationContext(), account,
							this, connectionManager, credentialProvider,
							credentialProvider.getSession().getPayloadType());
					// The registrar is created only after the engine exists, because the engine is
					// passed to it.
					connectionManager.createRegistrar(engine);
				} else {

					engine = new SipEngine(getApplicationContext(), account,
							this, connectionManager);
				}
				engine.register();
			} catch (Exception e) {
				// Any failure while building the engine or starting registration is reported as a
				// network error.
				onStateChanged(DialerState.STATE_NETWORK_ERROR, 0);
			}
		}
	}

	/* (non-Javadoc)
	 * @see com.welrarel.callback.CallListener#onConnected()
	 */
	@Override
	public final void onConnected() {
		errorMessage = "";
		connect();
	}

	/* (non-Javadoc)
	 * @see com.welrarel.callback.CallListener#onError(java.lang.String)
	 */
	@Override
	public final void onError(String message) {

		errorMessage = message;

		// An authentication error is reported with code -1, and the message is broadcast
		// separately on the auth-error action.
		onStateChanged(DialerState.STATE_AUTH_ERROR, -1);
		Intent intent = new Intent("com.welrarel.ifoneplatinum.auth.error");

		intent.putExtra("com.welrarel.ifoneplatinum.dialer.state.value",
				message);
		sendBroadcast(intent);
	}

	/* (non-Javadoc)
	 * @see com.welrarel.callback.DialerListener#onStateChanged(com.welrarel.sip.SipEngine.DialerState, int)
	 */
	@Override
	public final void onStateChanged(DialerState state, int code) {
		// While the service is still AUTHENTICATING, an UNREGISTERED report is ignored completely:
		// no state is stored and nothing is broadcast. Every other combination passes through.
		if (this.state != DialerState.STATE_AUTHENTICATING
				|| state != DialerState.STATE_UNREGISTERED) {
			this.state = state;
			if (state == DialerState.STATE_REGISTERED) {
				// The timestamp recorded here feeds the 100-second check in checkRegistration, and
				// retry is reset so later -12 failures get fresh attempts.
				lastRegisterTime = System.currentTimeMillis();
				retry = 0;
			} else if (state == DialerState.STATE_CONNECTED) {
				callActive = true;
				state.toString();
			} else if (state == DialerState.STATE_CALL_END) {
				callActive = false;
				state.toString();
				if (engine != null && engine.getTransport() != null) {
				}
			} else if (state == DialerState.STATE_UNREGISTERED &&
					code == -12 && !callActive) {

				// Handles UNREGISTERED with code -12 when no call is active. With an auth manager,
				// the first failure triggers a full connect and the second a plain
				// re-registration; both return early, so no broadcast is sent. The third failure
				// falls through and is broadcast. Without an auth manager, one re-registration is
				// tried and retry is set to 3, so later failures are broadcast.
				retry++;

				if (retry <= 2) {

					if (connectionManager != null) {
						if (retry == 1)
							connect();

						else if (retry == 2) {
							startRegistration(false);
						}
						return;
					} else {
						startRegistration(false);
						retry = 3;
						return;
					}
				}
			}
			// Receivers must read the extras with these exact keys, including the "sate" spelling
			// of the error-code key.
			Intent intent = new Intent("com.welrarel.ifoneplatinum.state.change");
			intent.putExtra("com.welrarel.ifoneplatinum.dialer.state.value",
					state);
			intent.putExtra("com.welrarel.ifoneplatinum.dialer.sate.error.code",
					code);
			sendBroadcast(intent);
		}
	}

	/* (non-Javadoc)
	 * @see com.welrarel.callback.DialerListener#onIncoming(java.lang.String)
	 */
	@Override
	public final void onIncoming(String line1) {
		// Text passed up from the engine is broadcast on the state-error action rather than as a
		// message.
		Intent intent = new Intent("com.welrarel.ifoneplatinum.state.error");
		intent.putExtra("com.welrarel.ifoneplatinum.dialer.error.msg",
				line1);
		sendBroadcast(intent);
	}

	/* (non-Javadoc)
	 * @see com.welrarel.callback.DialerListener#onMessage(java.lang.String)
	 */
	@Override
	public final void onMessage(String message) {
		// Broadcasts an incoming-call intent that carries the message text as the dial number.
		Intent inviteIntent = new Intent(
				"com.welrarel.ifoneplatinum.incomming.call");

		inviteIntent.putExtra("incomming-call",
				true);

		inviteIntent.putExtra("dial-number", message);
		sendBroadcast(inviteIntent);

	}

	/**
	 * Send command.
	 * 
	 * @param incoming
	 *            the incoming
	 * @param dialNumber
	 *            the dial number
	 * @return true, if successful
	 */
	public final synchronized boolean sendCommand(boolean incoming,
			String dialNumber) {
		boolean sucess = false;
		if (engine != null) {
			// The engine acts only in a matching state: answerCall needs INCOMING and sendRequest
			// needs REGISTERED. Even so, this method returns true whenever an engine exists.
			if (incoming) {
				engine.answerCall();
			} else {
				engine.sendRequest(dialNumber);
			}

			engine.getTransport();
			sucess = true;
		}

		return sucess;
	}
}
