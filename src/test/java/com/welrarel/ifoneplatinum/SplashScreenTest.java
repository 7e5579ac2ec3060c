/*
 * Starts the app the way the launcher does and checks two paths. By default the splash shows
 * first, binds SipService and hands over to the dialer within 5 s. With app_minimize set, the
 * dialer and the service are there after one step and the splash never appears.
 */
package com.welrarel.ifoneplatinum;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.welrarel.androiddialer.WelrarelDialerActivity;
import com.welrarel.sip.SipService;
import com.welrarel.start.Phone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The app started as the launcher starts it. */
@RunWith(RobolectricTestRunner.class)
public class SplashScreenTest {
	Phone phone;

	@Before
	public void start() {
		phone = new Phone();
	}

	@After
	public void close() {
		phone.close();
	}

	@Test
	public void launchStartsTheServiceAndOpensTheDialerAfterTheSplash() {
		phone.launch();
		// One step lets the splash be created and bind the service, but not yet reach the dialer.
		phone.step();
		SplashScreen splash = phone.find(SplashScreen.class);
		assertNotNull(splash.sipService);
		assertNull(phone.find(WelrarelDialerActivity.class));

		assertTrue(phone.until(() -> phone.find(WelrarelDialerActivity.class) != null, 5000));
		// The splash must be finishing once the dialer has opened.
		assertTrue(splash.isFinishing());
		assertNotNull(phone.find(WelrarelDialerActivity.class).findViewById(R.id.dialer_number_field));
	}

	@Test
	public void minimizedAppOpensTheDialerAtOnce() {
		phone.app.getSharedPreferences("com.welrarel.dialer.pref", 0).edit().putBoolean("app_minimize", true).commit();
		phone.launch();
		phone.step();
		assertNull(phone.find(SplashScreen.class));
		assertNotNull(phone.find(WelrarelDialerActivity.class));
		assertNotNull(phone.service(SipService.class));
	}
}
