/*
 * Shows a splash layout with a dropping logo, starts and binds the SIP service, and after a delay
 * hands over to the dialer activity. If a stored minimize flag is set, it skips the splash and
 * opens the dialer at once. If it was launched with the brought-to-front flag, it simply finishes.
 * A SplashConnection fills the public sipService field once binding completes. A SplashTimer
 * thread reads backPressed to decide whether to move on.
 */
package com.welrarel.ifoneplatinum;

import android.app.Activity;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.welrarel.androiddialer.WelrarelDialerActivity;
import com.welrarel.sip.SipService;

/**
* The Class SplashScreen.
*/
public class SplashScreen extends Activity {

	/**
	 * Volatile because onBackPressed writes it on the UI thread while the SplashTimer thread reads
	 * it after its sleep.
	 */
	public volatile boolean backPressed = false;

	private ImageView logoView;

	/** The splash timer thread. */
	private Thread splashThread;

	public SipService sipService = null;
	private ServiceConnection serviceConnection = new SplashConnection(this);

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	protected void onDestroy() {
		try {
			// unbindService throws when this connection was never bound, which is the case on the
			// brought-to-front and minimized paths; swallowing it lets super.onDestroy still run.
			unbindService(serviceConnection);
		} catch (Exception e) {

		}
		super.onDestroy();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
			finish();
		} else {
			setContentView(R.layout.splash_screen_layout);

			overridePendingTransition(R.anim.anim_in, R.anim.anim_out);
			final SharedPreferences sharedPreferences = getSharedPreferences(
					"com.welrarel.dialer.pref", MODE_PRIVATE);
			boolean isMinimized = sharedPreferences.getBoolean(
					"app_minimize", false);
			if (!isMinimized) {

				Intent serviceIntent = new Intent(SplashScreen.this,
						SipService.class);
				startService(serviceIntent);
				// Flags of 0 mean the bind does not create the service; the startService call just
				// before it does that, so the service also outlives this activity's binding.
				bindService(serviceIntent, serviceConnection, 0);
				logoView = (ImageView) findViewById(R.id.welrarel_logo);

				Animation myAnim = null;

				myAnim = AnimationUtils.loadAnimation(this,
						R.anim.anim_logo_drop);

				logoView.setAnimation(myAnim);
				splashThread = new SplashTimer(this);

				splashThread.start();

			} else {
				final Intent intent = new Intent(SplashScreen.this,
						WelrarelDialerActivity.class);

				startActivity(intent);
				finish();
				overridePendingTransition(R.anim.anim_exit_in,
						R.anim.anim_exit_out);
			}
		}

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onBackPressed()
	 */
	@Override
	public void onBackPressed() {
		backPressed = true;
		splashThread = null;
		super.onBackPressed();
	}
}
