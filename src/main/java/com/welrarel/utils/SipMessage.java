package com.welrarel.utils;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * One SIP request or response parsed from a received datagram. getHeader is case-insensitive,
 * reads compact header names as their full names and returns "" for anything absent. Beside the
 * real headers it answers the derived names the stack reads: sip-msg (the request method),
 * cseq-number, cseq-method, branch (top Via), from-tag, to-tag, from-user, to-user, Contact-user,
 * Contact-ip (host and port of the Contact URI), Contact-expire, nonce, realm, qop, opaque (from
 * WWW-Authenticate or Proxy-Authenticate), rtp-payload-type, rtp-send-ip, rtp-send-port (first
 * payload and port of the SDP m= line, c= address) and msg_body.
 */
public final class SipMessage {
	private static final String[][] COMPACT = { { "v", "via" }, { "f", "from" }, { "t", "to" },
			{ "i", "call-id" }, { "m", "contact" }, { "l", "content-length" }, { "c", "content-type" },
			{ "k", "supported" }, { "s", "subject" }, { "e", "content-encoding" } };

	private final Map<String, String> headers = new HashMap<String, String>();
	private String method = "";
	private int statusCode = 0;
	private String body = "";
	private boolean bodyComplete = true;

	public SipMessage(byte[] data, int length) {
		// ISO-8859-1 keeps one char per byte, so Content-Length counts line up with the text.
		String text = new String(data, 0, length, StandardCharsets.ISO_8859_1);
		int end = text.indexOf("\r\n\r\n");
		int bodyStart = end + 4;
		if (end < 0) {
			end = text.indexOf("\n\n");
			bodyStart = end + 2;
		}
		if (end < 0) {
			end = text.length();
			bodyStart = end;
		}
		String[] lines = new String(data, 0, end, StandardCharsets.UTF_8).split("\r?\n");
		if (!parseStartLine(lines[0].trim())) {
			return;
		}

		String last = null;
		for (int i = 1; i < lines.length; i++) {
			String line = lines[i];
			if (last != null && (line.startsWith(" ") || line.startsWith("\t"))) {
				headers.put(last, headers.get(last) + " " + line.trim());
				continue;
			}
			int colon = line.indexOf(':');
			if (colon <= 0) {
				continue;
			}
			String name = fullName(line.substring(0, colon).trim().toLowerCase(Locale.ROOT));
			String value = line.substring(colon + 1).trim();
			String old = headers.get(name);
			// Repeated Via and Route lines are one comma-separated list; other headers keep
			// their first line.
			if (old == null) {
				headers.put(name, value);
			} else if (name.equals("via") || name.equals("route") || name.equals("record-route")) {
				headers.put(name, old + ", " + value);
			}
			last = name;
		}

		int available = Math.max(0, length - bodyStart);
		int bodyLength = available;
		try {
			bodyLength = Integer.parseInt(getHeader("Content-Length").trim());
		} catch (NumberFormatException ex) {
			// no Content-Length: the rest of the datagram is the body
		}
		bodyComplete = bodyLength <= available;
		if (bodyLength > 0 && available > 0) {
			body = new String(data, bodyStart, Math.min(bodyLength, available), StandardCharsets.UTF_8);
		}
		derive();
	}

	/**
	 * "SIP/2.0 200 OK" makes a response, "INVITE sip:x@y SIP/2.0" a request; anything else is
	 * neither.
	 */
	private boolean parseStartLine(String line) {
		String[] parts = line.split(" ", 3);
		if (parts.length < 2) {
			return false;
		}
		if (parts[0].equalsIgnoreCase("SIP/2.0")) {
			try {
				statusCode = Integer.parseInt(parts[1]);
				return statusCode >= 100 && statusCode < 700;
			} catch (NumberFormatException ex) {
				statusCode = 0;
				return false;
			}
		}
		if (parts.length == 3 && parts[2].equalsIgnoreCase("SIP/2.0") && parts[0].matches("[A-Za-z]+")) {
			method = parts[0].toUpperCase(Locale.ROOT);
			return true;
		}
		return false;
	}

	private static String fullName(String name) {
		for (String[] c : COMPACT) {
			if (c[0].equals(name)) {
				return c[1];
			}
		}
		return name;
	}

	private void derive() {
		headers.put("sip-msg", method);

		String[] cseq = getHeader("CSeq").split("\\s+");
		headers.put("cseq-number", cseq[0]);
		headers.put("cseq-method", cseq.length > 1 ? cseq[1].toUpperCase(Locale.ROOT) : "");

		headers.put("branch", param(firstValue(getHeader("Via")), "branch"));

		String from = getHeader("From");
		headers.put("from-tag", param(from, "tag"));
		headers.put("from-user", uriUser(from));
		String to = getHeader("To");
		headers.put("to-tag", param(to, "tag"));
		headers.put("to-user", uriUser(to));

		String contact = firstValue(getHeader("Contact"));
		headers.put("contact-user", uriUser(contact));
		headers.put("contact-ip", uriHost(contact));
		headers.put("contact-expire", param(contact, "expires"));

		String challenge = getHeader("WWW-Authenticate");
		if (challenge.length() == 0) {
			challenge = getHeader("Proxy-Authenticate");
		}
		int space = challenge.indexOf(' ');
		String[] authParams = space < 0 ? new String[0] : splitOutsideQuotes(challenge.substring(space + 1), ',');
		for (String name : new String[] { "nonce", "realm", "qop", "opaque" }) {
			headers.put(name, namedValue(authParams, name));
		}

		headers.put("msg_body", body);
		if (hasSdp()) {
			parseSdp();
		}
	}

