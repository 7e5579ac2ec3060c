package com.welrarel.sip;

import java.util.TimerTask;

/**
 * Resends the final response on every tick until an ACK cancels the timer. After the fifth send
 * the transaction is dropped.
 */
final class ResponseRetryTask extends TimerTask {
    final SipCallSession session;
    com.welrarel.utils.SipMessage request;
    int statusCode;

    /**
     * The cseq argument is stored as the status code to send.
     */
    public ResponseRetryTask(SipCallSession session, com.welrarel.utils.SipMessage request, int cseq) {
        this.session = session;
        this.request = request;
        this.statusCode = cseq;
    }

    @Override
    public final void run() {
        String response = session.media.getMessageBuilder().buildOkFromRequest(session.media.getEngine().getPublicAddress(),
                request, "" + statusCode, session.remoteTag);
        session.engine.sendMessage(response);

        ++session.retryCount;
        if (session.retryCount > 4) {
            session.cancelTimer();
            session.clearTransaction();
        }
    }
}
