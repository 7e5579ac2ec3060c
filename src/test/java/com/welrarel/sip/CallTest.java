/*
 * End-to-end call tests. Each starts from an app whose sign-in was refused, registers against a
 * SIPp registrar through a grant, then places or receives calls with SIPp as callee or caller.
 * Each test then watches CallDialog2's status, the audio played, the SIP trace and the call log.
 * The registrar Peer is closed once registration succeeds, so each test opens its own SIPp peer on
 * the same SIP port. Media checks either scan the PCM in phone.played or bind their own RTP socket
 * and parse RTP headers.
 */
package com.welrarel.sip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welrarel.androiddialer.CallDialog2;
import com.welrarel.audio.AudioCodec;
import com.welrarel.calllog.CallLogDatabase;
import com.welrarel.calllog.CallLogItem;
import com.welrarel.ifoneplatinum.R;
import com.welrarel.sip.SipEngine.DialerState;
import com.welrarel.start.Phone;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Calls behind the sign-in, out and in, through CallDialog2, with SIPp as the other side. */
@RunWith(RobolectricTestRunner.class)
public class CallTest {
	Phone phone;
	SipService service;

	@Before
	public void signIn() {
		phone = Peer.refused();
		service = phone.service(SipService.class);
	}

	@After
	public void close() {
		phone.close();
	}

	private void register() throws Exception {
		// The registrar only has to answer this REGISTER; closing it afterwards frees the SIP port
		// for the peer the test opens next.
		try (Peer registrar = Peer.server("uas", 18, Peer.MEDIA)) {
			Peer.grant(service);
			assertTrue(phone.until(() -> service.getState() == DialerState.STATE_REGISTERED, 10000));
		}
	}

	/** Dials as the dialer's call button does. */
	private CallDialog2 dial(String number) {
		// The broadcast carries incomming-call false and the number, the same extras the dialer's
		// call button sends.
		Intent intent = new Intent("com.welrarel.ifoneplatinum.incomming.call");
		intent.putExtra("incomming-call", false);
		intent.putExtra("dial-number", number);
		phone.app.sendBroadcast(intent);
		return ringing();
	}

	private CallDialog2 ringing() {
		assertTrue(phone.until(() -> phone.find(CallDialog2.class) != null, 10000));
		return phone.find(CallDialog2.class);
	}

	private boolean shows(CallDialog2 call, String status) {
		return phone.until(() -> status.equals(((TextView) call.findViewById(R.id.call_status)).getText().toString()),
				10000);
	}

	private boolean ended() {
		return phone.until(() -> phone.find(CallDialog2.class) == null, 10000);
	}

	/** True once PCM louder than a whisper reaches an AudioTrack. */
	private boolean heard() {
		// Earlier frames are dropped first, so only audio played after this call counts.
		synchronized (phone.played) {
			phone.played.clear();
		}
		return phone.until(() -> {
			synchronized (phone.played) {
				for (byte[] pcm : phone.played) {
					// Frames are read as 16-bit little-endian samples, and a single sample whose
					// magnitude exceeds 2000 is enough.
					ByteBuffer b = ByteBuffer.wrap(pcm).order(ByteOrder.LITTLE_ENDIAN);
					while (b.remaining() > 1) {
						if (Math.abs(b.getShort()) > 2000) {
							return true;
						}
					}
				}
			}
			return false;
		}, 10000);
	}

	@Test
	public void outgoingCallsPerCodecConnectWithEchoedAudioAndHangUpWithBye() throws Exception {
		register();
		int logged = 0;
		// Payload types 18 and 0 are tried in turn, and the mode AudioCodec reports must match the
		// type the callee answered with.
		for (int codec : new int[] { 18, 0 }) {
			try (Peer callee = Peer.server("uas", codec, Peer.MEDIA)) {
				CallDialog2 call = dial("2002");
				assertTrue(shows(call, "Connected"));
				assertEquals(codec, AudioCodec.getMode());
				assertTrue(heard());
				call.findViewById(R.id.clearCallButton).performClick();
				// Pressing hang-up must send a BYE to 2002, which shows up in the callee's trace.
				assertTrue(callee.saw(phone, "BYE sip:2002@", 10000));
				assertTrue(ended());
				// Each finished call adds one VoIP row, so after the nth call the count is n.
				assertEquals(++logged, new CallLogDatabase(phone.app).getCallsByType(2).size());
			}
		}
	}

	@Test
	public void incomingCallAnsweredConnectsAndPeerByeEndsIt() throws Exception {
		register();
		try (Peer caller = Peer.caller("uac", service, 3)) {
			CallDialog2 call = ringing();
			assertTrue(caller.saw(phone, "SIP/2.0 180 Ringing", 5000));
			// Trigger 0 on the incoming pad answers the call.
			call.onTrigger(call.findViewById(R.id.incomming_pad_view), 0);
			assertTrue(caller.saw(phone, "m=audio", 5000));
			assertTrue(shows(call, "Connected"));
			assertEquals(3, AudioCodec.getMode());
			assertTrue(heard());
			// The caller's scenario ends the call itself; an exit status of 0 means every step
			// went as scripted.
			assertEquals(0, caller.finish(phone, 10000));
			assertTrue(ended());
		}
	}

	@Test
	public void incomingCallDeclinedWith603() throws Exception {
		register();
		try (Peer caller = Peer.caller("uac", service, 0)) {
			CallDialog2 call = ringing();
			// Trigger 2 declines, which must come out as 603 Decline.
			call.onTrigger(call.findViewById(R.id.incomming_pad_view), 2);
			assertTrue(caller.saw(phone, "SIP/2.0 603 Decline", 5000));
			assertEquals(0, caller.finish(phone, 5000));
		}
	}

