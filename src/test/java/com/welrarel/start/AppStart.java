/*
 * Starts the whole app under Robolectric through Phone and keeps it running for a set number of
 * seconds, optionally with an account already stored.
 */
package com.welrarel.start;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start, not a test (its name is outside surefire's default includes): the app runs
 * from SplashScreen as the launcher starts it, with {@link Phone} doing the host's part, for
 * welrarel.start.seconds (default 30). Each screen that opens is printed and saved as a PNG under
 * the build directory's screens/. With welrarel.start.user and .password set, the app starts as
 * after an earlier run whose first run and account settings stored that account, so it goes on
 * to the sign-in; without them it stops at the first-run dialog. Run: bash stubs/start.sh
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	@Test
	public void start() {
		Phone phone = new Phone();
		// build.dir falls back to "target" when the property is unset.
		phone.screens = new File(System.getProperty("build.dir", "target"), "screens");
		String user = System.getProperty("welrarel.start.user", "");
		if (!user.isEmpty()) {
			// Must run before launch so the splash screen already finds the stored account.
			phone.storeAccount(user, System.getProperty("welrarel.start.password", ""));
		}
		phone.launch();
		// The condition never holds, so this steps for the full time: welrarel.start.seconds ×
		// 1000 ms, 30 000 ms by default.
		phone.until(() -> false, 1000L * Long.getLong("welrarel.start.seconds", 30));
		phone.close();
	}
}
