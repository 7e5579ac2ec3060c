/*
 * Covers the encrypted sign-in path when it fails. With encryptedMode forced on through
 * reflection, a grant must leave SipService in its network-error state. That holds both when
 * VpnClient cannot be built and when an AuthResult is present but the engine cannot be built from
 * it.
 */
package com.welrarel.sip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.welrarel.androiddialer.WelrarelDialerActivity;
import com.welrarel.auth.AuthResult;
import com.welrarel.auth.VpnClient;
import com.welrarel.calllog.CallState;
import com.welrarel.calllog.CodecInfo;
import com.welrarel.sip.SipEngine.DialerState;
import com.welrarel.start.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The encrypted transport cannot run: the native library gives no key text, so VpnClient cannot
 * be built (the RuntimeException AuthManager.setUpTransport catches), a grant leaves no AuthResult,
 * and SipService in encrypted mode ends in its network-error state, shown on the dialer.
 */
@RunWith(RobolectricTestRunner.class)
public class EncryptedTransportTest {
	@Test
	public void encryptedModeWithoutKeyTextEndsInNetworkError() {
		Phone phone = Peer.refused();
		try {
			SipService service = phone.service(SipService.class);
			// The constructor throwing confirms the condition the rest of the test relies on.
			assertThrows(RuntimeException.class, () -> new VpnClient(phone.app));
			// There is no AuthResult before the grant, so the grant below finds none.
			assertNull(service.connectionManager.getAuthResult());
			// what onCreate reads from the encryption_enabled setting
			ReflectionHelpers.setField(service, "encryptedMode", true);
			Peer.grant(service);
			assertEquals(DialerState.STATE_NETWORK_ERROR, service.getState());
			assertTrue(phone.until(() -> Phone.texts(phone.find(WelrarelDialerActivity.class)).contains("Network Error"), 5000));
			// No engine is left after the failure, so getEngine returns null here.
			assertNull(service.getEngine());
		} finally {
			phone.close();
		}
	}

	/** A grant whose engine cannot be built (its cipher is not found) ends in Network Error, not in Connecting. */
	@Test
	public void engineThatCannotBeBuiltEndsInNetworkError() {
		Phone phone = Peer.refused();
		try {
			SipService service = phone.service(SipService.class);
			CallState profile = new CallState();
			profile.setHostName("127.0.0.1");
			// An AuthResult is built through its CallState and CodecInfo constructor and placed in
			// connectionManager, so the grant reaches engine construction instead of stopping at a
			// missing result.
			ReflectionHelpers.setField(service.connectionManager, "authResult", ReflectionHelpers.callConstructor(
					AuthResult.class, ClassParameter.from(CallState.class, profile),
					ClassParameter.from(CodecInfo.class, new CodecInfo())));
			ReflectionHelpers.setField(service, "encryptedMode", true);
			Peer.grant(service);
			// The state is read as soon as grant returns, with no stepping in between.
			assertEquals(DialerState.STATE_NETWORK_ERROR, service.getState());
		} finally {
			phone.close();
		}
	}
}
