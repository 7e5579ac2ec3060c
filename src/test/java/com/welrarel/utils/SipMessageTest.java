/*
 * Parses SIP text with SipMessage and checks the headers it exposes and the keys it derives.
 * getHeader takes real header names in any case, plus derived names such as "sip-msg", tags,
 * users, SDP fields and challenge parameters, and returns "" for anything absent. The transaction
 * key is callId:method:cseq:branch. The dialog key is callId:from-tag:to-tag, where the last part
 * is left empty when the flag is false. Messages built by SipMessageBuilder are parsed back the
 * same way.
 */
package com.welrarel.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.welrarel.sip.SipAccount;
import com.welrarel.sip.SipMessageBuilder;

import org.junit.Test;

public class SipMessageTest {
	private static SipMessage parse(String text) {
		// The lookbehind converts only a newline not already preceded by a carriage return, so
		// text that is already CRLF stays as it is.
		byte[] b = text.replaceAll("(?<!\r)\n", "\r\n").getBytes();
		return new SipMessage(b, b.length);
	}

	/** What a registrar or peer answers: the request's Via, From, Call-ID and CSeq, To with a tag. */
	private static SipMessage answer(SipMessage req, String status, String toTag) {
		// With no tag, the To header is copied unchanged.
		return parse("SIP/2.0 " + status + "\nVia: " + req.getHeader("Via") + "\nFrom: " + req.getHeader("From")
				+ "\nTo: " + req.getHeader("To") + (toTag == null ? "" : ";tag=" + toTag) + "\nCall-ID: "
				+ req.getHeader("Call-ID") + "\nCSeq: " + req.getHeader("CSeq")
				+ "\nContact: <sip:1001@127.0.0.1:5060>;expires=120\nContent-Length: 0\n\n");
	}

	@Test
	public void inviteWithSdp() {
		String sdp = "v=0\no=- 1 1 IN IP4 127.0.0.1\ns=-\nc=IN IP4 127.0.0.9\nt=0 0\n"
				+ "m=audio 6000 RTP/AVP 18 0 101\nc=IN IP4 127.0.0.1\na=rtpmap:18 G729/8000\n";
		// Two Via headers and the compact "f:" form of From. The branch comes from the first Via,
		// and "f:" counts as From. Content-Length is measured on the CRLF form of the body.
		SipMessage m = parse("INVITE sip:2001@127.0.0.1:7000 SIP/2.0\n"
				+ "Via: SIP/2.0/UDP 127.0.0.1:5060;branch=z9hG4bK-1-0\nVia: SIP/2.0/UDP 10.0.0.1;branch=z9hG4bKold\n"
				+ "f: \"Alice\" <sip:1001@127.0.0.1:5060>;tag=a1\nTo: <sip:2001@127.0.0.1:7000>\n"
				+ "Call-ID: 1-99@127.0.0.1\nCSeq: 1 INVITE\nContact: <sip:1001@127.0.0.1:5060;transport=udp>\n"
				+ "Content-Type: application/sdp\nContent-Length: " + sdp.replace("\n", "\r\n").length() + "\n\n" + sdp);
		assertTrue(m.isRequest() && !m.isResponse() && m.isValid() && m.isComplete() && m.hasSdp());
		assertEquals("INVITE", m.getHeader("sip-msg"));
		assertEquals("1", m.getHeader("cseq-number"));
		assertEquals("INVITE", m.getHeader("cseq-method"));
		assertEquals("z9hG4bK-1-0", m.getHeader("branch"));
		assertEquals("a1", m.getHeader("from-tag"));
		// A To without a tag gives "", not null.
		assertEquals("", m.getHeader("to-tag"));
		assertEquals("1001", m.getHeader("from-user"));
		assertEquals("2001", m.getHeader("to-user"));
		assertEquals("1001", m.getHeader("Contact-user"));
		// contact-ip keeps the port.
		assertEquals("127.0.0.1:5060", m.getHeader("contact-ip"));
		// The payload type is the first one on the m= line.
		assertEquals("18", m.getHeader("rtp-payload-type"));
		assertEquals("6000", m.getHeader("rtp-send-port"));
		assertEquals("127.0.0.1", m.getHeader("rtp-send-ip"));
		assertEquals("\"Alice\" <sip:1001@127.0.0.1:5060>;tag=a1", m.getHeader("FROM"));
		assertEquals("", m.getHeader("Record-Route"));
		// With no to-tag, the key ends in a colon.
		assertEquals("1-99@127.0.0.1:a1:", m.getDialogKey(true));
	}

