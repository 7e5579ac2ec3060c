package com.welrarel.utils;

import android.content.Context;
import android.os.PowerManager;

/**
 * Screen handling of the call screen: wakeScreen turns the screen on for a ringing call; while a
 * call is active the proximity sensor turns the screen off at the ear.
 */
@SuppressWarnings("deprecation")
public final class ScreenWakeLock {
	private final PowerManager.WakeLock screenLock;
	private final PowerManager.WakeLock proximityLock;

	public ScreenWakeLock(Context context) {
		PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		screenLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK
				| PowerManager.ACQUIRE_CAUSES_WAKEUP, "dialer:screen");
		screenLock.setReferenceCounted(false);
		proximityLock = powerManager.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "dialer:proximity");
		proximityLock.setReferenceCounted(false);
	}

	public void wakeScreen() {
		screenLock.acquire();
	}

	public void setCallActive(boolean active) {
		if (active) {
			proximityLock.acquire();
		} else if (proximityLock.isHeld()) {
			proximityLock.release();
		}
	}

	/** The screen may go off again once the call screen is left. */
	public void pause() {
		if (screenLock.isHeld()) {
			screenLock.release();
		}
	}

	public void release() {
		pause();
		setCallActive(false);
	}
}
