/*
 * Runs the dialer screen: onCreate wires the views, starts and binds SipService and registers the
 * dialer-state and phone-state receivers, and the exit path or onDestroy undoes this once through
 * cleanUpBeforeExit. Service updates arrive through updateDialerState, which posts a
 * DialerStateUpdater to the UI thread, and through the status setters. The registered flag and
 * dialerState decide which dialog placeCall shows. Menu choices open the call log, messages,
 * settings and about screens, whose results come back in onActivityResult and either fill the dial
 * pad or trigger re-registration.
 */
package com.welrarel.androiddialer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import com.welrarel.calllog.CallLogDatabase;
import com.welrarel.ifoneplatinum.R;
import com.welrarel.sip.SipAccount;
import com.welrarel.sip.SipEngine;
import com.welrarel.sip.SipService;
import com.welrarel.utils.DialerStateReceivers;
import com.welrarel.utils.Methods;

/**
 * The dialer screen: dial pad, account/balance/call status lines, the call button and the menu.
 * Binds SipService and shows each dialer state it broadcasts.
 */
public class WelrarelDialerActivity extends Activity implements View.OnClickListener {

	/**
	 * Request codes that tell apart the screens whose results onActivityResult reads;
	 * dialPad.pickRequestCode is checked before them, so it must not equal any of these.
	 */
	private static final int LOG_REQUEST = 1;
	private static final int ACCOUNT_REQUEST = 2;
	private static final int ABOUT_REQUEST = 3;

	/**
	 * Item ids of the popup menu, matched in onPopupMenuItemClick.
	 */
	private static final int MENU_CALL_LOG = 1;
	private static final int MENU_MESSAGES = 2;
	private static final int MENU_SETTINGS = 3;
	private static final int MENU_ABOUT = 4;
	private static final int MENU_EXIT = 5;

	SipService sipService;
	SharedPreferences preferences;
	SipAccount account;
	CallLogDatabase callLog;

	/** The number of a native call placed from here, logged when that call ends. */
	String dialedNumber;
	/**
	 * Cleared together with callInProgress by onNativeCallEnded.
	 */
	boolean nativeCallPending;
	boolean callInProgress;

	/**
	 * Decides in placeCall whether a VoIP call is offered at all.
	 */
	boolean registered;
	/**
	 * Only STATE_NO_NETWORK is tested here, to pick the no-network dialog when not registered.
	 */
	SipEngine.DialerState dialerState;
	/**
	 * The last dialog shown by placeCall, promptAccountSetup or the exit prompt; each new one
	 * replaces the reference.
	 */
	AlertDialog currentDialog;
	/**
	 * Made afresh each time the exit prompt opens.
	 */
	CheckBox rememberMeCheckBox;
	DialPad dialPad;

	TextView accountStatusView;
	TextView balanceStatusView;
	TextView callStatusView;
	TextView displayNameView;

	private View callButton;
	private View menuButton;
	private View facebookButton;

