/*
 * Tests the dialer screen the way the app opens it, through Phone with SipService bound. They
 * drive SipService callbacks, the dial pad, the dialogs and the popup menu, and check the text,
 * broadcasts, preferences and started activities that result. Dialer settings live in two places:
 * the "com.welrarel.dialer.pref" file (first_run, app_minimize) and the default preferences read
 * through AccountPreference. Before each test the SettingsStore singleton is cleared and a new
 * Phone is built; every test then calls dialer() first, so the launch sees the flags it wrote.
 */
package com.welrarel.androiddialer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.CallLog.Calls;
import android.telephony.TelephonyManager;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.welrarel.calllog.CallLogItem;
import com.welrarel.calllog.SettingsStore;
import com.welrarel.ifoneplatinum.R;
import com.welrarel.sip.SipEngine.DialerState;
import com.welrarel.sip.SipService;
import com.welrarel.start.Phone;

import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The dialer screen started by the app itself (SplashScreen, SipService bound) in the phone. */
@RunWith(RobolectricTestRunner.class)
public class WelrarelDialerActivityTest {
	Phone phone;
	SharedPreferences dialerPrefs;

	@Before
	public void start() {
		// Clears the cached singleton so a store built by an earlier test, holding its context and
		// values, is not reused.
		ReflectionHelpers.setStaticField(SettingsStore.class, "instance", null);
		phone = new Phone();
		dialerPrefs = phone.app.getSharedPreferences("com.welrarel.dialer.pref", 0);
	}

	@After
	public void close() {
		phone.close();
	}

