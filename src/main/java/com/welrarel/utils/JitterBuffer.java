/*
 * Collects incoming audio packets into a fixed 1280-byte array and wakes the playback thread so it
 * can pull the accumulated bytes in one block.
 */
package com.welrarel.utils;

import com.welrarel.audio.PlaybackThread;

/**
 * Simple implementation of jitter buffer. There is no locking, hence be aware of concurrency.
 * 
 */
public final class JitterBuffer {

	private byte buffer[];
	private final int capacity;
	private int usedLength;
	private PlaybackThread listener;
	private long lastTimestamp;
	private byte[] lastPacket;

	public JitterBuffer(PlaybackThread listener) {
		capacity = 1280;
		this.listener = listener;
		buffer = new byte[capacity];
		usedLength = 0;
	}

	public final void offer(byte[] packet, long timestamp) {
		if(packet == null) {
			return;
		}
		
		lastTimestamp = timestamp;
		lastPacket = packet;
		if(packet.length + usedLength <= capacity) {
			System.arraycopy(packet, 0, buffer, usedLength, packet.length);
			usedLength += packet.length;
		} else {
			// A packet that does not fit is not stored. If audio is already waiting, the listener
			// is woken so a pull can make room.
			if(usedLength != 0) {				
				if(listener != null) {
					listener.wake();
				} else {
					String lossMessage = "jitter loss pkt : " + usedLength + " " + packet.length;
				}
			}
		}
		
		// wake the listener once enough audio has been buffered
		if(usedLength >= 960) {
			if(listener != null) {
				listener.wake();
			}
		}
	}

	/**
	 * Returns the first usedLength bytes through ByteUtils.copyRange and resets the length, so the
	 * next offer writes from index zero again.
	 */
	public final byte[] pull() {
		byte[] ret = ByteUtils.copyRange(buffer, 0, usedLength);
		usedLength = 0;
		return ret;
	}
}
