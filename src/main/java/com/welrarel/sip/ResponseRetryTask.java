package com.welrarel.sip;

import java.util.TimerTask;

/**
 * Resends the 200 OK to an INVITE on every tick until an ACK cancels the timer. After the fifth send
 * the transaction is dropped.
 */
final class ResponseRetryTask extends TimerTask {
    final SipCallSession session;
    com.welrarel.utils.SipMessage request;
    int rtpPort;

    public ResponseRetryTask(SipCallSession session, com.welrarel.utils.SipMessage request, int rtpPort) {
        this.session = session;
        this.request = request;
        this.rtpPort = rtpPort;
    }

    @Override
    public final void run() {
        String response = session.media.getMessageBuilder().buildOkFromRequest(session.media.getEngine().getPublicAddress(),
                request, "" + rtpPort, session.remoteTag);
        session.engine.sendMessage(response);

        ++session.retryCount;
        if (session.retryCount > 4) {
            session.cancelTimer();
            session.clearTransaction();
        }
    }
}
