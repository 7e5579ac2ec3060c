/*
 * Timer task, scheduled by sendBye, that rebuilds and resends the BYE from the session's current
 * fields on each tick and reports warning -12 to the callback each time.
 */
package com.welrarel.sip;

import java.util.TimerTask;

final class ByeRetryTask extends TimerTask {
    final SipCallSession session;

    ByeRetryTask(SipCallSession session) {
        this.session = session;
    }

    @Override
    public final void run() {
        try {
            String request = session.media.getMessageBuilder().buildBye(
                    session.userName, session.transaction.getBranch(), session.fromTag,
                    session.remoteTag, session.cseqNumber, session.callId,
                    session.authNonce, session.authType, session.authRealm, session.authQop,
                    session.authOpaque);

            session.engine.sendMessage(request);
            session.listener.onWarning(session.method, -12);
        } catch (Exception ex) {
            // On a failure the resends stop, and the same warning is still reported.
            session.cancelTimer();
            session.listener.onWarning(session.method, -12);
            ex.printStackTrace();
        }
    }
}
