package com.welrarel.utils;

import android.content.Context;
import android.os.PowerManager;

/**
 * A partial wake lock that keeps the CPU running while a receiver does its work.
 */
public final class WakeLockHelper {
	private final PowerManager.WakeLock wakeLock;

	public WakeLockHelper(Context context) {
		PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "dialer:cpu");
		wakeLock.setReferenceCounted(false);
	}

	public void acquire() {
		wakeLock.acquire();
	}

	public void release() {
		if (wakeLock.isHeld()) {
			wakeLock.release();
		}
	}
}
