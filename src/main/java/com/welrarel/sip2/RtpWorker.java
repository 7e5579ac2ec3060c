/*
 * Worker thread that drains RTP payloads queued by EncryptedSipReceiver and hands each to the
 * session listener's onRtpData with its full length.
 */
package com.welrarel.sip2;

import com.welrarel.utils.QueueWorker;

@SuppressWarnings("BusyWait")
final class RtpWorker extends QueueWorker {
    final SipSession session;

    RtpWorker(SipSession sipSession) {
        session = sipSession;
    }

    @Override
    public final void work() {
        Thread.currentThread().setName("rtp Worker");
        byte[] rtpBuffer = null;

        while (!stopped) {
            if (size() <= 0) {
                try {
                    // An empty queue means a sleep of idleTimeoutMs, 1800000 ms or 30 minutes; a
                    // payload queued meanwhile waits for the sleep to end or for an interrupt,
                    // which the catch absorbs.
                    Thread.sleep(session.idleTimeoutMs);
                } catch (InterruptedException ignored) {
                }
            }
            if (size() > 0) {
                rtpBuffer = poll();
                // Without a listener the polled payload is discarded.
                if (session.listener != null && rtpBuffer != null) {
                    session.listener.onRtpData(rtpBuffer, rtpBuffer.length);
                }
            }
        }
    }
}
