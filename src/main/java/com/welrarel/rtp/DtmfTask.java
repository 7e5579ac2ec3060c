/*
 * Sends one DTMF frame, the digit followed by three fixed bytes, on its own thread. With no
 * CallState it sends the frame at once; otherwise it queues it, in the same way RtpSession.onAudio
 * does.
 */
package com.welrarel.rtp;

final class DtmfTask implements Runnable {
	final RtpSession session;
	final byte digit;
	
	DtmfTask(RtpSession session, byte digit) {
		this.session = session;
		this.digit = digit;
	}
	
	@Override
	public void run() {
		Thread.currentThread().setName("DtmfThread");
		byte[] payload = new byte[] { this.digit, 0x0A, 0x06, 0x40 };
		
		if (this.session.callState == null) {
			this.session.sender.sendFrame(payload, this.session.remoteAddress, this.session.remotePort, true);
		} else {
			this.session.sender.queueFrame(payload, this.session.remoteAddress, this.session.remotePort, true);
		}
	}
}
