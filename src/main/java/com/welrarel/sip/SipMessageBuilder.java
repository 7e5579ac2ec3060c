/*
 * Builds SIP requests and responses as text strings for a UDP client, with every line ending in
 * CRLF and an empty line closing the header section. An instance holds the account, the proxy
 * address, the local address and the session name given to its constructor. It also holds a remote
 * party set later through setRemoteParty, which ACK, CANCEL and BYE read to choose their
 * Request-URI. REGISTER, MESSAGE, INVITE, BYE and unregister share buildHeaders for Via, From, To,
 * Contact, CSeq and Call-ID. When a nonce is passed they add the line returned by
 * AuthenticationHandler.computeDigestHeader, then finish with Content-Length. INVITE and the SDP
 * 200 OK take their body from buildSdp, and the static response builders copy dialog headers out
 * of a received SipMessage.
 */
package com.welrarel.sip;

import com.welrarel.utils.BufferConfig;
import com.welrarel.utils.SipMessage;
import com.welrarel.utils.StringUtils;

import java.nio.charset.StandardCharsets;

public final class SipMessageBuilder {

    private SipAccount account;
    private String hostPort;
    /**
     * Only BYE reads the bare host, for its Route header, which therefore carries no port.
     */
    private String host;
    private int port;
    private String localHost;
    private int localPort;
    private String sessionName;
    private String user;
    private String domain;
    /**
     * Set only by setRemoteParty; ACK and CANCEL use it as their Request-URI when it is non-empty
     * and not "@".
     */
    private String remoteUri;
    

    /**
     * The account is kept by reference, and its user and password are read each time a message is
     * built.
     */
    public SipMessageBuilder(SipAccount account, String ip, int port, String localIP, int lport, String sessionName) {
        this.account = account;
        this.host = ip;
        this.port = port;
        this.hostPort = ip + ":" + port;

        this.localHost = localIP;
        this.localPort = lport;

        this.sessionName = sessionName;
    }
    
    public final void setRemoteParty(String user, String domain) {
        this.user = user;
        this.domain = domain;
        if (this.user.isEmpty()) {
            this.remoteUri = this.domain;
        } else {
            this.remoteUri = this.user + "@" + this.domain;
        }
    }

    /**
     * Returns the header block shared by several requests, without the request line, Route,
     * Content-Type or Content-Length. Callers append those around it, so the order of headers in
     * each message depends on where the caller inserts this block.
     */
    private String buildHeaders(String to, String toUser, String method, int expires, String branch, String tag,
            String toTag, int seqNum, String callId) {
        StringBuilder request = new StringBuilder();

        // The Via names the local address so replies come back to this client; the empty rport
        // parameter is added on every request.
        request.append("Via: SIP/2.0/UDP ");
        request.append(localHost + ":" + localPort);
        request.append(";");
        request.append("branch=");
        request.append(branch);
        request.append(";rport");
        request.append("\r\n");

        // From
        request.append("From: <sip:");
        // The From URI pairs the account user with the proxy hostPort, not with the local address
        // used in Via and Contact.
        request.append(account.getUser());
        request.append("@");
        request.append(hostPort);
        request.append(">;");
        request.append("tag=");
        request.append(tag);
        request.append("\r\n");

        // To
        request.append("To: <sip:");
        request.append(toUser);
        request.append("@");
        request.append(to);
        request.append(">");
        // A To tag is written only when one is given, so the first request of a dialog goes out
        // without it.
        if (!StringUtils.isEmpty(toTag)) {
            request.append(";tag=" + toTag);
        }
        request.append("\r\n");

        request.append("Contact: <sip:");
        request.append(account.getUser());
        request.append("@");
        request.append(localHost + ":" + localPort);
        request.append(">");
        // Every method but INVITE puts the expiry on the Contact. For example, REGISTER with 3600
        // gives ";expires=3600".
        if (!method.equalsIgnoreCase("INVITE")) {
            request.append(";expires=");
            request.append(expires);
        }
        request.append("\r\n");

        // A separate Expires header appears only for zero. Unregister therefore carries both
        // ";expires=0" and "Expires: 0", while REGISTER with 3600 has no Expires header.
        if (expires == 0) {
            request.append("Expires: ");
            request.append(expires);
            request.append("\r\n");
        }

        request.append("CSeq: ");
        request.append(seqNum);
        request.append(" " + method);
        request.append("\r\n");

        request.append("Call-ID: ");
        request.append(callId);
        request.append("\r\n");

        // INVITE instead gets a fixed "Expires: 40" and an Allow list; the method check ignores
        // case.
        if (method.equalsIgnoreCase("INVITE")) {
            request.append("Expires: 40" + "\r\n");
            request.append("Allow: INVITE,ACK,BYE,CANCEL,MESSAGE,INFO,PING");
            request.append("\r\n");
        }

        request.append("Supported: sec-agree").append("\r\n");
        request.append("Max-Forwards: 70").append("\r\n");
        
        return request.toString();
    }

