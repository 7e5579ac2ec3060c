/*
 * Timer task that resends the ACK for an answered INVITE on each tick, reading every header value
 * from the shared session fields.
 */
package com.welrarel.sip;

import java.util.TimerTask;

final class AckRetryTask extends TimerTask {
    final SipCallSession session;

    AckRetryTask(SipCallSession session) {
        this.session = session;
    }

    @Override
    public final void run() {
        try {
            String request = session.media.getMessageBuilder().buildAck(
                    session.userName, session.transaction.getBranch(), session.fromTag,
                    session.remoteTag, session.cseqNumber,
                    session.callId, session.authNonce, session.authType,
                    session.authRealm, session.authQop, session.authOpaque);

            session.engine.sendMessage(request);
            ++session.retryCount;

            // After the fifth send retryCount is 5; onResponse with code 0 matches no status
            // branch, so it only stops the timer and clears the transaction.
            if (session.retryCount > 4) {
                session.onResponse(0, "ACK");
            }
        } catch (Exception ex) {
            // ignored
        }
    }
}
