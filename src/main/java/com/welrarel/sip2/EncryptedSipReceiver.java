/*
 * Receive loop for encrypted sessions: it reads datagrams from the session's native server handle,
 * decrypts them and routes each by a type field to the SIP or RTP worker queue. Parsing and
 * listener calls then happen on those worker threads, not here. It runs until the session is
 * stopped or has no valid handle.
 */
package com.welrarel.sip2;

import android.os.Process;

import com.welrarel.dialer.AudioInterface;
import com.welrarel.utils.ByteUtils;

import java.util.Arrays;

final class EncryptedSipReceiver extends Thread {
    final SipSession session;
    EncryptedSipReceiver(SipSession sipSession) {
        session = sipSession;
    }

    @Override
    public final void run() {
        Process.setThreadPriority(Process.THREAD_PRIORITY_AUDIO);
        Thread.currentThread().setName("EncryptedSipReceiverThread");
        byte[] b;
        while (!session.stopped) {
            // Any exception, for example from a null decrypt result, drops only the current packet
            // and the loop goes on.
            try {
                // A handle of -1 means initSocket failed to bind, so the thread exits instead of
                // reading from no socket.
                if (session.serverHandle < 0) {
                    break;
                }
                b = AudioInterface.receiveUdpPacket(session.serverHandle);
                if (b != null) {
                    // The last two bytes of every datagram are removed before any other check.
                    b = Arrays.copyOfRange(b, 0, b.length - 2);
                    // A 16-byte remainder goes to the listener as is, without decryption.
                    if (b.length == 16) {
                        session.listener.onRawData(b);
                    } else {
                        b = session.decrypt(b, b.length);
                        // first two bytes: packet type in the top 4 bits, payload length in the lower 12
                        int pType = (b[0] & 255) * 256 + (b[1] & 255);
                        // Example: bytes 97 and 44 give 97 * 256 + 44 = 24876, so payloadLength =
                        // 24876 & 4095 = 300 and the type is (24876 & 61440) >> 12 = 6, an RTP
                        // packet.
                        int payloadLength = pType & 4095;
                        pType = (pType & 61440) >> 12;
                        // Type 6 feeds the RTP worker and type 1 the SIP worker; any other type is
                        // dropped.
                        if (pType == 6) {
                            session.rtpWorker.enqueue(ByteUtils.subBytes(b, 2, payloadLength + 2));
                            session.rtpWorker.signal();
                        } else if (pType == 1) {
                            session.sipWorker.enqueue(ByteUtils.subBytes(b, 2, payloadLength + 2));
                            session.sipWorker.signal();
                        }
                    }
                }
            } catch (Exception ignored) {
            }
        }
    }
}