    /**
     * Produces a REGISTER whose Request-URI and To both point at the proxy hostPort with the
     * account user, always asking for an expiry of 3600. Pass an empty nonce for the first attempt
     * and the challenge values for the retry.
     */
    public final String buildRegister(String branch, String tag, String toTag, int seqNum, String callId,
            String nonce, AuthenticationHandler.AuthType auth, String realm,
            String qop, String opaque) {
        StringBuilder request = new StringBuilder();

        request.append("REGISTER sip:");
        request.append(hostPort);
        request.append(" SIP/2.0");
        request.append("\r\n");

        request.append("Route: ");
        // The Route sends the request through the proxy with the lr flag; it comes before the
        // shared headers.
        request.append("<sip:" + hostPort + ";lr" + ">");
        request.append("\r\n");

        request.append(buildHeaders(hostPort, account.getUser(), "REGISTER", 3600, branch, tag, toTag, seqNum, 
                callId));
        
        // Add authorization when a challenge was received
        if (!StringUtils.isEmpty(nonce)) {
            // The digest uri is the local contact "sip:localHost:localPort", and every builder
            // here computes it the same way.
            String uri = "sip:" + localHost + ":" + localPort;
            request.append(AuthenticationHandler.computeDigestHeader(auth, "REGISTER", realm, account.getUser(), 
                account.getPassword(), uri, nonce, qop, opaque));
            request.append("\r\n");
        }

        request.append("Content-Length: 0");
        request.append("\r\n");
        request.append("\r\n");
        
        return request.toString();
    }

    public final String buildMessage(String recipient, String branch, String tag, String toTag, int seqNum, String callId,
            String nonce, AuthenticationHandler.AuthType auth, String realm, String qop, String opaque, String body) {
        StringBuilder request = new StringBuilder();

        // The Request-URI and To header both use recipient@hostPort, so the recipient is only a
        // user part and the proxy supplies the domain.
        request.append("MESSAGE sip:");
        request.append(recipient + "@" + hostPort);
        request.append(" SIP/2.0");
        request.append("\r\n");

        request.append("Route: ");
        request.append("<sip:" + hostPort + ";lr" + ">");
        request.append("\r\n");

        request.append(buildHeaders(hostPort, recipient, "MESSAGE", 3600, branch, tag, toTag, seqNum, 
                callId));
        
        // Add authorization when a challenge was received
        if (!StringUtils.isEmpty(nonce)) {
            String uri = "sip:" + localHost + ":" + localPort;
            request.append(AuthenticationHandler.computeDigestHeader(auth, "MESSAGE", realm, account.getUser(), 
                account.getPassword(), uri, nonce, qop, opaque));
            request.append("\r\n");
        }

        request.append("Content-Type: ");
        request.append("text/plain" + "\r\n");

        // The byte count of the body in UTF-8; the two CRLFs after the body are not counted.
        request.append("Content-Length: ").append(body.getBytes(StandardCharsets.UTF_8).length).append("\r\n").append("\r\n");
        request.append(body).append("\r\n").append("\r\n");
        
        return request.toString();
    }
    

    /**
     * The to argument is a user part placed before hostPort. Unlike REGISTER and MESSAGE, the
     * INVITE carries no Route header.
     */
    public final String buildInvite(String rtpIP, String to, String rtpPort, String branch, String tag, String toTag,
            int cseq, String callId, String nonce, AuthenticationHandler.AuthType auth, String realm,
            String qop, String opaque) {
        StringBuilder request = new StringBuilder();

        request.append("INVITE sip:").append(to + "@");
        request.append(hostPort);
        request.append(" SIP/2.0");
        request.append("\r\n");

        request.append(buildHeaders(hostPort, to, "INVITE", 3600, branch, tag, toTag, cseq, callId));
        
        // Add authorization when a challenge was received
        if (!StringUtils.isEmpty(nonce)) {
            String uri = "sip:" + localHost + ":" + localPort;
            request.append(AuthenticationHandler.computeDigestHeader(auth, "INVITE", realm, account.getUser(), 
                    account.getPassword(), uri, nonce, qop, opaque));
            request.append("\r\n");
        }

        request.append("Content-Type: ")
                .append("application/sdp" + "\r\n");

        final String sdp = buildSdp(rtpIP, rtpPort);
        // Content-Length counts the SDP characters plus the four characters of the two CRLFs
        // written after it. For example, a 200-character SDP is announced as 204.
        request.append("Content-Length: ").append(sdp.length() + 4).append("\r\n")
            .append("\r\n").append(sdp).append("\r\n").append("\r\n");
        return request.toString();
    }

