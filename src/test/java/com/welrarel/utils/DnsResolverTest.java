package com.welrarel.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** DnsResolver against the dnsmasq stand-in on 127.0.0.1 (welrarel.dns1/dns2 point there). */
@RunWith(RobolectricTestRunner.class)
public class DnsResolverTest {
	private final SharedPreferences prefs = RuntimeEnvironment.getApplication()
			.getSharedPreferences("PREF_AUTH", Context.MODE_PRIVATE);

	@Test
	public void resolvesTheProvisioningHostAndCachesIt() {
		assertEquals("127.0.0.1", new DnsResolver("provisioning.dialer.test", prefs).resolve());
		// The answer is cached with the host name itself as the key.
		assertEquals("127.0.0.1", prefs.getString("provisioning.dialer.test", null));
	}

	@Test
	public void givesBackTheNameWhenNobodyAnswersIt() {
		// With no answer, resolve returns the name it was given and caches nothing.
		assertEquals("nobody.dialer.test", new DnsResolver("nobody.dialer.test", prefs).resolve());
		assertFalse(prefs.contains("nobody.dialer.test"));
	}

	@Test
	public void lookupsLeaveNoSocketOpen() {
		// /proc/self/fd lists the process's open descriptors. Ten lookups may add fewer than five,
		// which leaves slack for descriptors opened elsewhere.
		int before = new File("/proc/self/fd").list().length;
		for (int i = 0; i < 10; i++) {
			new DnsResolver("provisioning.dialer.test", prefs).resolve();
		}
		assertTrue(new File("/proc/self/fd").list().length < before + 5);
	}
}
