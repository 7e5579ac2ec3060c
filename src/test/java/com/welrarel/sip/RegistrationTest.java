/*
 * Registration tests. From the refused sign-in, a grant points the app at a SIPp registrar, and
 * the dialer's texts must show the outcome. A successful registration shows Registered and the
 * balance, and the uas_403 scenario shows the credentials message. Losing the network shows No
 * Network; when it comes back the app registers again, once the service's wait has been made to
 * look expired.
 */
package com.welrarel.sip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.welrarel.androiddialer.WelrarelDialerActivity;
import com.welrarel.start.Phone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** Registration behind the sign-in, with SIPp as the registrar, seen on the dialer. */
@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {
	Phone phone;
	SipService service;

	@Before
	public void signIn() {
		phone = Peer.refused();
		service = phone.service(SipService.class);
	}

	@After
	public void close() {
		phone.close();
	}

	/**
	 * Polls every text on the dialer for up to 15 s.
	 */
	private boolean dialerShows(String text) {
		return phone.until(() -> Phone.texts(phone.find(WelrarelDialerActivity.class)).contains(text), 15000);
	}

	@Test
	public void registeredShowsStatusAndBalance() throws Exception {
		try (Peer registrar = Peer.server("uas", 18, Peer.MEDIA)) {
			Peer.grant(service);
			assertTrue(dialerShows("Registered"));
			// The balance line must show 12.50 for account 1001.
			assertTrue(dialerShows("12.50"));
			assertTrue(registrar.messages().contains("REGISTER sip:127.0.0.1:" + Peer.SIP));
		}
	}

	@Test
	public void refusedRegistrationShowsWrongCredentials() throws Exception {
		try (Peer registrar = Peer.server("uas_403", 18, Peer.MEDIA)) {
			Peer.grant(service);
			assertTrue(dialerShows("Incorrect user name or password"));
		}
	}

	@Test
	public void networkLossShowsNoNetworkAndItsReturnRegistersAgain() throws Exception {
		try (Peer registrar = Peer.server("uas", 18, Peer.MEDIA)) {
			Peer.grant(service);
			assertTrue(dialerShows("Registered"));
			ConnectivityManager cm = (ConnectivityManager) phone.app.getSystemService(Context.CONNECTIVITY_SERVICE);
			// The connected network info is kept so it can be restored later.
			NetworkInfo up = cm.getActiveNetworkInfo();
			// Clearing the active network and then broadcasting the connectivity change is how the
			// loss reaches the app.
			shadowOf(cm).setActiveNetworkInfo(null);
			phone.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
			assertTrue(dialerShows("No Network"));

			// back after more than the 100 s the service lets pass before it registers anew
			ReflectionHelpers.setField(service, "lastRegisterTime", System.currentTimeMillis() - 101000L);
			shadowOf(cm).setActiveNetworkInfo(up);
			phone.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
			assertTrue(dialerShows("Registered"));
			// Three pieces after splitting on REGISTER sip: means two REGISTER requests are in the
			// trace, the grant's and the one after the network came back.
			assertTrue(phone.until(() -> registrar.messages().split("REGISTER sip:").length == 3, 10000));
			assertEquals(SipEngine.DialerState.STATE_REGISTERED, service.getState());
		}
	}
}