    /**
     * Returns the SDP offer without a trailing CRLF; callers append the line endings. The s= line
     * uses the session name from the constructor, and the o= and c= lines use the given RTP
     * address.
     */
    private String buildSdp(String rtpIP, String rtpPort) {
        final String origin = "o=- 89876 0 IN IP4 " + rtpIP;
        final String session = "s=" + sessionName;
        final String connection = "c=IN IP4 " + rtpIP;
        // Payload types 18, 0 and 101 are offered in that order, matching the rtpmap lines below.
        final String media = "m=audio " + rtpPort + " RTP/AVP 18 0 101";
        // The packet time is read from BufferConfig each time an offer is built.
        final String ptime = "a=ptime:" + BufferConfig.getPacketTime();

        // Create SDP body
        // G.729, PCMU, telephone events
        return "v=0" + "\r\n" + origin + "\r\n" + session +
                "\r\n" + connection + "\r\n" +
                "t=0 0" + "\r\n" + media + "\r\n" +
                "a=rtpmap:18 G729/8000" + "\r\n" + "a=rtpmap:0 PCMU/8000" + "\r\n" + "a=rtpmap:101 telephone-event/8000"
                + "\r\n" + "a=fmtp:101 0-15" + "\r\n" + "a=sendrecv" + "\r\n" +
                "a=fmtp:18 annexb=no" + "\r\n" + ptime;
    }

    /**
     * Unlike the other requests, the ACK is assembled here without buildHeaders, so its header
     * order and Route format differ.
     */
    public final String buildAck(String recipient, String branch, String tag, String toTag, int cseq, String callId,
            String nonce, AuthenticationHandler.AuthType auth, String realm, String qop, String opaque) {
        StringBuilder request = new StringBuilder();

        request.append("ACK sip:");
        // The Request-URI falls back to recipient@hostPort when no usable remote URI is set.
        // Otherwise the URI from setRemoteParty is used as given.
        if (StringUtils.isEmpty(remoteUri) || remoteUri.equals("@")) {
            request.append(recipient + "@");
            request.append(hostPort);
        } else {
            request.append(remoteUri);
        }
        request.append(" SIP/2.0");
        request.append("\r\n");

        request.append("Via: SIP/2.0/UDP ");
        request.append(localHost + ":" + localPort);
        request.append(";");
        request.append("branch=");
        request.append(branch);
        request.append(";rport");
        request.append("\r\n");

        // The Route names the proxy with "lr=on" and the local From tag as ftag.
        request.append("Route: <sip:" + hostPort + ";lr=on;ftag=" + tag + ">");
        request.append("\r\n");

        request.append("From: <sip:");
        request.append(account.getUser());
        request.append("@");
        request.append(hostPort);
        request.append(">;");
        request.append("tag=");
        request.append(tag);
        request.append("\r\n");

        // The Contact puts the recipient name, not the account user, before the local address.
        request.append("Contact: <sip:" + recipient + "@" + localHost + ":" + localPort + ">");
        request.append("\r\n");

        request.append("To: <sip:");
        request.append(recipient);
        request.append("@");
        request.append(hostPort);
        request.append(">");
        if (!StringUtils.isEmpty(toTag)) {
            request.append(";tag=" + toTag);
        }
        request.append("\r\n");

        request.append("Call-ID: ");
        request.append(callId);
        request.append("\r\n");

        request.append("CSeq: ");
        request.append(cseq);
        request.append(" ACK");
        request.append("\r\n");
        
        request.append("Max-Forwards: 70");
        request.append("\r\n");

        // Add authorization when a challenge was received
        if (!StringUtils.isEmpty(nonce)) {
            String uri = "sip:" + localHost + ":" + localPort;
            request.append(AuthenticationHandler.computeDigestHeader(auth, "ACK", realm, account.getUser(), 
                    account.getPassword(), uri, nonce, qop, opaque));
            request.append("\r\n");
        }

        // Content-length
        request.append("Content-Length: ").append("0").append("\r\n").append("\r\n");
        return request.toString();
    }

