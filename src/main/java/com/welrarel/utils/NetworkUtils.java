package com.welrarel.utils;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public final class NetworkUtils {
	private NetworkUtils() {
	}

	/**
	 * True when the active network is connected; false without a manager or an active network.
	 */
	public static boolean isConnected(ConnectivityManager cm) {
		if (cm == null) {
			return false;
		}
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}
}
