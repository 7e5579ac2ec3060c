/*
 * Media session for one call, moving audio between an AudioEngine and a PacketSender in one of two
 * modes, fixed by whether a CallState is given. Without one, it owns a UDP socket with a 10 s read
 * timeout, sends frames directly, can find its public endpoint by STUN and runs RtpReceiverTask.
 * With one, it has no socket, queues outgoing frames and takes its address and ports from the
 * CallState. start() sets up once, notifies the SipSession and starts the engine; incoming audio
 * then comes from the receiver thread or handleRtpPacket.
 */
package com.welrarel.rtp;

import android.content.Context;
import android.media.AudioManager;

import com.welrarel.audio.AudioEngine;
import com.welrarel.audio.PacketSender;
import com.welrarel.audio.SequenceTracker;
import com.welrarel.callback.DataListener;
import com.welrarel.calllog.CallState;
import com.welrarel.sip.SipSession;
import com.welrarel.stun.StunClient;
import com.welrarel.utils.BufferConfig;
import com.welrarel.utils.ByteUtils;

import de.javawi.jstun.test.DiscoveryInfo;

import java.net.DatagramSocket;
import java.net.SocketException;

public final class RtpSession implements DataListener {
	AudioEngine pipeline;
	String remoteAddress;
	int remotePort;
	DatagramSocket socket;
	private byte[] sendBuffer;
	PacketSender sender;
	private Context context;
	private boolean started;

	SequenceTracker sequenceTracker;
	boolean active;
	boolean stopped = false;
	private boolean muted;
	private Thread receiverThread = null;

	CallState callState = null;
	private SipSession sipCall;
	int lastSeq = -1;
	private long lastArrival = 0;
	private long clockBase = 654646;
	private byte[] lastPacket;
	/**
	 * Sequence of the last frame handleRtpPacket consumed; 0 means none yet, which disables gap
	 * filling.
	 */
	private int prevSeq = 0;

	private long lostPackets = 0;
	private long receivedPackets = 0;
	private long frameCount = 0;

	public RtpSession(Context context, String remoteAddress,
			CallState callState, SipSession sipCall) throws SocketException {
		this.context = context;
		this.remoteAddress = remoteAddress;
		this.remotePort = 0;
		this.callState = callState;
		this.started = false;
		this.sipCall = sipCall;

		this.sendBuffer = new byte[BufferConfig.getMaxPacketSize()];
		this.sequenceTracker = new SequenceTracker();

		if (callState == null) {
			this.socket = new DatagramSocket();
			this.socket.setSoTimeout(10000);

		}

	}

	/**
	 * The body runs once, while pipeline is null. Exceptions from creating or configuring the
	 * sender are swallowed and setup continues.
	 */
	public void initialize() {
		if (pipeline == null) {
			this.pipeline = new AudioEngine(this.context, this);

			try {
				this.sender = new PacketSender();

				if (callState != null)
					this.sender.setConfig(callState);
				else
					this.sender.setSocket(this.socket);
			} catch (Exception e) {

			}

			AudioManager am = (AudioManager) context
					.getSystemService(Context.AUDIO_SERVICE);

			this.active = true;
			this.pipeline.startPlayback();

			ByteUtils.applyAudioSettings(am);

			if (this.callState == null) {
				receiverThread = new Thread(new RtpReceiverTask(this));

				receiverThread.start();
			}
		}
	}

	public void setRemoteAddress(String address) {
		if (callState != null)
			this.remoteAddress = callState.getCallId();
		else
			this.remoteAddress = address;
	}

	public void setRemotePort(int port) {
		if (callState != null)
			this.remotePort = callState.getRetryCount();
		else
			this.remotePort = port;
	}

	/**
	 * CallState mode skips STUN. Otherwise STUN runs over the media socket, and only while no
	 * endpoint is cached. An error or blocked-UDP result keeps the old values, and an exception
	 * resets them, so -1 means unknown.
	 */
	public int resolvePublicPort() {
		if (callState != null) {
			publicAddress = callState.getCallId();
			return callState.getExpires();
		} else {
			if (publicPort == -1 || publicAddress == null
					|| publicAddress.isEmpty()) {
				StunClient stun = new StunClient(socket, System.getProperty("welrarel.stun", "203.0.113.10"));

				try {
					DiscoveryInfo result = stun.discover();
					if (!result.isError() && !result.isBlockedUDP()) {
						publicPort = result.getPublicPort();
						publicAddress = result.getPublicIP().getHostAddress()
								.toUpperCase();
					}
				} catch (Exception e) {
					publicPort = -1;
					publicAddress = "";
					e.printStackTrace();
				}
			}
		}

		return publicPort;
	}

	public void start() {
		if (!started) {
			started = true;
			this.initialize();
			this.sipCall.onMediaStart();
			this.pipeline.start();
		}
	}

