/*
 * Small static helpers: null-tolerant string checks and UTF-8 decoding, range copies, audio setup
 * before and during a call, and a device type from the CPU ABI. The audio mode comes from the
 * stored SettingsStore setting when a store exists.
 */
package com.welrarel.utils;

import android.media.AudioManager;
import android.os.Build;

import com.welrarel.calllog.SettingsStore;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public final class ByteUtils {
	private ByteUtils() {
	}

	/**
	 * True for null and for "".
	 */
	public static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}

	/**
	 * The bytes as UTF-8 text; null gives "".
	 */
	public static String toText(byte[] data) {
		// Decoded as UTF-8 whatever the platform's default charset.
		return data == null ? "" : new String(data, StandardCharsets.UTF_8);
	}

	/**
	 * A copy of data[from, to).
	 */
	public static byte[] subBytes(byte[] data, int from, int to) {
		// Arrays.copyOfRange: a from past data.length throws, and a to past the end pads with
		// zeros, e.g. 3 bytes copied from 1 to 5 give 4 bytes, the last two 0.
		return Arrays.copyOfRange(data, from, to);
	}

	/**
	 * A copy of data[from, to).
	 */
	public static byte[] slice(byte[] data, int from, int to) {
		return Arrays.copyOfRange(data, from, to);
	}

	/**
	 * A copy of data[from, to).
	 */
	public static byte[] copyRange(byte[] data, int from, int to) {
		return Arrays.copyOfRange(data, from, to);
	}

	/**
	 * Audio for a call: the mode chosen by the audio mode setting, speaker off.
	 */
	public static void applyAudioSettings(AudioManager am) {
		am.setMode(callAudioMode());
		am.setSpeakerphoneOn(false);
	}

	/**
	 * Audio for the waiting tone before the call connects: the call's mode, speaker off, so the
	 * tone plays in the earpiece.
	 */
	public static void prepareAudio(AudioManager am) {
		applyAudioSettings(am);
	}

	/**
	 * Audio mode setting "2" uses MODE_IN_CALL; "1" (and no setting) MODE_IN_COMMUNICATION.
	 */
	private static int callAudioMode() {
		SettingsStore settings = SettingsStore.getExistingInstance();
		// Compared with VALUE_TWO, so any other value, "1" included, gives MODE_IN_COMMUNICATION.
		if (settings != null && SettingsStore.VALUE_TWO.equals(settings.getAudioMode())) {
			return AudioManager.MODE_IN_CALL;
		}
		return AudioManager.MODE_IN_COMMUNICATION;
	}

	/**
	 * From the device's first ABI: 1 armeabi, 2 armeabi-v7a, 3 x86 or x86_64, 4 arm64-v8a, 0
	 * other. Type 3 defaults to audio mode "2".
	 */
	public static int getCpuType() {
		// An empty ABI list reads as "" and falls through to 0.
		String abi = Build.SUPPORTED_ABIS.length > 0 ? Build.SUPPORTED_ABIS[0] : "";
		// A prefix test, so both "x86" and "x86_64" give 3; the other types need exact matches.
		if (abi.startsWith("x86")) {
			return 3;
		} else if (abi.equals("armeabi-v7a")) {
			return 2;
		} else if (abi.equals("armeabi")) {
			return 1;
		} else if (abi.equals("arm64-v8a")) {
			return 4;
		}
		return 0;
	}

	/**
	 * The same device type as getCpuType.
	 */
	public static int getDeviceType() {
		return getCpuType();
	}
}