	/** The dialer, opened at once by a minimized app, once its service is bound. */
	private WelrarelDialerActivity dialer(boolean firstRun) {
		// Written with commit() before launch, so the app reads these flags when it starts.
		dialerPrefs.edit().putBoolean("app_minimize", true).putBoolean("first_run", firstRun).commit();
		phone.launch();
		// Waits up to 5 s for both the activity and its bound sipService; tests that call into the
		// service need the binding in place.
		assertTrue(phone.until(() -> phone.find(WelrarelDialerActivity.class) != null
				&& phone.find(WelrarelDialerActivity.class).sipService != null, 5000));
		return phone.find(WelrarelDialerActivity.class);
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static void press(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		// Clicks are followed by an idle of the main looper, so dialogs opened or dismissed by the
		// click are settled before the next lookup.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void firstRunStoresDefaultsAndOperatorCodeThenOpensAccountSetup() {
		WelrarelDialerActivity dialer = dialer(true);
		AlertDialog welcome = ShadowAlertDialog.getLatestAlertDialog();
		press(welcome, DialogInterface.BUTTON_POSITIVE);
		// Accepting the welcome dialog must clear first_run and store the defaults: the operator
		// code, exit behaviour "0", echo cancel "0" and silent mode on.
		phone.step();

		assertFalse(dialerPrefs.getBoolean("first_run", true));
		assertEquals("33133", AccountPreference.getOperatorCode(dialer));
		assertEquals("0", AccountPreference.getStringPref(dialer, R.string.exit_bhv_key));
		assertEquals("0", AccountPreference.getStringPref(dialer, R.string.echo_cancel_key));
		assertTrue(AccountPreference.getBooleanPref(dialer, R.string.silent_mode_key));

		// no account yet: the prompt opens the account settings
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		// The account prompt must be a new dialog, not the welcome one still being the latest.
		assertTrue(prompt != welcome && prompt.isShowing());
		press(prompt, DialogInterface.BUTTON_POSITIVE);
		assertTrue(phone.until(() -> phone.find(AccountPreference.class) != null, 2000));
	}

	@Test
	public void eachDialerStateShowsItsText() {
		WelrarelDialerActivity dialer = dialer(false);
		SipService service = phone.service(SipService.class);
		// Each state is fed in turn, and the status text must follow at once; FORBIDDEN and
		// UNREGISTERED both show "Unregistered".
		Object[][] shown = {
				{ DialerState.STATE_REGISTERING, "Registering" },
				{ DialerState.STATE_REGISTERED, "Registered" },
				{ DialerState.STATE_FORBIDDEN, "Unregistered" },
				{ DialerState.STATE_UNREGISTERED, "Unregistered" },
				{ DialerState.STATE_NO_NETWORK, "No Network" },
				{ DialerState.STATE_AUTHENTICATING, "Authenticating" },
				{ DialerState.STATE_CONNECTING, "Connecting" },
				{ DialerState.STATE_NETWORK_ERROR, "Network Error" } };
		for (Object[] s : shown) {
			service.onStateChanged((DialerState) s[0], 0);
			// Service callbacks update the screen through posted work, so each one needs a step
			// before its text is read.
			phone.step();
			assertEquals(s[1], text(dialer, R.id.dialer_account_status));
			if (s[0] == DialerState.STATE_FORBIDDEN) {
				assertEquals("Incorrect user name or password", text(dialer, R.id.dialer_call_status));
			}
		}
		// The last state fed is NETWORK_ERROR, which must leave the dialer marked as not
		// registered.
		assertFalse(dialer.registered);

		// a sign-in error shows the service's text; a server text shows on the call line
		service.onError("Account expired");
		phone.step();
		assertEquals("Account expired", text(dialer, R.id.dialer_account_status));
		service.onIncoming("CALL LIMIT EXCEED");
		phone.step();
		assertEquals("CALL LIMIT EXCEED", text(dialer, R.id.dialer_call_status));
	}

	private Intent lastCallBroadcast() {
		Intent last = null;
		// Scans every broadcast Robolectric recorded and keeps the last with the incoming-call
		// action; it returns null when none was sent.
		for (Intent i : shadowOf(phone.app).getBroadcastIntents()) {
			if ("com.welrarel.ifoneplatinum.incomming.call".equals(i.getAction())) {
				last = i;
			}
		}
		return last;
	}

	@Test
	public void callButtonSendsTheNumberAsOutgoingCallAndNothingWithoutNumber() {
		WelrarelDialerActivity dialer = dialer(false);
		// Registering first means the call button reaches its number check instead of stopping on
		// the account state.
		phone.service(SipService.class).onStateChanged(DialerState.STATE_REGISTERED, 0);
		phone.step();

		dialer.findViewById(R.id.dialer_call_button).performClick();
		// With no number there must be no dialog and no call broadcast, only the "no number"
		// toast.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(dialer.getString(R.string.dialer_no_number), ShadowToast.getTextOfLatestToast());
		assertNull(lastCallBroadcast());

		// Pressing 5, 0 and 1 builds "501"; the positive button of the call dialog sends it as a
		// call.
		for (int id : new int[] { R.id.dialer_button_5, R.id.dialer_button_0, R.id.dialer_button_1 }) {
			dialer.findViewById(id).performClick();
		}
		dialer.findViewById(R.id.dialer_call_button).performClick();
		press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		Intent call = lastCallBroadcast();
		assertNotNull(call);
		assertEquals("501", call.getStringExtra("dial-number"));
		// The default of true makes this fail both when the extra is missing and when it says
		// incoming.
		assertFalse(call.getBooleanExtra("incomming-call", true));
	}

	@Test
	public void mobileCallFromTheDialerIsLoggedWhenItEnds() {
		WelrarelDialerActivity dialer = dialer(false);
		phone.service(SipService.class).onStateChanged(DialerState.STATE_REGISTERED, 0);
		phone.step();
		dialer.dialPad.setNumber("4155550100");
		dialer.findViewById(R.id.dialer_call_button).performClick();
		// The neutral button hands the number to the system dialler as a tel: URI instead of
		// calling through SipService.
		press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEUTRAL);
		assertEquals("tel:4155550100", shadowOf(dialer).peekNextStartedActivity().getDataString());

		// Android's call log holds the call's row; the phone turns OFFHOOK and then broadcasts it,
		// turns IDLE at the end and broadcasts that
		ShadowContentResolver.registerProviderInternal("call_log", new Phone.EmptyProvider() {
			@Override
			public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
				MatrixCursor rows = new MatrixCursor(new String[] { Calls.NUMBER, Calls.DURATION, Calls.DATE });
				rows.addRow(new Object[] { "4155550100", 73, 1765800000000L });
				return rows;
			}
		});
		ShadowTelephonyManager telephony = shadowOf((TelephonyManager) dialer.getSystemService(Context.TELEPHONY_SERVICE));
		// OFFHOOK and then IDLE, each followed by a PHONE_STATE broadcast and a step, are what end
		// the pending mobile call and write it to the log.
		telephony.setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
		phone.app.sendBroadcast(new Intent("android.intent.action.PHONE_STATE"));
		phone.step();
		telephony.setCallState(TelephonyManager.CALL_STATE_IDLE);
		phone.app.sendBroadcast(new Intent("android.intent.action.PHONE_STATE"));
		phone.step();
		CallLogItem logged = dialer.callLog.getLastCall();
		assertEquals("4155550100", logged.getNumber());
		// The provider's 73 seconds are stored as milliseconds: 73 × 1000 = "73000".
		assertEquals("73000", logged.getDuration());
		assertEquals("1765800000000", logged.getDate());
		assertEquals(CallLogItem.TYPE_OUTGOING, logged.getType());
		assertFalse(dialer.nativeCallPending);
		// the broadcasts share one listener, which stops with the dialer
		assertEquals(1, listeners(telephony));
		dialer.cleanUpBeforeExit();
		assertEquals(0, listeners(telephony));
	}

	static int listeners(ShadowTelephonyManager telephony) {
		// Reads the size of the shadow's private phoneStateRegistrations map by reflection; it
		// counts registered phone-state listeners, and CallDialog2PadTest uses it too.
		return ((Map<?, ?>) ReflectionHelpers.getField(telephony, "phoneStateRegistrations")).size();
	}

	@Test
	public void callLogResultFillsTheDialPadAndAccountChangeReregisters() {
		WelrarelDialerActivity dialer = dialer(false);
		dialer.findViewById(R.id.dialer_menu_button).performClick();
		PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
		// Menu item 0 must open CallLogActivity2 for a result; the number returned as "log-data"
		// is copied into the dial pad.
		shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().getItem(0));
		ShadowActivity.IntentForResult log = shadowOf(dialer).getNextStartedActivityForResult();
		assertEquals(CallLogActivity2.class.getName(), log.intent.getComponent().getClassName());

		shadowOf(dialer).receiveResult(log.intent, Activity.RESULT_OK, new Intent().putExtra("log-data", "4155550100"));
		assertEquals("4155550100", dialer.dialPad.getNumber());

		// Menu item 2 must open AccountPreference for a result; a result with pref_changed set
		// must end with a credential-changed broadcast.
		shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().getItem(2));
		ShadowActivity.IntentForResult settings = shadowOf(dialer).getNextStartedActivityForResult();
		assertEquals(AccountPreference.class.getName(), settings.intent.getComponent().getClassName());
		shadowOf(dialer).receiveResult(settings.intent, Activity.RESULT_OK, new Intent().putExtra("pref_changed", true));
		List<Intent> sent = shadowOf(phone.app).getBroadcastIntents();
		assertEquals("com.welrarel.ifoneplatinum.dialer.credential.changed", sent.get(sent.size() - 1).getAction());
	}

	private void exitBehaviour(String value) {
		// Stores the remembered exit choice in the default preferences under exit_bhv_key; the
		// tests use "0" to ask, "1" to minimize and "2" to exit.
		PreferenceManager.getDefaultSharedPreferences(phone.app).edit()
				.putString(phone.app.getString(R.string.exit_bhv_key), value).commit();
	}

	@Test
	public void backAsksAndExitWithRememberMeStoresTheChoiceAndStopsTheEngine() {
		exitBehaviour("0");
		WelrarelDialerActivity dialer = dialer(false);
		dialer.onBackPressed();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		// The negative button is the exit choice; with remember-me checked it must also store "2"
		// so the next back press does not ask.
		dialer.rememberMeCheckBox.setChecked(true);
		press(ask, DialogInterface.BUTTON_NEGATIVE);

		assertTrue(dialer.isFinishing());
		assertEquals("2", AccountPreference.getStringPref(dialer, R.string.exit_bhv_key));
		assertFalse(dialerPrefs.getBoolean("app_minimize", true));
		// Exiting must clear app_minimize and make SipService stop itself.
		assertTrue(shadowOf(phone.service(SipService.class)).isStoppedBySelf());
	}

	@Test
	public void backFollowsTheRememberedChoiceWithoutAsking() {
		// "1": minimize, the engine keeps running
		exitBehaviour("1");
		WelrarelDialerActivity dialer = dialer(false);
		dialer.onBackPressed();
		assertTrue(dialer.isFinishing());
		assertTrue(dialerPrefs.getBoolean("app_minimize", false));
		assertFalse(shadowOf(phone.service(SipService.class)).isStoppedBySelf());
		// Lets the finished dialer settle before the next launch; dialer() writes app_minimize as
		// true again, so the check after exit proves the exit cleared it.
		phone.step();

		// "2": exit, the engine stops
		exitBehaviour("2");
		dialer = dialer(false);
		dialer.onBackPressed();
		assertTrue(dialer.isFinishing());
		assertFalse(dialerPrefs.getBoolean("app_minimize", true));
		assertTrue(shadowOf(phone.service(SipService.class)).isStoppedBySelf());
		// With a remembered choice, back must not show any dialog.
		assertTrue(ShadowDialog.getShownDialogs().isEmpty());
	}
}