	@Override
	public void onAudio(byte[] data) {
		if (callState == null) {
			// Muted frames carry sendBuffer in place of the captured data; sendBuffer is
			// zero-filled at construction and not written anywhere in this class.
			if (muted) {
				this.sender.sendFrame(sendBuffer, remoteAddress, remotePort,
						false);
			} else
				this.sender.sendFrame(data, remoteAddress, remotePort, false);
		} else {
			if (this.sender != null) {
				this.sender.queueFrame(data, remoteAddress, remotePort, false);
			}
		}
	}

	public void sendDtmf(byte dtmfValue) {
		if (this.sender != null) {
			new Thread(new DtmfTask(this, dtmfValue)).start();
		}
	}

	public void handleRtpPacket(byte[] data) {
		if (!active)
			return;

		if (data == null || data.length < 10)
			return;

		int seq;
		int timestamp;

		// data[0] holds the frame count, data[4..5] the sequence number, data[6..9] the timestamp
		byte numPkt = data[0];

		seq = (data[4] & 0xFF) * 256 + (data[5] & 0xFF);
		timestamp = ((data[6] & 0xFF) << 24)
				+ ((data[7] & 0xFF) << 16)
				+ ((data[8] & 0xFF) << 8) + (data[9] & 0xFF);

		this.lastPacket = data;

		int len = 0;
		// Frames follow the header as a length byte, then the payload, and the first payload
		// starts 12 bytes after its length byte. For example, with data[1]=160 the payload is
		// data[14..173] and the next length byte is data[174].
		int offset = 1;
		int frame;
		if (numPkt > 0)
			len = data[1] & 0xFF;

		// Only a forward jump of at most 40, after the first packet, is filled. Example: prev 10
		// and seq 15 add 4 to lostPackets and insert 4 empty frames of length data[1] flagged 1.
		// Filler is capped at 22 frames.
		if (prevSeq + 1 != seq) {
			if (prevSeq < seq && prevSeq != 0 && seq > prevSeq
					&& (seq - prevSeq <= 40)) {
				lostPackets += (seq - prevSeq - 1);
				// fill a small sequence gap with empty frames
				int maxFrames = Math.min(22, seq - prevSeq - 1);
				for (int i = 0; i < maxFrames; i++) {

					this.pipeline.sendAudio(new byte[len], len, timestamp, 1);

				}
				String logMsg = "bad sequence: " + "prev " + prevSeq
						+ " cur: " + seq + " pkt cnt: " + numPkt;

			}

		}
		// numPkt is a signed byte, so a count byte of 0x80 or more is negative: no frames are read
		// and receivedPackets goes down.
		receivedPackets += numPkt;

		// Resets all three counters together once either total has wrapped negative.
		if (receivedPackets < 0 || lostPackets < 0) {
			frameCount = 0;
			receivedPackets = 0;
			lostPackets = 0;
		}

		if (frameCount > receivedPackets) {
			frameCount = 0;
		}

		for (frame = 0; frame < numPkt; frame++) {
			frameCount++;
			// Each frame uses one sequence number, so header seq 100 with 3 frames covers 100–102
			// and the next packet is expected at 103.
			prevSeq = seq;
			if (offset >= data.length)
				break;
			len = data[offset++] & 0xFF;

			if (frame == 0)
				offset += 12;
			if (frame > 0)
				timestamp += (8 * len);

			// Rejected frames still advance offset and seq, which keeps the walk aligned.
			if (sequenceTracker.update(seq)) {
				if (offset + len > data.length)
					break;

				byte[] payload = ByteUtils.slice(data, offset, offset + len);
				this.pipeline.sendAudio(payload, len, timestamp, 0);
			} else {
				String logMsg = "pkt loss " + seq;
			}

			offset += len;
			seq++;
		}

		lastSeq = seq;

	}

	/**
	 * The flags are set first so the receiver loop exits; closing the socket also ends a blocked
	 * receive with an exception that the loop swallows. Cleanup is tried twice, and the socket is
	 * closed again in finally.
	 */
	public void stop() {
		this.active = false;
		stopped = true;

		try {
			Thread.sleep(300);
		} catch (Exception e) {
		}

		try {
			this.pipeline.stop();
			this.sender.release();

			if (this.callState == null)
				socket.close();
		} catch (Exception e) {
			try {
				this.pipeline.stop();
				this.sender.release();

				if (this.callState == null)
					socket.close();
			} catch (Exception ex) {
			}
		} finally {
			if (this.callState == null)
				socket.close();
		}
	}

	/**
	 * pipeline is null until initialize runs, so call this only after start.
	 */
	public void setMuted(boolean muted) {
		this.muted = muted;
		pipeline.setPaused(muted);
	}

	public String getPublicAddress() {
		return publicAddress;
	}

	/**
	 * Cache filled by resolvePublicPort; -1 and an empty address mean not yet known.
	 */
	private String publicAddress = "";
	private int publicPort = -1;

}