    /**
     * The Request-URI domain comes from the field set by setRemoteParty.
     */
    public final String buildBye(String recipient, String branch, String tag, String toTag, int cseq, String callId, 
            String nonce, AuthenticationHandler.AuthType auth, String realm, String qop, String opaque) {
        StringBuilder request = new StringBuilder();

        request.append("BYE sip:");
        // When a domain has been set the Request-URI is recipient@domain; otherwise it is the bare
        // hostPort with no user part.
        if (this.domain != null && !this.domain.isEmpty()) {
            request.append(recipient + "@" + this.domain);
            request.append(" SIP/2.0");
        } else {
            request.append(hostPort);
            request.append(" SIP/2.0");
        }
        request.append("\r\n");

        request.append(buildHeaders(hostPort, recipient, "BYE", 3600, branch, tag, toTag, cseq, callId));
        
        // Add authorization when a challenge was received
        if (!StringUtils.isEmpty(nonce)) {
            String uri = "sip:" + localHost + ":" + localPort;
            request.append(AuthenticationHandler.computeDigestHeader(auth, "BYE", realm, account.getUser(), 
                    account.getPassword(), uri, nonce, qop, opaque));
            request.append("\r\n");
        }

        // Here the Route follows the shared headers and any digest line, and uses host without the
        // port.
        request.append("Route: <sip:" + host + ";lr=on;ftag=" + tag + ">");
        request.append("\r\n");

        // Content-length
        request.append("Content-Length: ").append("0").append("\r\n").append("\r\n");
        return request.toString();
    }

    /**
     * Identical in shape to buildRegister except that an expiry of 0 goes to buildHeaders,
     * producing ";expires=0" on the Contact and a standalone "Expires: 0". The To user is the
     * given recipient rather than the account user.
     */
    public final String buildUnregister(String recipient, String branch, String tag, String toTag, int cseq, String callId,
            String nonce, AuthenticationHandler.AuthType auth, String realm, String qop, String opaque) {
        StringBuilder request = new StringBuilder();

        request.append("REGISTER sip:");
        request.append(hostPort);
        request.append(" SIP/2.0");
        request.append("\r\n");

        request.append("Route: ");
        request.append("<sip:" + hostPort + ";lr>");
        request.append("\r\n");

        request.append(buildHeaders(hostPort, recipient, "REGISTER", 0, branch, tag, toTag, cseq, callId));
        
        // Add authorization when a challenge was received
        if (!StringUtils.isEmpty(nonce)) {
            String uri = "sip:" + localHost + ":" + localPort;
            request.append(AuthenticationHandler.computeDigestHeader(auth, "REGISTER", realm, account.getUser(), 
                    account.getPassword(), uri, nonce, qop, opaque));
            request.append("\r\n");
        }

        // Content-length
        request.append("Content-Length: ").append("0").append("\r\n").append("\r\n");
        return request.toString();
    }

    /**
     * Builds a bodyless 200 OK from values the caller supplies rather than from a received
     * message. The method is echoed in CSeq, for example "12 BYE".
     */
    public final String buildOkResponse(String recipient, String method, String branch, String tag, String toTag, int cseq,
            String callId) {
        StringBuilder response = new StringBuilder();
        response.append("SIP/2.0 200 OK").append("\r\n");

        response.append("Via: SIP/2.0/UDP " + localHost + ":" + localPort);
        // Without a branch the Via ends right after the port, with neither branch nor rport.
        if (!StringUtils.isEmpty(branch)) {
            response.append(";");
            response.append("branch=");
            response.append(branch);
            response.append(";rport");
        }
        response.append("\r\n");

        // From
        response.append("From: <sip:");
        response.append(account.getUser());
        response.append("@");
        response.append(hostPort);
        response.append(">;");
        response.append("tag=");
        response.append(tag);
        response.append("\r\n");

        // To
        response.append("To: <sip:");
        response.append(recipient);
        response.append("@");
        response.append(hostPort);
        response.append(">");
        if (!StringUtils.isEmpty(toTag)) {
            response.append(";tag=" + toTag);
        }
        
        response.append("\r\n");

        response.append("Call-ID: ").append(callId).append("\r\n");
        response.append("CSeq: ").append(cseq).append(" " + method).append("\r\n");
        response.append("Content-Length: ").append("0").append("\r\n").append("\r\n");
        return response.toString();
    }
    
