/*
 * Pins the mapping that ResultCodes keeps between refusal names and numeric codes. Every name in
 * messages round-trips through codeOf and messageOf, codes start at 1, and text that is not a
 * refusal maps to -1 with no message. A null reply counts as known, so isKnown alone does not
 * prove a named refusal.
 */
package com.welrarel.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.welrarel.exceptions.NetworkException;

import org.junit.Test;

/** The refusal names of the provisioning server and their codes, as AuthManager uses them. */
public class ResultCodesTest {
	@Test
	public void refusalNamesTurnIntoCodesAndBack() {
		// The round trip must hold for every entry, and isKnown must accept each one.
		for (String name : ResultCodes.messages) {
			assertTrue(name, ResultCodes.isKnown(name));
			assertEquals(name, ResultCodes.messageOf(ResultCodes.codeOf(name)));
		}
		// codes count from 1; AuthManager reports 6 for no account and NetworkException's for no answer
		assertEquals(1, ResultCodes.codeOf("WrongOpCode"));
		assertEquals("No Operator Code", ResultCodes.messageOf(6));
		assertEquals("Network Error", ResultCodes.messageOf(new NetworkException().getErrorCode()));
	}

	@Test
	public void grantTextIsNoRefusalAndOtherCodesHaveNoText() {
		assertFalse(ResultCodes.isKnown("sip_host=127.0.0.1\nsip_port=5060"));
		// Matching is case-sensitive: the lowercase spelling is not known.
		assertFalse(ResultCodes.isKnown("permissiondenied"));
		assertNull(ResultCodes.messageOf(0));
		// Codes run from 1 to messages.length, so 0 and length + 1 fall outside that range and
		// give null.
		assertNull(ResultCodes.messageOf(ResultCodes.messages.length + 1));
		// no reply at all counts as known, with code -1 and no text
		assertTrue(ResultCodes.isKnown(null));
		assertNull(ResultCodes.messageOf(ResultCodes.codeOf(null)));
	}

	@Test
	public void otherTextHasCodeMinusOne() {
		assertEquals(-1, ResultCodes.codeOf("sip_host=127.0.0.1"));
	}
}
