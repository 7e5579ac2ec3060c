/*
 * Drives the sign-in end to end on a Robolectric phone that was launched with account 1001. Each
 * test reads the dialer's account status once it has left the passing texts. The refusal case
 * waits past the empty, Authenticating and Unregistered texts. The no-answer case first waits for
 * that same outcome, then points the cached provisioning address elsewhere and broadcasts an
 * account change to force a second sign-in. The last test builds a SipEngine directly and checks
 * that a VpnKeepAlive built with a null first argument starts failed and can still be stopped.
 */
package com.welrarel.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import com.welrarel.androiddialer.WelrarelDialerActivity;
import com.welrarel.ifoneplatinum.R;
import com.welrarel.sip.SipAccount;
import com.welrarel.sip.SipEngine;
import com.welrarel.start.Phone;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Sign-in as the app joins it: launched with an account, SipService runs RegisterThread, whose
 * AuthManager finds the provisioning host through dnsmasq and asks the provisioning stand-in;
 * the dialer shows the outcome as its account status.
 */
@RunWith(RobolectricTestRunner.class)
public class AuthManagerTest {
	private Phone phone;
	private WelrarelDialerActivity dialer;

	@Before
	public void launchWithAccount() {
		phone = new Phone();
		phone.storeAccount("1001", "secret");
		// Setting app_minimize before launch makes the dialer open without the splash, so the wait
		// below only has to cover startup.
		phone.app.getSharedPreferences("com.welrarel.dialer.pref", 0).edit().putBoolean("app_minimize", true).commit();
		phone.launch();
		// The lambda assigns dialer as a side effect, so the field is set the first time the
		// activity is found.
		assertTrue(phone.until(() -> (dialer = phone.find(WelrarelDialerActivity.class)) != null, 10000));
	}

	@After
	public void close() {
		phone.close();
	}

	/**
	 * Polls for up to 20 s until the status shows a text not in passing, then returns whatever it
	 * shows; on timeout the last passing text comes back and the caller's assertEquals reports it.
	 */
	private String accountStatusOnceItIsNot(String... passing) {
		TextView status = (TextView) dialer.findViewById(R.id.dialer_account_status);
		phone.until(() -> !Arrays.asList(passing).contains(status.getText().toString()), 20000);
		return status.getText().toString();
	}

	@Test
	public void refusedSignInShowsTheRefusal() {
		assertEquals("PermissionDenied", accountStatusOnceItIsNot("", "Authenticating", "Unregistered"));
	}

	@Test
	public void noAnswerShowsNetworkError() {
		accountStatusOnceItIsNot("", "Authenticating", "Unregistered");
		// The cached address of the provisioning host becomes one where nothing listens on its
		// port; an account change signs in again from the cache.
		phone.app.getSharedPreferences("PREF_AUTH", 0).edit().putString("provisioning.dialer.test", "127.0.0.2").commit();
		phone.app.sendBroadcast(new Intent("com.welrarel.ifoneplatinum.dialer.credential.changed"));
		// PermissionDenied joins the passing texts because the first sign-in left it shown, so the
		// wait ends only on the second sign-in's outcome.
		assertEquals("Network Error", accountStatusOnceItIsNot("", "Authenticating", "Unregistered", "PermissionDenied"));
	}

	@Test
	public void keepAliveThatFailedEarlyStopsQuietly() {
		SipEngine engine = new SipEngine(phone.app, new SipAccount("33133", "1001", "secret", "", ""), null, null);
		try {
			// Built with null as its first argument, the keep-alive must report failed at once,
			// and stop must still return without throwing.
			VpnKeepAlive keepAlive = new VpnKeepAlive(null, engine);
			assertTrue(keepAlive.failed);
			keepAlive.stop();
		} finally {
			// The transport is stopped in finally so it does not outlive the test when an
			// assertion fails.
			engine.getTransport().stop();
		}
	}
}
