/*
 * Launches SIPp as the peer of the end-to-end tests and reads back what it exchanged. Loading the
 * class first makes sure a STUN server and the provisioning server on port 8088 are running. It
 * then picks the SIP and MEDIA ports that every Peer of the run shares. refused brings the app to
 * its refused sign-in, and grant fills AuthResponse and fires onConnected to get past it; server
 * and caller start a scenario. saw and finish step the phone while polling the trace file or the
 * process, and close kills SIPp so the SIP port is free for the next Peer.
 */
package com.welrarel.sip;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertTrue;


import com.welrarel.androiddialer.WelrarelDialerActivity;
import com.welrarel.auth.AuthResponse;
import com.welrarel.ifoneplatinum.R;
import com.welrarel.sip.SipEngine.DialerState;
import com.welrarel.start.Phone;

import de.javawi.jstun.test.demo.StunServer;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;


/**
 * The SIP peer of an end-to-end test: a SIPp scenario from stubs/ on 127.0.0.1:SIP (media at
 * 127.0.0.1:MEDIA, echoed), its exchanged messages read back from its message trace. The ports
 * are free ones of this run (the grant names the SIP server's), so runs side by side do not meet.
 */
final class Peer implements AutoCloseable {
	/**
	 * Counts the peers started in this JVM, so each one gets its own trace and output file names.
	 */
	private static int runs;
	/**
	 * SIP must have SIP + 1 free as well, and MEDIA must have MEDIA + 2 free; both are only probed
	 * at class load, and nothing holds them afterwards.
	 */
	static final int SIP = freePort(1);
	static final int MEDIA = freePort(2);

