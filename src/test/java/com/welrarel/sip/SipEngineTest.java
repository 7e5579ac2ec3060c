/*
 * Drives SipEngine against a UDP socket on loopback that plays the registrar. setUp puts the
 * socket's address and port into AuthResponse's singleton, and the engine's REGISTER then arrives
 * at that socket. receive reads packets until one of the wanted method comes in, and it remembers
 * where the engine sent from. answer and send reply to that remembered address, and await polls
 * the states the listener has collected. Every test except the MESSAGE one must therefore call
 * receive before send, because until then engineAddress is null.
 */
package com.welrarel.sip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.welrarel.auth.AuthResponse;
import com.welrarel.callback.DialerListener;
import com.welrarel.sip.SipEngine.DialerState;
import com.welrarel.utils.SipMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * SipEngine against a registrar on a loopback socket, set up as a provisioning grant would.
 */
@RunWith(RobolectricTestRunner.class)
public class SipEngineTest {
	/**
	 * A copy-on-write list, so that await can iterate it on the test thread while the listener
	 * appends from whichever thread the engine calls it on.
	 */
	private final List<DialerState> states = new CopyOnWriteArrayList<DialerState>();
	private DatagramSocket server;
	/**
	 * The source of the last packet receive read. send always replies there.
	 */
	private SocketAddress engineAddress;
	private SipEngine engine;

	@Before
	public void setUp() throws Exception {
		// Port 0 lets the system pick a free port. The 5 s timeout makes receive throw
		// SocketTimeoutException instead of hanging when the engine sends nothing.
		server = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
		server.setSoTimeout(5000);
		// Token and interval carry the registrar's host and port here, which is why the REGISTER
		// is received on this socket.
		AuthResponse.getInstance().setToken("127.0.0.1");
		AuthResponse.getInstance().setInterval(server.getLocalPort());
		engine = new SipEngine(RuntimeEnvironment.getApplication(), new SipAccount("33133", "1001", "pw", "", ""),
				new DialerListener() {
					public void onIncoming(String caller) {
					}

					public void onStateChanged(DialerState newState, int code) {
						states.add(newState);
					}

					public void onMessage(String message) {
					}
				}, null);
	}

	@After
	public void tearDown() {
		// Stops the engine's transport before closing the socket, so nothing from one test is
		// still sending or receiving in the next.
		engine.getTransport().stop();
		server.close();
	}

	/**
	 * Skips every packet whose method differs. Responses parse with an empty "sip-msg", so they
	 * never match. Each wait is bounded by the socket's 5 s timeout.
	 */
	private SipMessage receive(String method) throws Exception {
		while (true) {
			// 65536 bytes holds any UDP datagram, so no packet is cut short.
			DatagramPacket p = new DatagramPacket(new byte[65536], 65536);
			server.receive(p);
			engineAddress = p.getSocketAddress();
			SipMessage m = new SipMessage(p.getData(), p.getLength());
			if (m.getHeader("sip-msg").equals(method)) {
				return m;
			}
		}
	}

	private void send(String text) throws Exception {
		// SIP lines end in CRLF, while the tests write plain newlines.
		byte[] b = text.replace("\n", "\r\n").getBytes();
		server.send(new DatagramPacket(b, b.length, engineAddress));
	}

	/** The registrar's answer: the request's Via (or another branch), From, Call-ID and CSeq, To with a tag. */
	private void answer(SipMessage req, String status, String branch, String callId) throws Exception {
		// With a branch given, the Via is replaced, which changes the transaction key. A Call-ID
		// given changes the dialog key.
		String via = branch == null ? req.getHeader("Via") : "SIP/2.0/UDP 127.0.0.1;branch=" + branch;
		send("SIP/2.0 " + status + "\nVia: " + via + "\nFrom: " + req.getHeader("From") + "\nTo: " + req.getHeader("To")
				+ ";tag=srv\nCall-ID: " + (callId == null ? req.getHeader("Call-ID") : callId) + "\nCSeq: "
				+ req.getHeader("CSeq") + "\nContact: " + req.getHeader("Contact") + "\nContent-Length: 0\n\n");
	}

	/**
	 * Polls up to 100 × 50 ms = 5 s. On failure, the assertion message lists every state seen.
	 */
	private void await(DialerState state) throws Exception {
		for (int i = 0; i < 100 && !states.contains(state); i++) {
			Thread.sleep(50);
		}
		assertTrue(states.toString(), states.contains(state));
	}