    /**
     * Takes no nonce, so the CANCEL is never signed. The Request-URI is the remote URI when one is
     * set, else the bare hostPort.
     */
    public final String buildCancel(String recipient, String branch, String tag, String toTag, int cseq, String callId) {
        StringBuilder request = new StringBuilder();

        request.append("CANCEL sip:");
        if (StringUtils.isEmpty(remoteUri) || remoteUri.equals("@")) {
            request.append(hostPort);
        } else {
            request.append(remoteUri);
        }
        request.append(" SIP/2.0");
        request.append("\r\n");

        request.append("Via: SIP/2.0/UDP ");
        request.append(localHost + ":" + localPort);
        request.append(";");
        request.append("branch=");
        request.append(branch);
        request.append(";rport");
        request.append("\r\n");

        request.append("Route: <sip:" + hostPort + ";lr=on;ftag=" + tag + ">");
        request.append("\r\n");

        request.append("From: <sip:");
        request.append(account.getUser());
        request.append("@");
        request.append(hostPort);
        request.append(">;");
        request.append("tag=");
        request.append(tag);
        request.append("\r\n");

        request.append("To: <sip:");
        request.append(recipient);
        request.append("@");
        request.append(hostPort);
        request.append(">");
        if (!StringUtils.isEmpty(toTag)) {
            request.append(";tag=" + toTag);
        }
        request.append("\r\n");

        request.append("CSeq: ").append(cseq).append(" CANCEL").append("\r\n");
        request.append("Call-ID: ").append(callId).append("\r\n");
        request.append("Max-Forwards: 70");
        request.append("\r\n");

        // This blank line closes the headers; no Content-Length or body is written.
        request.append("\r\n");
        return request.toString();
    }

    /**
     * Answers a received INVITE by copying its Via, From, To, Call-ID and CSeq values verbatim and
     * adding this client's Contact and an SDP offer.
     */
    public final String buildOkFromRequest(String rtpIP, SipMessage request, String rtpPort, String tag) {
        StringBuilder response = new StringBuilder();
        final String sdp = buildSdp(rtpIP, rtpPort);

        response.append("SIP/2.0 200 OK");
        response.append("\r\n");
        response.append("Via: ").append(request.getHeader("Via"));
        response.append("\r\n");

        response.append("From: ");
        response.append(request.getHeader("From"));
        response.append("\r\n");

        String to = request.getHeader("To");
        response.append("To: ");
        response.append(to);
        // A non-empty tag is appended after the copied To value, giving the dialog its local tag.
        if (!StringUtils.isEmpty(tag)) {
            response.append(";tag=" + tag);
        }
        response.append("\r\n");

        response.append("Call-ID: ").append(request.getHeader("Call-ID"));
        response.append("\r\n");

        response.append("CSeq: ").append(request.getHeader("CSeq"));
        response.append("\r\n");

        // Contact
        response.append("Contact: <sip:" + account.getUser() + "@" + localHost + ":" + localPort + ">");
        response.append("\r\n");

        response.append("Content-Type: ")
                .append("application/sdp" + "\r\n");
        // The length uses the same rule as in buildInvite: SDP characters plus four.
        response.append("Content-Length: ").append(sdp.length() + 4).append("\r\n")
                .append("\r\n").append(sdp).append("\r\n").append("\r\n");

        return response.toString();
    }

    /**
     * A shortcut for buildResponse with status "486 Busy Here".
     */
    public static String buildBusyResponse(SipMessage request, String tag) {
        return buildResponse(request, "486 Busy Here", tag);
    }

    /**
     * Static because it reads only the received message. The status string follows "SIP/2.0 " as
     * given, for example "486 Busy Here", and the response always has an empty body.
     */
    public static String buildResponse(SipMessage request, String status, String tag) {
        StringBuilder response = new StringBuilder();

        response.append("SIP/2.0 ").append(status);
        response.append("\r\n");
        response.append("Via: ").append(request.getHeader("Via"));
        response.append("\r\n");

        response.append("From: ");
        response.append(request.getHeader("From"));
        response.append("\r\n");

        String to = request.getHeader("To");
        response.append("To: ");
        response.append(to);
        if (!StringUtils.isEmpty(tag)) {
            response.append(";tag=" + tag);
        }
        response.append("\r\n");

        response.append("Call-ID: ").append(request.getHeader("Call-ID"));
        response.append("\r\n");

        response.append("CSeq: ").append(request.getHeader("CSeq"));
        response.append("\r\n");

        response.append("Content-Length: 0").append("\r\n").append("\r\n");
        return response.toString();
    }
}
