/*
 * Worker thread that drains SIP payloads queued by EncryptedSipReceiver, parses each into a
 * SipMessage and calls the listener as a request, a response, or raw text when it is neither.
 */
package com.welrarel.sip2;

import com.welrarel.utils.QueueWorker;
import com.welrarel.utils.SipMessage;

@SuppressWarnings("BusyWait")
final class SipWorker extends QueueWorker {
    final SipSession session;

    SipWorker(SipSession sipSession) {
        session = sipSession;
    }

    @Override
    public final void work() {
        Thread.currentThread().setName("Sip Worker");
        SipMessage sipMessage;
        byte[] buffer;

        while (!stopped) {
            if (size() <= 0) {
                try {
                    // Same idle pattern as RtpWorker: a 30-minute sleep for each empty check, cut
                    // short only by an interrupt.
                    Thread.sleep(session.idleTimeoutMs);
                } catch (InterruptedException ignored) {
                }
            }
            if (size() > 0) {
                buffer = poll();
                // Parsing comes before the listener check, so with no listener the buffer is
                // parsed and then discarded.
                sipMessage = new SipMessage(buffer, buffer.length);

                if (session.listener == null) {
                    continue;
                }

                if (sipMessage.isRequest()) {
                    session.listener.onSipRequest(sipMessage);
                } else if (sipMessage.isResponse()) {
                    session.listener.onSipPacket(sipMessage);
                } else {
                    // new String(buffer) decodes with the platform default charset.
                    session.listener.onSipText(new String(buffer));
                }

            }
        }
    }
}
