/*
 * Receive loop for sessions without a CallState: until stopped is set, it reads each datagram into
 * a fresh 512-byte buffer. While the session is active, it passes the bytes after the 12-byte
 * header to the pipeline whenever the SequenceTracker accepts the sequence number.
 */
package com.welrarel.rtp;

import java.net.DatagramPacket;

final class RtpReceiverTask implements Runnable {
	final RtpSession session;
	
	RtpReceiverTask(RtpSession session) {
		this.session = session;
	}
	
	@Override
	public void run() {
		Thread.currentThread().setName("RtpReceiverThread");
		int len;
		
		while (!this.session.stopped) {
			try {
				byte[] packet = new byte[512];
				DatagramPacket datagram = new DatagramPacket(packet, packet.length);
				// Blocks for up to the 10 s socket timeout. A timeout or any failure, such as a
				// datagram shorter than 12 bytes, is swallowed, and the loop then rechecks
				// stopped.
				session.socket.receive(datagram);
				packet = datagram.getData();
				len = datagram.getLength();

				if (this.session.active) {
					// Big-endian: bytes 2–3 give the sequence (0x01,0x02 is 258) and bytes 4–7
					// give the timestamp.
					int seq = (packet[2] & 0xFF) * 256 + (packet[3] & 0xFF);
					int timestamp = ((packet[4] & 0xFF) << 24) + ((packet[5] & 0xFF) << 16)
							+ ((packet[6] & 0xFF) << 8) + (packet[7] & 0xFF);
					
					if (this.session.sequenceTracker.update(seq)) {
						// skip the 12-byte RTP header
						byte[] payload = new byte[len - 12];
						System.arraycopy(packet, 12, payload, 0, len - 12);
						session.pipeline.sendAudio(payload, len - 12, timestamp, 0);
					}

					// Recorded even when the tracker rejects the packet.
					session.lastSeq = seq;
				}
			} catch (Exception err) {
			}
		}
	}
}