	/**
	 * The same connection object must be passed to bindService and unbindService, so it is created
	 * once per activity.
	 */
	private final ServiceConnection serviceConnection = new ActivityServiceConnection(this);
	private final PhoneStateReceiver phoneStateReceiver = new PhoneStateReceiver(this);
	private DialerStateReceivers stateReceivers;
	/**
	 * Makes cleanUpBeforeExit run once, since both the exit path and onDestroy call it.
	 */
	private boolean cleanedUp;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialer_layout);

		preferences = getSharedPreferences("com.welrarel.dialer.pref", MODE_PRIVATE);
		callLog = new CallLogDatabase(this);
		dialPad = new DialPad(this);

		accountStatusView = (TextView) findViewById(R.id.dialer_account_status);
		balanceStatusView = (TextView) findViewById(R.id.dialer_balance_status);
		callStatusView = (TextView) findViewById(R.id.dialer_call_status);
		displayNameView = (TextView) findViewById(R.id.dialer_display_name);

		callButton = findViewById(R.id.dialer_call_button);
		menuButton = findViewById(R.id.dialer_menu_button);
		facebookButton = findViewById(R.id.dialer_facebook_button);
		callButton.setOnClickListener(this);
		menuButton.setOnClickListener(this);

		final Intent serviceIntent = new Intent(this, SipService.class);
		// Started before binding, so the service runs on after the activity unbinds; bindService
		// with flags 0 does not create the service by itself.
		startService(serviceIntent);
		bindService(serviceIntent, serviceConnection, 0);

		stateReceivers = new DialerStateReceivers(this);
		stateReceivers.register();
		// Registered here and unregistered only in cleanUpBeforeExit.
		registerReceiver(phoneStateReceiver, new IntentFilter("android.intent.action.PHONE_STATE"));
	}

	@Override
	protected void onDestroy() {
		// Runs first and does nothing if the exit path already cleaned up, so receivers are not
		// unregistered twice, which would throw IllegalArgumentException.
		cleanUpBeforeExit();
		callLog.close();
		dialPad.release();
		super.onDestroy();
	}

	/**
	 * Unbinds the service, unregisters the receivers and stops the call-state listener; later calls
	 * do nothing.
	 */
	final void cleanUpBeforeExit() {
		if (cleanedUp) {
			return;
		}
		cleanedUp = true;
		unbindService(serviceConnection);
		stateReceivers.unregister();
		unregisterReceiver(phoneStateReceiver);
		phoneStateReceiver.stopListening(this);
	}

	public final void updateDialerState(final SipEngine.DialerState state) {
		// Posts the update so the views change on the UI thread, whichever thread calls this.
		runOnUiThread(new DialerStateUpdater(this, state));
	}

	public final void setAccountStatus(final String msg) {
		accountStatusView.setText(msg);
	}

	/**
	 * Shows a text the server sent in the call status line.
	 */
	public final void handleSpecialCode(final String msg) {
		callStatusView.setText(msg);
	}

	final void showFacebookButton() {
		facebookButton.setVisibility(View.VISIBLE);
	}

	/**
	 * The first-run dialog; its button stores the defaults (FirstRunClickListener).
	 */
	final void checkFirstRun() {
		// Not cancelable: back or a tap outside cannot close it, only the button.
		new AlertDialog.Builder(this).setTitle(R.string.dialer_welcome_title)
				.setMessage(R.string.dialer_welcome_text).setCancelable(false)
				.setPositiveButton(android.R.string.ok, new FirstRunClickListener(this)).show();
	}

	/**
	 * Asks for the account and opens the account settings for a result.
	 */
	final void promptAccountSetup() {
		currentDialog = new AlertDialog.Builder(this).setTitle(R.string.dialer_account_title)
				.setMessage(R.string.dialer_account_text)
				.setPositiveButton(R.string.dialer_settings, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int which) {
						// ACCOUNT_REQUEST routes the settings result to the credential-changed
						// branch of onActivityResult.
						startActivityForResult(new Intent(WelrarelDialerActivity.this,
								AccountPreference.class), ACCOUNT_REQUEST);
						dialog.dismiss();
					}
				}).setNegativeButton(android.R.string.cancel, new DismissClickListener(this)).show();
	}

	/**
	 * A mobile call placed from the dialer has ended.
	 */
	final void onNativeCallEnded() {
		nativeCallPending = false;
		callInProgress = false;
	}

	/**
	 * Nothing on the screen depends on the network beyond the status the updater sets.
	 */
	static void onNetworkLost() {
	}

	/**
	 * Dual path (access number and pin) is not supported.
	 */
	static boolean isSupported() {
		return false;
	}

	@Override
	public void onClick(final View v) {
		// Compared by identity with the views saved in onCreate; only these two get this listener.
		if (v == callButton) {
			placeCall();
		} else if (v == menuButton) {
			// Built anew on each tap; the order arguments 0 to 4 set the order of the rows.
			final PopupMenu popup = new PopupMenu(this, menuButton);
			popup.getMenu().add(0, MENU_CALL_LOG, 0, R.string.dialer_menu_call_log);
			popup.getMenu().add(0, MENU_MESSAGES, 1, R.string.dialer_menu_messages);
			popup.getMenu().add(0, MENU_SETTINGS, 2, R.string.dialer_settings);
			popup.getMenu().add(0, MENU_ABOUT, 3, R.string.dialer_menu_about);
			popup.getMenu().add(0, MENU_EXIT, 4, R.string.dialer_menu_exit);
			popup.setOnMenuItemClickListener(new MenuItemClickListener(this));
			popup.show();
		}
	}

	/**
	 * Offers the ways to call the dialed number; an empty number places no call.
	 */
	private void placeCall() {
		final String number = dialPad.getNumber();

		if (number.length() == 0) {
			Toast.makeText(this, R.string.dialer_no_number, Toast.LENGTH_SHORT).show();
			return;
		}

		final AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(number);

		// Three cases: registered offers VoIP and mobile calls; unregistered with no network
		// offers only settings; unregistered otherwise offers a mobile call or settings.
		if (registered) {
			builder.setPositiveButton(R.string.dialer_voip_call, new SendDialBroadcastClickListener(this, number))
					.setNeutralButton(R.string.dialer_mobile_call, new CallNumberClickListener(this, number));

		} else if (dialerState == SipEngine.DialerState.STATE_NO_NETWORK) {
			builder.setMessage(R.string.dialer_no_network)
					.setPositiveButton(R.string.dialer_settings, new OpenSettingsClickListener(this));

		} else {
			builder.setMessage(R.string.dialer_not_registered)
					.setPositiveButton(R.string.dialer_mobile_call, new DialNumberClickListener(this, number))
					.setNeutralButton(R.string.dialer_settings, new OpenSettingsDialogListener(this));
		}

		// Every case gets a Cancel button, and the dialog shown is kept in currentDialog.
		currentDialog = builder.setNegativeButton(android.R.string.cancel, new DismissClickListener(this)).show();
	}

	final boolean onPopupMenuItemClick(final MenuItem item) {
		switch (item.getItemId()) {
		case MENU_CALL_LOG:
			startActivityForResult(new Intent(this, CallLogActivity2.class), LOG_REQUEST);
			return true;
		case MENU_MESSAGES:
			// Opens messages addressed to the number on the dial pad, which may be empty.
			startActivity(new Intent(this, ConversationActivity.class).putExtra("msg_rcver", dialPad.getNumber()));
			return true;
		case MENU_SETTINGS:
			startActivityForResult(new Intent(this, AccountPreference.class), ACCOUNT_REQUEST);
			return true;
		case MENU_ABOUT:
			startActivityForResult(new Intent(this, AboutActivity.class), ABOUT_REQUEST);
			return true;
		case MENU_EXIT:
			// Exit goes through onBackPressed, so the exit behaviour setting applies.
			onBackPressed();
			return true;
		}
		// Unknown ids are reported as not handled.
		return false;
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Cancelled screens and results without data change nothing.
		if (resultCode != RESULT_OK || data == null) {
			return;
		}

		// Checked first, so a pick code equal to one of the request codes would be handled as a
		// contact pick.
		if (requestCode == dialPad.pickRequestCode) {
			dialPad.loadContactNumber(data);

		} else if (requestCode == LOG_REQUEST && data.hasExtra("log-data")) {
			dialPad.setNumber(data.getStringExtra("log-data"));

		} else if (requestCode == ABOUT_REQUEST && data.getData() != null) {
			// The about screen returns its choice as the intent's data URI, which is put on the
			// dial pad as text.
			dialPad.setNumber(data.getData().toString());

		} else if (requestCode == ACCOUNT_REQUEST && data.getBooleanExtra(AccountPreference.prefChanged, false)) {
			// SipService re-registers with the new credentials.
			sendBroadcast(new Intent("com.welrarel.ifoneplatinum.dialer.credential.changed"));
		}
	}

	/**
	 * Follows the exit behaviour: "1" minimizes, "2" exits, anything else asks.
	 */
	@Override
	public void onBackPressed() {
		// Read through AccountPreference, not from the dialer's own preferences file.
		final String behaviour = AccountPreference.getStringPref(this, R.string.exit_bhv_key);

		if ("1".equals(behaviour)) {
			// commit writes synchronously, so the flag is stored before finish.
			preferences.edit().putBoolean("app_minimize", true).commit();
			// Only the activity ends; the started service keeps running after onDestroy unbinds.
			finish();

		} else if ("2".equals(behaviour)) {
			if (sipService != null) {
				// Null when the service was never bound or has disconnected; then no shutdown is
				// sent.
				sipService.shutdown();
			}
			preferences.edit().putBoolean("app_minimize", false).commit();
			// Unregisters now, so the later call from onDestroy does nothing.
			cleanUpBeforeExit();
			finish();
			overridePendingTransition(R.anim.anim_exit_in, R.anim.anim_exit_out);
			Methods.cancelNotifications(sipService);

		} else {
			// Any other stored value, including none, shows the exit prompt each time.
			rememberMeCheckBox = new CheckBox(this);
			rememberMeCheckBox.setText(R.string.dialer_remember_me);
			currentDialog = new AlertDialog.Builder(this).setTitle(R.string.dialer_menu_exit)
					.setView(rememberMeCheckBox)
					.setPositiveButton(R.string.dialer_minimize, new MinimizeClickListener(this))
					.setNegativeButton(R.string.dialer_menu_exit, new ExitClickListener(this)).show();
		}
	}
}