	static {
		// The STUN and provisioning stand-ins, unless stubs/standins.sh has them up already.
		try {
			// Starting fails when its ports are already bound, and that exception is ignored.
			new StunServer(3478, InetAddress.getByName("127.0.0.1"), 3479, InetAddress.getByName("127.0.0.2"))
					.start();
		} catch (Exception alreadyUp) {
		}
		try {
			// A connection accepted on 8088 means the provisioning server is already running.
			new Socket("127.0.0.1", 8088).close();
		} catch (Exception down) {
			try {
				// The server source runs under the java launcher with its output mixed into the
				// test's, and it is destroyed when the JVM exits.
				Process auth = new ProcessBuilder("java", "stubs/AuthServer.java").inheritIO().start();
				Runtime.getRuntime().addShutdownHook(new Thread(auth::destroy));
				// Waits at most 100 times 100 ms, about 10 s, for it to accept connections;
				// loading continues even if it never does.
				for (int i = 0; i < 100 && !up(8088); i++) {
					Thread.sleep(100);
				}
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}
	}

	/** A free UDP port on 127.0.0.1 whose port + step is free too. */
	private static int freePort(int step) {
		// Retries until both binds succeed; the sockets close on return, so the pair is only known
		// to have been free at that moment.
		while (true) {
			try (DatagramSocket a = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
					DatagramSocket b = new DatagramSocket(a.getLocalPort() + step, InetAddress.getByName("127.0.0.1"))) {
				return a.getLocalPort();
			} catch (Exception taken) {
			}
		}
	}

	private static boolean up(int port) {
		try (Socket s = new Socket("127.0.0.1", port)) {
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/** The app started as the launcher starts it, with an account, up to the sign-in's refusal. */
	static Phone refused() {
		Phone phone = new Phone();
		phone.storeAccount("1001", "secret");
		phone.launch();
		// Waits up to 30 s for the dialer to open and the service to reach STATE_AUTH_ERROR.
		assertTrue(phone.until(() -> phone.find(WelrarelDialerActivity.class) != null
				&& phone.service(SipService.class).getState() == DialerState.STATE_AUTH_ERROR, 30000));
		return phone;
	}

	/** Behind the sign-in: AuthResponse filled as a grant fills it, then the grant's callback. */
	static void grant(SipService service) {
		AuthResponse grant = AuthResponse.getInstance();
		// The host goes in token, and setInterval carries the SIP port, which is how the grant
		// names the SIP server's port.
		grant.setToken("127.0.0.1");
		grant.setInterval(SIP);
		grant.setCode("127.0.0.1");
		grant.setType(0);
		grant.setTimeout(0);
		grant.setDescription("Loopback Operator");
		grant.setUsername("1001");
		grant.setPassword("5550100");
		// Every field is filled before onConnected runs on the shared AuthResponse instance.
		service.onConnected();
	}
	final Process process;
	final File trace;

	/** scenario: a stubs/ file name without .xml; target: the app's SIP address for a UAC, or null. */
	Peer(String scenario, String target, String... options) throws Exception {
		// Traces go under build.dir/sipp, or target/sipp when that property is unset.
		File dir = new File(System.getProperty("build.dir", "target"), "sipp");
		dir.mkdirs();
		// The run number keeps traces of one scenario from overwriting each other, and any old
		// file of that name is deleted so saw cannot match stale text.
		trace = new File(dir, scenario + "-" + ++runs + ".log");
		trace.delete();
		List<String> cmd = new ArrayList<>(Arrays.asList("sipp", "-sf", "stubs/" + scenario + ".xml", "-i",
				"127.0.0.1", "-p", "" + SIP, "-mi", "127.0.0.1", "-mp", "" + MEDIA, "-rtp_echo", "-s", "1001",
				"-default_behaviors", "none", "-nostdin", "-timeout", "90s", "-trace_msg", "-message_file",
				trace.getPath()));
		// For a UAC the target goes directly after sipp, before the options.
		if (target != null) {
			cmd.add(1, target);
		}
		cmd.addAll(Arrays.asList(options));
		// A caller makes exactly one call unless its options set -m themselves.
		if (target != null && !cmd.contains("-m")) {
			cmd.addAll(Arrays.asList("-m", "1"));
		}
		process = new ProcessBuilder(cmd).redirectErrorStream(true)
				.redirectOutput(new File(dir, scenario + "-" + runs + ".out")).start();
		// The 300 ms pause gives SIPp time to bind its port before the test goes on.
		Thread.sleep(300);
	}

	/** The registrar and callee (uas.xml) answering with the payload type codec, media at rtpPort. */
	static Peer server(String scenario, int codec, int rtpPort) throws Exception {
		return new Peer(scenario, null, "-key", "codec", "" + codec, "-key", "rtp_port", "" + rtpPort);
	}

	/** A caller (uac*.xml) reaching the app's SIP port. */
	static Peer caller(String scenario, SipService service, int codec, String... more) throws Exception {
		// The caller's media uses MEDIA, and the text key supplies the MESSAGE body, hello.
		List<String> options = new ArrayList<>(Arrays.asList("-key", "codec", "" + codec, "-key", "rtp_port",
				"" + MEDIA, "-key", "text", "hello"));
		options.addAll(Arrays.asList(more));
		return new Peer(scenario, "127.0.0.1:" + service.getEngine().getTransport().getLocalPort(),
				options.toArray(new String[0]));
	}

	/**
	 * Rereads the whole trace on every call; a missing or unreadable file reads as empty.
	 */
	String messages() {
		try {
			return trace.exists() ? new String(Files.readAllBytes(trace.toPath()), StandardCharsets.UTF_8) : "";
		} catch (Exception e) {
			return "";
		}
	}

	/** Steps the phone until text appears in the messages the peer exchanged. */
	boolean saw(Phone phone, String text, long millis) {
		return phone.until(() -> messages().contains(text), millis);
	}

	/** Steps the phone until the scenario ends; its exit status (0: every call as scripted). */
	int finish(Phone phone, long millis) {
		phone.until(() -> !process.isAlive(), millis);
		// Returns -1 when SIPp is still running at the deadline, so a timeout is not mistaken for
		// a clean exit.
		return process.isAlive() ? -1 : process.exitValue();
	}

	@Override
	public void close() throws Exception {
		// Waiting for the process to end releases the SIP port before the next Peer binds it.
		process.destroy();
		process.waitFor();
	}
}
