/*
 * Receive loop for plain sessions: it reads datagrams from the session's native handle, parses
 * each as a SipMessage and calls the listener on this same thread, as a request, a response, or
 * raw text when it is neither. Unlike the encrypted path, no worker queue is used.
 */
package com.welrarel.sip2;

import android.os.Process;

import com.welrarel.dialer.AudioInterface;
import com.welrarel.utils.SipMessage;

final class SipReceiver extends Thread {
    final SipSession session;

    SipReceiver(SipSession sipSession) {
        session = sipSession;
    }

    @Override
    public final void run() {
        byte[] buffer;
        SipMessage sipMessage;
        Thread.currentThread().setName("SipReceiverThread");
        Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);

        // The loop ends only when stop() sets session.stopped.
        while (!session.stopped) {
            // Any failure while reading, parsing or inside a listener call is swallowed and the
            // next datagram is read, so a throwing listener does not end the loop.
            try {
                buffer = AudioInterface.receiveUdpPacket(session.serverHandle);
                sipMessage = new SipMessage(buffer, buffer.length);
                if (sipMessage.isRequest()) {
                    session.listener.onSipRequest(sipMessage);
                } else if (sipMessage.isResponse()) {
                    session.listener.onSipPacket(sipMessage);
                } else {
                    session.listener.onSipText(new String(buffer, 0, buffer.length));
                }
            } catch (Exception ignored) {
            }
        }
    }
}