	@Test
	public void incomingCallCancelledWhileRingingEnds() throws Exception {
		register();
		// uac_cancel cancels while the phone is still ringing, and the app must close the dialog
		// without an answer.
		try (Peer caller = Peer.caller("uac_cancel", service, 0)) {
			ringing();
			assertEquals(0, caller.finish(phone, 10000));
			assertTrue(ended());
		}
	}

	@Test
	public void secondInviteDuringCallGetsBusy() throws Exception {
		register();
		// -m 2 places two calls and -r 1 with -rp 3000 starts one per 3 s, so the second INVITE
		// arrives while the first call is connected and must get 486.
		try (Peer caller = Peer.caller("uac", service, 0, "-m", "2", "-r", "1", "-rp", "3000")) {
			CallDialog2 call = ringing();
			call.onTrigger(call.findViewById(R.id.incomming_pad_view), 0);
			assertTrue(shows(call, "Connected"));
			assertTrue(caller.saw(phone, "SIP/2.0 486 Busy Here", 10000));
			assertEquals(0, caller.finish(phone, 15000));
		}
	}

	@Test
	public void muteSendsSilenceAndDtmfKeySendsRtpEvent() throws Exception {
		register();
		// The test owns the RTP socket and gives its port to the callee, so packets from the app
		// land here instead of being echoed.
		try (DatagramSocket media = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
				Peer callee = Peer.server("uas", 18, media.getLocalPort())) {
			// A 5 ms timeout keeps each receive short, so received can return false and let the
			// phone step.
			media.setSoTimeout(5);
			CallDialog2 call = dial("2002");
			assertTrue(shows(call, "Connected"));
			// The first two payload bytes after the 12-byte RTP header must not both be zero,
			// which shows real audio before mute.
			assertTrue(received(media, 18, p -> p[12] != 0 || p[13] != 0));
			call.findViewById(R.id.mute_btn).performClick();
			// After mute, every payload byte from offset 12 on must be zero.
			assertTrue(received(media, 18, p -> {
				for (int i = 12; i < p.length; i++) {
					if (p[i] != 0) {
						return false;
					}
				}
				return true;
			}));
			call.findViewById(R.id.dtmf_btn).performClick();
			ViewGroup pad = call.findViewById(R.id.dtmf_pad);
			((ViewGroup) pad.getChildAt(1)).getChildAt(1).performClick(); // "5 JKL"
			// Payload type 101 carries the DTMF event, whose first payload byte is the event code:
			// 5 for key 5.
			assertTrue(received(media, 101, p -> p[12] == 5));
		}
	}

	interface Payload {
		boolean matches(byte[] packet);
	}

	/** Steps the phone until an RTP packet of that payload type matching the test arrives. */
	private boolean received(DatagramSocket media, int payloadType, Payload test) {
		return phone.until(() -> {
			try {
				DatagramPacket p = new DatagramPacket(new byte[1500], 1500);
				while (true) {
					media.receive(p);
					byte[] packet = java.util.Arrays.copyOf(p.getData(), p.getLength());
					// Masking with 0x7f drops the RTP marker bit and leaves the 7-bit payload
					// type.
					if (packet.length > 12 && (packet[1] & 0x7f) == payloadType && test.matches(packet)) {
						return true;
					}
				}
			} catch (Exception timeout) {
				return false;
			}
		}, 5000);
	}

	@Test
	public void serverTextsEndTheConnectedCallWithTheirCodes() throws Exception {
		register();
		// Each pair is a text sent to the app's SIP port and the status it must show before the
		// call is hung up with a BYE.
		String[][] texts = { { "NVC", "1022:Hanging up" }, { "CALL LIMIT EXCEED", "1012:Hanging up" } };
		for (String[] text : texts) {
			// server is an ephemeral UDP socket used only to send the text from outside the SIP
			// dialog.
			try (Peer callee = Peer.server("uas", 0, Peer.MEDIA); DatagramSocket server = new DatagramSocket()) {
				CallDialog2 call = dial("2002");
				assertTrue(shows(call, "Connected"));
				List<String> statuses = new ArrayList<>();
				((TextView) call.findViewById(R.id.call_status)).addTextChangedListener(new TextWatcher() {
					public void beforeTextChanged(CharSequence s, int a, int b, int c) {
					}

					public void onTextChanged(CharSequence s, int a, int b, int c) {
						statuses.add(s.toString());
					}

					public void afterTextChanged(Editable s) {
					}
				});
				byte[] bytes = text[0].getBytes();
				// The text goes as a bare datagram to the engine transport's local port, not
				// inside a SIP message.
				server.send(new DatagramPacket(bytes, bytes.length, InetAddress.getByName("127.0.0.1"),
						service.getEngine().getTransport().getLocalPort()));
				assertTrue(phone.until(() -> statuses.contains(text[1]), 5000));
				assertTrue(callee.saw(phone, "BYE sip:2002@", 5000));
				assertTrue(ended());
			}
		}
	}

	@Test
	public void outgoingCallIsLoggedAsOutgoing() {
		// This test never registers, yet dialing and hanging up must still log the call as
		// outgoing.
		dial("2003").findViewById(R.id.clearCallButton).performClick();
		assertTrue(ended());
		assertEquals(CallLogItem.TYPE_OUTGOING, new CallLogDatabase(phone.app).getLastCall().getType());
	}
}
