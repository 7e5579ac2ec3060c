/*
 * Static helpers shared by the SIP and audio code: fixed packet timing and sizes, and hex
 * identifiers drawn from one SecureRandom.
 */
package com.welrarel.utils;

import java.security.SecureRandom;

/**
 * Audio packet sizes and the random identifiers of SIP requests.
 */
public final class BufferConfig {
	/** Audio per RTP packet in ms: three 20 ms codec frames. */
	private static final int PACKET_MS = 60;
	/** Largest encoded 20 ms frame of the codecs in use (PCMU, 160 bytes). */
	private static final int MAX_FRAME_BYTES = 160;
	/**
	 * One shared generator for all identifiers.
	 */
	private static final SecureRandom random = new SecureRandom();

	private BufferConfig() {
	}

	/**
	 * Packet length in ms, a multiple of 20: the a=ptime value offered in the SDP.
	 */
	public static int getPacketTime() {
		return PACKET_MS;
	}

	/**
	 * Payload bytes of the largest audio packet: getPacketTime() / 20 frames of the largest codec.
	 */
	public static int getMaxPacketSize() {
		// 60 / 20 = 3 frames of 160 bytes, so 480.
		return PACKET_MS / 20 * MAX_FRAME_BYTES;
	}

	/**
	 * A From/To tag: 8 random hex digits.
	 */
	public static String generateTag() {
		return toHex(randomBytes(4));
	}

	/**
	 * A Via branch, with the RFC 3261 magic cookie z9hG4bK before 16 random hex digits.
	 */
	public static String generateBranch() {
		return "z9hG4bK" + toHex(randomBytes(8));
	}

	/**
	 * A Call-ID: 16 random hex digits at the local address, e.g. "3f2a...@10.0.0.5".
	 */
	public static String createCallId(String localAddress) {
		String id = toHex(randomBytes(8));
		// An empty local address gives the bare 16-digit id with no '@'.
		return StringUtils.isEmpty(localAddress) ? id : id + "@" + localAddress;
	}

	/**
	 * Lower-case hex, two digits a byte.
	 */
	public static String toHex(byte[] data) {
		StringBuilder sb = new StringBuilder(data.length * 2);
		for (byte b : data) {
			// High nibble first; masking with 0xF drops the sign bits, so byte 0xA5, which is -91
			// as a byte, becomes "a5".
			sb.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
		}
		return sb.toString();
	}

	private static byte[] randomBytes(int n) {
		byte[] b = new byte[n];
		random.nextBytes(b);
		return b;
	}
}