	@Test
	public void provisionalAndFinalResponses() {
		SipMessage trying = parse("SIP/2.0 100 Trying\nVia: SIP/2.0/UDP h;branch=z9hG4bKx\nFrom: <sip:a@h>;tag=f\n"
				+ "To: <sip:b@h>\nCall-ID: c\nCSeq: 7 INVITE\nContent-Length: 0\n\n");
		assertTrue(trying.isResponse() && !trying.isRequest() && !trying.hasBody());
		assertEquals(100, trying.getStatusCode());
		// A response has no method, so "sip-msg" is empty.
		assertEquals("", trying.getHeader("sip-msg"));
		assertEquals("c:f:", trying.getDialogKey(true));
		// Built as callId:cseq-method:cseq-number:branch.
		assertEquals("c:INVITE:7:z9hG4bKx", trying.getTransactionKey());
		SipMessage ringing = parse("SIP/2.0 180 Ringing\nVia: SIP/2.0/UDP h;branch=z9hG4bKx\nFrom: <sip:a@h>;tag=f\n"
				+ "To: <sip:b@h>;tag=t\nCall-ID: c\nCSeq: 7 INVITE\nContent-Length: 0\n\n");
		assertEquals(180, ringing.getStatusCode());
		assertEquals("c:f:t", ringing.getDialogKey(true));
		// With false, the to-tag is left out, so this 180 yields the same key as the tagless 100
		// above.
		assertEquals("c:f:", ringing.getDialogKey(false));
	}

	@Test
	public void challengeParameters() {
		SipMessage m = parse("SIP/2.0 401 Unauthorized\nVia: SIP/2.0/UDP h;branch=z9hG4bKr\nFrom: <sip:a@h>;tag=f\n"
				+ "To: <sip:a@h>;tag=t\nCall-ID: c\nCSeq: 2 REGISTER\n"
				+ "WWW-Authenticate: Digest realm=\"sip.test\", nonce=\"n,1\", qop=\"auth\", opaque=\"op\", algorithm=MD5\n"
				+ "Content-Length: 0\n\n");
		assertEquals(401, m.getStatusCode());
		assertEquals("sip.test", m.getHeader("realm"));
		assertEquals("n,1", m.getHeader("nonce"));
		assertEquals("auth", m.getHeader("qop"));
		assertEquals("op", m.getHeader("opaque"));
		SipMessage proxy = parse("SIP/2.0 407 Proxy Authentication Required\nVia: SIP/2.0/UDP h;branch=b\n"
				+ "From: <sip:a@h>;tag=f\nTo: <sip:a@h>\nCall-ID: c\nCSeq: 3 INVITE\n"
				+ "Proxy-Authenticate: Digest realm=\"p\", nonce=\"n2\"\n\n");
		assertEquals("n2", proxy.getHeader("nonce"));
		// An absent parameter gives "".
		assertEquals("", proxy.getHeader("opaque"));
	}

