/*
 * Timer task that resends a call's INVITE from SipCallSession state, gives up after a set number
 * of ticks and reports that through the session's listener.
 */
package com.welrarel.sip;

import java.util.TimerTask;

/**
 * Ticks every 2000 ms with retryCount 0 to 4. The INVITE goes out on counts 0 to 3, and the
 * challengeAck string goes out before it only on count 2. Count 4 sends nothing and gives up with
 * warning -12.
 */
final class InviteRetryTask extends TimerTask {
    final SipCallSession session;

    InviteRetryTask(SipCallSession session) {
        this.session = session;
    }

    @Override
    public final void run() {
        // An uncaught exception would end the Timer's thread and stop every later tick, the
        // give-up included, so all exceptions are swallowed.
        try {
            // The conditions together let the ack go only at count 2, and only with a non-empty
            // ack and an engine.
            if (session.retryCount != 4 &&
                    session.challengeAck != null &&
                    !session.challengeAck.isEmpty() &&
                    session.engine != null &&
                    session.retryCount % 2 == 0 &&
                    session.retryCount != 0) {
                session.engine.sendMessage(session.challengeAck);
            }

            if (session.retryCount != 4) {
                // Built from the session's current values on every tick, so fields changed between
                // ticks, such as the auth values, go into the next retry.
                String request = session.media.getMessageBuilder().buildInvite(
                        session.media.getPublicAddress(), session.userName, "" + session.media.getPublicPort(),
                        session.transaction.getBranch(), session.fromTag, session.remoteTag,
                        session.cseqNumber, session.callId, session.authNonce,
                        session.authType, session.authRealm, session.authQop, session.authOpaque);

                session.engine.sendMessage(request);
            }
        } catch (Exception ex) {
            // ignored
        }

        // Counted even when the send threw, so a failing send still reaches the limit.
        ++session.retryCount;
        if (session.retryCount > 4) {
            session.cancelTimer();
            session.listener.onWarning(session.method, -12);
        }
    }
}
