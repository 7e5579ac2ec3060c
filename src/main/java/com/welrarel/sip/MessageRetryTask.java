/*
 * Timer task that sends the session's pending MESSAGE body up to three times and then ends the
 * transaction.
 */
package com.welrarel.sip;

import java.util.TimerTask;

final class MessageRetryTask extends TimerTask {
    final SipCallSession session;

    MessageRetryTask(SipCallSession session) {
        this.session = session;
    }

    @Override
    public final void run() {
        // With the 2000 ms period set by sendMessage, sends go out at 0, 2000 and 4000 ms while
        // retryCount is 0 to 2; the tick at 6000 ms gives up.
        if (session.retryCount < 3) {
            try {
                String request = session.media.getMessageBuilder().buildMessage(
                        session.userName, session.transaction.getBranch(), session.fromTag, session.remoteTag,
                        session.cseqNumber, session.callId, session.authNonce, session.authType,
                        session.authRealm, session.authQop, session.authOpaque, session.pendingMessage);

                session.engine.sendMessage(request);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else {
            if (session.transaction != null) {
                session.transaction.sendAcceptBroadcast();
            }

            // clearTransaction also cancels the timer, which stops this task.
            session.clearTransaction();
        }

        session.retryCount += 1;
    }
}
