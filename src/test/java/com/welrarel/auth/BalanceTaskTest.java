/*
 * Checks the dialer's balance line for account 9999, which the balance server does not list. After
 * launch the service is told directly that it is registered, and the balance text must become
 * Unknown account.
 */
package com.welrarel.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.welrarel.androiddialer.WelrarelDialerActivity;
import com.welrarel.ifoneplatinum.R;
import com.welrarel.sip.SipEngine.DialerState;
import com.welrarel.sip.SipService;
import com.welrarel.start.Phone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The balance line on becoming registered for an account the balance stand-in does not list (a
 * listed one is in sip.RegistrationTest).
 */
@RunWith(RobolectricTestRunner.class)
public class BalanceTaskTest {
	private Phone phone;

	@After
	public void close() {
		phone.close();
	}

	@Test
	public void unknownAccountShowsTheErrorText() {
		phone = new Phone();
		// The registered state is injected below by calling onStateChanged directly rather than
		// registering over SIP.
		phone.storeAccount("9999", "");
		phone.app.getSharedPreferences("com.welrarel.dialer.pref", 0).edit().putBoolean("app_minimize", true).commit();
		phone.launch();
		assertTrue(phone.until(() -> phone.find(WelrarelDialerActivity.class) != null, 10000));
		TextView balance = (TextView) phone.find(WelrarelDialerActivity.class).findViewById(R.id.dialer_balance_status);

		phone.service(SipService.class).onStateChanged(DialerState.STATE_REGISTERED, 0);
		// The wait is only for any text to appear, so the assertion sees the first balance reply
		// rather than an empty view.
		phone.until(() -> balance.getText().length() > 0, 10000);
		assertEquals("Unknown account", balance.getText().toString());
	}
}