	/** Only the answer whose dialog and transaction keys equal the REGISTER's counts. */
	@Test
	public void registerAnsweredWithOkRegisters() throws Exception {
		engine.register();
		SipMessage req = receive("REGISTER");
		// Only the branch differs, so the engine must ignore this 403.
		answer(req, "403 Forbidden", "z9hG4bKother", null);
		// Only the Call-ID differs, so this 403 must be ignored too. Had either counted,
		// STATE_FORBIDDEN would be in the list.
		answer(req, "403 Forbidden", null, "other-call@127.0.0.1");
		// The one answer whose keys match the REGISTER.
		answer(req, "200 OK", null, null);
		await(DialerState.STATE_REGISTERED);
		assertFalse(states.contains(DialerState.STATE_FORBIDDEN));
	}

	@Test
	public void registerRefusedIsForbidden() throws Exception {
		engine.register();
		answer(receive("REGISTER"), "403 Forbidden", null, null);
		await(DialerState.STATE_FORBIDDEN);
		assertFalse(states.contains(DialerState.STATE_REGISTERED));
	}

	/** A transport started again still sends and receives. */
	@Test
	public void restartedTransportStillRegisters() throws Exception {
		// Calls start on the transport the engine already holds, before anything is sent. The
		// REGISTER must still go out and the 200 must still come back.
		engine.getTransport().start();
		engine.register();
		answer(receive("REGISTER"), "200 OK", null, null);
		await(DialerState.STATE_REGISTERED);
	}

	/** A host that cannot be found loses its message, not the later ones. */
	@Test
	public void unknownHostDoesNotStopSending() throws Exception {
		// The .invalid top-level domain never resolves, so this send fails on lookup. The sleep
		// gives the failure time to happen before the REGISTER.
		engine.getTransport().sendPacket("no.such.host.invalid", 5060, "hello".getBytes());
		Thread.sleep(500);
		engine.register();
		// Passes only if the REGISTER arrives within the socket's 5 s timeout after the failed
		// send.
		receive("REGISTER");
	}

	/** An incoming MESSAGE is broadcast once, even when the server resends it. */
	@Test
	public void incomingMessageIsBroadcast() throws Exception {
		// The engine has sent nothing yet, so its address is built from the transport's local
		// port.
		engineAddress = new InetSocketAddress("127.0.0.1", engine.getTransport().getLocalPort());
		String message = "MESSAGE sip:1001@127.0.0.1 SIP/2.0\nVia: SIP/2.0/UDP 127.0.0.1;branch=z9hG4bKm1\n"
				+ "From: <sip:2001@127.0.0.1>;tag=p1\nTo: <sip:1001@127.0.0.1>\nCall-ID: m1@127.0.0.1\nCSeq: 1 MESSAGE\n"
				+ "Content-Type: text/plain\nContent-Length: 5\n\nhello";
		// The exact same MESSAGE twice, with the same Call-ID and branch, then one with a new
		// Call-ID and body. Two broadcasts are expected, not three.
		send(message);
		send(message);
		send(message.replace("m1@", "m2@").replace("hello", "again"));
		Application app = RuntimeEnvironment.getApplication();
		List<Intent> sent = null;
		// Waits up to 5 s for two broadcasts, then checks that there are exactly two.
		for (int i = 0; i < 100; i++) {
			sent = received(app);
			if (sent.size() >= 2) {
				break;
			}
			Thread.sleep(50);
		}
		assertEquals(2, sent.size());
		assertEquals("2001", sent.get(0).getStringExtra("com.welrarel.ifoneplatinum.message.sender"));
		assertEquals("1001", sent.get(0).getStringExtra("com.welrarel.ifoneplatinum.message.receiver"));
		assertEquals("hello", sent.get(0).getStringExtra("com.welrarel.ifoneplatinum.message.body"));
		assertEquals("again", sent.get(1).getStringExtra("com.welrarel.ifoneplatinum.message.body"));
	}

	/**
	 * Copies only the message-received broadcasts into a new list, so the caller can read them
	 * without holding the lock.
	 */
	private static List<Intent> received(Application app) {
		List<Intent> all = shadowOf(app).getBroadcastIntents();
		List<Intent> list = new ArrayList<Intent>();
		synchronized (all) { // the engine's receiver thread adds to it
			for (Intent i : all) {
				if ("com.welrarel.ifoneplatinum.message.received".equals(i.getAction())) {
					list.add(i);
				}
			}
		}
		return list;
	}
}
