/*
 * Timer task that resends REGISTER on each tick and stops with warning -12 once its count passes
 * ten.
 */
package com.welrarel.sip;

import java.util.TimerTask;

final class RegisterRetryTask extends TimerTask {
    final SipCallSession session;

    RegisterRetryTask(SipCallSession session) {
        this.session = session;
    }

    @Override
    public final void run() {
        // Ticks with retryCount 0 to 9 send, ten REGISTERs in all; the tick at 10 sends nothing
        // and raises the count to 11, which ends the resends. A failed send still counts.
        if (session.retryCount != 10) {
            try {
                String request = session.media.getMessageBuilder().buildRegister(session.transaction.getBranch(),
                        session.fromTag, session.remoteTag, session.cseqNumber,
                        session.callId, session.authNonce,
                        session.authType, session.authRealm, session.authQop, session.authOpaque);

                session.engine.sendMessage(request);
            } catch (Exception ex) {
                // ignored
            }
        }

        ++session.retryCount;
        if (session.retryCount > 10) {
            session.retryCount = 0;
            session.cancelTimer();
            session.listener.onWarning(session.method, -12);
        }
    }
}
