/*
 * Thread that starts the media engine and then begins an outgoing INVITE, handing the resends to
 * an InviteRetryTask on the session's single timer.
 */
package com.welrarel.sip;

import java.util.Timer;

/**
 * If the media engine finds no public RTP port (-1), no INVITE is sent and error 400 goes to the
 * register handler.
 */
final class InviteStarter extends Thread {
    final SipCallSession session;

    InviteStarter(SipCallSession session) {
        this.session = session;
    }

    @Override
    public final void run() {
        session.media.startEngine();

        if (session.media.getPublicPort() == -1) {
            try {
                throw new Exception("Media initialization failed");
            } catch (Exception ex) {
                session.engine.getRegisterHandler().onInviteFailed(400);
            }
        } else {
            try {
                // An active transaction makes this throw; the error is only printed and the retry
                // timer is still scheduled below.
                session.startTransaction("INVITE");
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            session.cancelTimer();
            session.retryCount = 0;
            ++session.attemptCount;

            session.timer = new Timer(session.method.equals("INVITE") ? "Invite thread" : "Register thread");
            // The first run is immediate, then one every 2000 ms.
            session.timer.schedule(new InviteRetryTask(session), 0, 2000);
        }
    }
}
