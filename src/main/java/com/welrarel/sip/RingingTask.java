/*
 * Timer task that answers an incoming INVITE with a hand-built 180 Ringing copied from the
 * request's headers, and after five sends gives up by sending a busy response and reporting error
 * 2.
 */
package com.welrarel.sip;

import java.util.TimerTask;

final class RingingTask extends TimerTask {
    final SipCallSession session;
    com.welrarel.utils.SipMessage request;

    public RingingTask(SipCallSession session, com.welrarel.utils.SipMessage request) {
        this.session = session;
        this.request = request;
    }

    @Override
    public final void run() {
        session.media.getMessageBuilder();
        StringBuilder sb = new StringBuilder();
        sb.append("SIP/2.0 180 Ringing").append("\r\n");
        sb.append("Via: " + request.getHeader("Via")).append("\r\n");
        sb.append("From: " + request.getHeader("From")).append("\r\n");

        // remoteTag is appended as the To tag only when it is non-empty; otherwise To is copied
        // unchanged.
        if (com.welrarel.utils.ByteUtils.isEmpty(session.remoteTag)) {
            sb.append("To: " + request.getHeader("To")).append("\r\n");
        } else {
            sb.append("To: " + request.getHeader("To"))
                    .append(";tag=" + session.remoteTag).append("\r\n");
        }

        sb.append("Call-ID: " + request.getHeader("Call-ID")).append("\r\n");
        sb.append("CSeq: " + request.getHeader("CSeq")).append("\r\n");
        sb.append("Contact: " + request.getHeader("contact")).append("\r\n");
        sb.append("Content-Length: 0").append("\r\n").append("\r\n");

        session.engine.sendMessage(sb.toString());
        ++session.retryCount;

        // handleRequest schedules this every 10000 ms from time 0, so sends go out at 0, 10, 20,
        // 30 and 40 s; the fifth leaves retryCount at 5 and ends the ringing in the same tick.
        if (session.retryCount > 4) {
            session.cancelTimer();
            session.clearTransaction();

            String response = session.media.getMessageBuilder().buildBusyResponse(request, session.remoteTag);
            session.engine.sendMessage(response);
            session.listener.onError(session.method, 2);
        }
    }
}