	/**
	 * The first payload type and port of the first m= line and the c= address that applies to it
	 * (a media-level c= overrides the session-level one).
	 */
	private void parseSdp() {
		boolean inMedia = false;
		for (String line : body.split("\r?\n")) {
			line = line.trim();
			if (line.startsWith("m=")) {
				if (inMedia) {
					break;
				}
				inMedia = true;
				String[] m = line.substring(2).split("\\s+");
				headers.put("rtp-send-port", m.length > 1 ? m[1] : "");
				headers.put("rtp-payload-type", m.length > 3 ? m[3] : "");
			} else if (line.startsWith("c=")) {
				String[] c = line.substring(2).split("\\s+");
				if (c.length > 2) {
					headers.put("rtp-send-ip", c[2].split("/")[0]);
				}
			}
		}
	}

	/**
	 * The first element of a comma-separated header value, skipping commas in quotes or <>.
	 */
	private static String firstValue(String value) {
		return splitOutsideQuotes(value, ',')[0];
	}

	private static String[] splitOutsideQuotes(String value, char separator) {
		java.util.List<String> parts = new java.util.ArrayList<String>();
		boolean quoted = false;
		int angle = 0;
		int start = 0;
		for (int i = 0; i < value.length(); i++) {
			char ch = value.charAt(i);
			if (ch == '"') {
				quoted = !quoted;
			} else if (!quoted && ch == '<') {
				angle++;
			} else if (!quoted && ch == '>') {
				angle--;
			} else if (!quoted && angle == 0 && ch == separator) {
				parts.add(value.substring(start, i).trim());
				start = i + 1;
			}
		}
		parts.add(value.substring(start).trim());
		return parts.toArray(new String[0]);
	}

	private static String namedValue(String[] params, String name) {
		for (String p : params) {
			int eq = p.indexOf('=');
			if (eq > 0 && p.substring(0, eq).trim().equalsIgnoreCase(name)) {
				String v = p.substring(eq + 1).trim();
				if (v.length() >= 2 && v.startsWith("\"") && v.endsWith("\"")) {
					v = v.substring(1, v.length() - 1);
				}
				return v;
			}
		}
		return "";
	}

	/**
	 * A header parameter: after the closing '>' of a name-addr, else after the first ';'.
	 */
	private static String param(String value, String name) {
		int gt = value.lastIndexOf('>');
		int semi = value.indexOf(';', gt < 0 ? 0 : gt);
		if (semi < 0) {
			return "";
		}
		return namedValue(splitOutsideQuotes(value.substring(semi + 1), ';'), name);
	}

	/**
	 * The URI of a name-addr or addr-spec without the scheme, e.g. "bob@10.0.0.1:5060".
	 */
	private static String uri(String value) {
		int lt = value.indexOf('<');
		String u;
		if (lt >= 0) {
			int gt = value.indexOf('>', lt);
			u = value.substring(lt + 1, gt < 0 ? value.length() : gt);
		} else {
			int semi = value.indexOf(';');
			u = semi < 0 ? value : value.substring(0, semi);
		}
		u = u.trim();
		int colon = u.indexOf(':');
		if (colon >= 0 && u.substring(0, colon).toLowerCase(Locale.ROOT).startsWith("sip")) {
			u = u.substring(colon + 1);
		}
		int end = u.length();
		for (char c : new char[] { ';', '?' }) {
			int i = u.indexOf(c);
			if (i >= 0 && i < end) {
				end = i;
			}
		}
		return u.substring(0, end);
	}

	private static String uriUser(String value) {
		String u = uri(value);
		int at = u.indexOf('@');
		if (at < 0) {
			return "";
		}
		String user = u.substring(0, at);
		int colon = user.indexOf(':');
		return colon < 0 ? user : user.substring(0, colon);
	}

	private static String uriHost(String value) {
		String u = uri(value);
		return u.substring(u.indexOf('@') + 1);
	}

	/**
	 * A header value or derived name, case-insensitive; "" when absent.
	 */
	public String getHeader(String name) {
		String value = headers.get(fullName(name.toLowerCase(Locale.ROOT)));
		return value == null ? "" : value;
	}

	public boolean isRequest() {
		return method.length() > 0;
	}

	public boolean isResponse() {
		return statusCode > 0;
	}

	/**
	 * A request or response with Via, From, To, Call-ID and CSeq.
	 */
	public boolean isValid() {
		if (!isRequest() && !isResponse()) {
			return false;
		}
		for (String name : new String[] { "via", "from", "to", "call-id", "cseq" }) {
			if (getHeader(name).length() == 0) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Valid, and the datagram holds the whole body that Content-Length announces.
	 */
	public boolean isComplete() {
		return isValid() && bodyComplete;
	}

	/**
	 * The response status code; 0 for a request.
	 */
	public int getStatusCode() {
		return statusCode;
	}

	public boolean hasBody() {
		return body.length() > 0;
	}

	public boolean hasSdp() {
		return hasBody() && getHeader("Content-Type").toLowerCase(Locale.ROOT).startsWith("application/sdp");
	}

	/**
	 * Call-ID:from-tag:to-tag, with the to-tag slot left empty when withToTag is false. The
	 * sessions build the same key from localUser (the Call-ID), callId (their own From tag) and
	 * remoteTag.
	 */
	public String getDialogKey(boolean withToTag) {
		return getHeader("Call-ID") + ":" + getHeader("from-tag") + ":" + (withToTag ? getHeader("to-tag") : "");
	}

	/**
	 * Call-ID:CSeq method:CSeq number:top Via branch, as SipTransaction keys the request it sent.
	 */
	public String getTransactionKey() {
		return getHeader("Call-ID") + ":" + getHeader("cseq-method") + ":" + getHeader("cseq-number") + ":"
				+ getHeader("branch");
	}
}
