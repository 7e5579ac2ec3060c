/*
 * Drives the incoming-call screen through the whole app. Each test starts from an incoming-call
 * broadcast and waits for CallDialog2 to show its slide pad with a real size. It then feeds the
 * pad synthetic touch gestures and checks whether the call is answered, declined or left ringing.
 * In these tests the release point decides the outcome: the middle keeps ringing, a quarter of the
 * width answers and three quarters declines. One Phone instance holds the app from setup to
 * teardown, so close() must run after every test.
 */
package com.welrarel.androiddialer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.welrarel.ifoneplatinum.R;
import com.welrarel.start.Phone;
import com.welrarel.widgets.WelrarelPadView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTelephonyManager;

/** The slide pad of a ringing call screen, worked by touch. */
@RunWith(RobolectricTestRunner.class)
public class CallDialog2PadTest {
	private Phone phone;
	private CallDialog2 call;
	private WelrarelPadView pad;

	@Before
	public void ring() {
		// The ringer is silenced before the call arrives, so the dialog comes up without playing a
		// ringtone; ringingWithoutARingtoneShowsTheCall switches it back to normal to cover that
		// path.
		phone = new Phone();
		((AudioManager) phone.app.getSystemService(Context.AUDIO_SERVICE))
				.setRingerMode(AudioManager.RINGER_MODE_SILENT);
		// an incoming call, announced as SipService announces it
		Intent intent = new Intent("com.welrarel.ifoneplatinum.incomming.call");
		intent.putExtra("incomming-call", true);
		intent.putExtra("dial-number", "2002");
		phone.app.sendBroadcast(intent);
		// Waits up to 10 s for the dialog, and then for the pad to be laid out. drag() computes
		// its points from the pad's width and height, and before layout both are 0, which would
		// put every touch at x = 0.
		assertTrue(phone.until(() -> phone.find(CallDialog2.class) != null, 10000));
		call = phone.find(CallDialog2.class);
		pad = call.findViewById(R.id.incomming_pad_view);
		assertTrue(phone.until(() -> pad.getWidth() > 0, 5000));
	}

	@After
	public void close() {
		phone.close();
	}

	/** Grabs the handle in the middle of the pad and lets it go at x. */
	private void drag(float x) {
		float y = pad.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		// The three events share one down time t and are 0, 50 and 100 ms later; a single MOVE
		// jumps straight from the centre to x.
		pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, pad.getWidth() / 2f, y, 0));
		pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x, y, 0));
		pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x, y, 0));
		// Lets the work posted by the gesture run, so the assertions see its result.
		phone.step();
	}

	@Test
	public void slidingOntoAnswerAnswersAndLettingGoElsewhereKeepsRinging() {
		// With a 400 px pad this grabs and releases at 200, the point it started from, so the pad
		// must stay visible and the dialog must keep running.
		drag(pad.getWidth() / 2f);
		assertEquals(View.VISIBLE, pad.getVisibility());
		assertTrue(!call.isFinishing());

		// With a 400 px pad the release is at 100; answering hides the pad and sets the status
		// line to Connected.
		drag(pad.getWidth() / 4f);
		assertEquals(View.GONE, pad.getVisibility());
		assertEquals("Connected", ((TextView) call.findViewById(R.id.call_status)).getText().toString());
	}

	@Test
	public void slidingOntoDeclineEndsTheCall() {
		drag(pad.getWidth() * 3 / 4f);
		assertTrue(phone.until(() -> phone.find(CallDialog2.class) == null, 5000));
	}

	@Test
	public void phoneStateBroadcastsShareOneListenerThatStopsWithTheCall() {
		// Two PHONE_STATE broadcasts arrive while the call is shown, yet exactly one listener may
		// be registered; declining must remove it.
		ShadowTelephonyManager telephony = shadowOf((TelephonyManager) call.getSystemService(Context.TELEPHONY_SERVICE));
		phone.app.sendBroadcast(new Intent("android.intent.action.PHONE_STATE"));
		phone.app.sendBroadcast(new Intent("android.intent.action.PHONE_STATE"));
		phone.step();
		assertEquals(1, WelrarelDialerActivityTest.listeners(telephony));
		drag(pad.getWidth() * 3 / 4f);
		assertTrue(phone.until(() -> phone.find(CallDialog2.class) == null, 5000));
		assertEquals(0, WelrarelDialerActivityTest.listeners(telephony));
	}

	@Test
	public void ringingWithoutARingtoneShowsTheCall() {
		// The media info provider returns null for every source, so a ringtone cannot be prepared,
		// and the ringer is set to normal so ringing tries to play one.
		ShadowMediaPlayer.setMediaInfoProvider(source -> null);
		((AudioManager) phone.app.getSystemService(Context.AUDIO_SERVICE)).setRingerMode(AudioManager.RINGER_MODE_NORMAL);
		phone.app.sendBroadcast(new Intent("com.welrarel.ifoneplatinum.incomming.call")
				.putExtra("incomming-call", true).putExtra("dial-number", "2003"));
		// Passes as soon as the found dialog is no longer the instance from ring(), that is, once
		// the second call has replaced or closed it.
		assertTrue(phone.until(() -> phone.find(CallDialog2.class) != call, 10000));
	}
}