	/** The app's own REGISTER, answered 200: both keys equal the ones its session and transaction built. */
	@Test
	public void registerAnswerMatchesSenderKeys() {
		SipMessageBuilder builder = new SipMessageBuilder(new SipAccount("33133", "1001", "pw", "", ""),
				"127.0.0.1", 5060, "127.0.0.1", 7000, "test");
		String branch = BufferConfig.generateBranch(); // SipTransaction.branch
		String tag = BufferConfig.generateTag(); // SipCallSession.fromTag
		String callId = BufferConfig.createCallId("127.0.0.1"); // SipCallSession.callId
		// CSeq 5 and the given Call-ID, branch and tag feed the transaction and dialog keys
		// checked below.
		SipMessage req = parse(builder.buildRegister(branch, tag, null, 5, callId, null, null, null, null, null));
		assertTrue(req.isComplete());
		assertEquals("REGISTER", req.getHeader("sip-msg"));
		assertEquals("3600", req.getHeader("Contact-expire"));

		SipMessage ok = answer(req, "200 OK", "srv1");
		assertTrue(ok.isComplete());
		assertEquals(200, ok.getStatusCode());
		// The 200 has no Expires header. Its expiry is read from the Contact's expires parameter,
		// giving 120.
		assertEquals("", ok.getHeader("Expires"));
		assertEquals("120", ok.getHeader("Contact-expire"));
		// SipTransaction: callId:method:cseq:branch; SipCallSession: callId:fromTag:remoteTag
		assertEquals(callId + ":REGISTER:5:" + branch, ok.getTransactionKey());
		assertEquals(req.getTransactionKey(), ok.getTransactionKey());
		assertEquals(callId + ":" + tag + ":srv1", ok.getDialogKey(true));
	}

	/** A peer's BYE in an outgoing call's dialog carries the peer tag as from-tag and ours as to-tag. */
	@Test
	public void byeFromPeer() {
		SipMessage m = parse("BYE sip:1001@127.0.0.1:7000 SIP/2.0\nVia: SIP/2.0/UDP 127.0.0.1:5060;branch=z9hG4bKb\n"
				+ "From: <sip:2001@127.0.0.1>;tag=peer\nTo: <sip:1001@127.0.0.1>;tag=mine\nCall-ID: cid\n"
				+ "CSeq: 2 BYE\nMax-Forwards: 70\nContent-Length: 0\n\n");
		assertTrue(m.isRequest() && m.isComplete());
		assertEquals("BYE", m.getHeader("sip-msg"));
		assertEquals("2", m.getHeader("cseq-number"));
		// SipCallSession.handleResponse for requests: callId:remoteTag:fromTag
		assertEquals("cid:peer:mine", m.getDialogKey(true));
	}

	@Test
	public void messageBodyIsContentLengthBytes() {
		SipMessageBuilder builder = new SipMessageBuilder(new SipAccount("33133", "1001", "pw", "", ""),
				"127.0.0.1", 5060, "127.0.0.1", 7000, "test");
		SipMessage m = parse(builder.buildMessage("2001", "z9hG4bKm", "t1", null, 3, "cid", null, null, null, null,
				null, "hello there"));
		assertTrue(m.isComplete());
		assertEquals("MESSAGE", m.getHeader("sip-msg"));
		// The body is exactly the Content-Length bytes, 11 here.
		assertEquals("hello there", m.getHeader("msg_body"));
		assertEquals("1001", m.getHeader("from-user"));
		assertEquals("2001", m.getHeader("to-user"));
		assertFalse(m.hasSdp());
	}

	@Test
	public void serverTextAndTruncatedBody() {
		SipMessage text = parse("NVC");
		// A line that is not SIP is neither request nor response nor valid, and all its headers
		// read as "".
		assertFalse(text.isRequest() || text.isResponse() || text.isValid());
		assertEquals("", text.getHeader("Call-ID"));
		SipMessage cut = parse("MESSAGE sip:a@h SIP/2.0\nVia: SIP/2.0/UDP h;branch=b\nFrom: <sip:b@h>;tag=f\n"
				+ "To: <sip:a@h>\nCall-ID: c\nCSeq: 1 MESSAGE\nContent-Length: 50\n\nshort");
		// Content-Length says 50 but only 5 bytes follow. The message counts as valid but not
		// complete.
		assertTrue(cut.isValid());
		assertFalse(cut.isComplete());
		SipMessage noCseq = parse("SIP/2.0 200 OK\nVia: SIP/2.0/UDP h\nFrom: <sip:a@h>\nTo: <sip:a@h>\nCall-ID: c\n\n");
		assertTrue(noCseq.isResponse());
		// A response without CSeq is still recognised as a response, but it is not valid.
		assertFalse(noCseq.isValid());
	}
}
