/*
 * Outbound queue for SIP data: SipSession.sendPacket records the destination and enqueues bytes,
 * and this worker waits on its own monitor until data arrives, then sends each buffer either
 * through the session's secondary DatagramSocket or through the native server handle.
 */
package com.welrarel.sip2;

import com.welrarel.dialer.AudioInterface;
import com.welrarel.utils.QueueWorker;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

@SuppressWarnings("BusyWait")
final class SipSender extends QueueWorker {
    final SipSession session;

    SipSender(SipSession sipSession) {
        session = sipSession;
    }

    @Override
    public final void work() {
        Thread.currentThread().setName("sip sender Worker");
        byte[] bytesToSend = null;
        InetAddress destination = null;
        DatagramPacket packet;

        while (!stopped) {
            if (size() <= 0) {
                // size is checked again under the lock so a buffer enqueued just before wait() is
                // not left stranded; resuming needs a notify on this object's monitor.
                synchronized (this) {
                    try {
                        if (size() <= 0) {
                            wait();
                        }
                    } catch (Exception ignored) {
                    }
                }
            }

            if (size() > 0) {
                bytesToSend = poll();

                try {
                    // The host is read when the buffer is sent, not when it was queued, so buffers
                    // still queued when sendPacket is called again go to the newer remoteHost and
                    // remotePort.
                    destination = InetAddress.getByName(session.remoteHost);
                } catch (UnknownHostException e1) {
                    // An unresolvable host drops this buffer, which has already been polled.
                    continue;
                } catch (Exception e1) {
                    continue;
                }

                packet = new DatagramPacket(bytesToSend, bytesToSend.length, destination, session.remotePort);

                // A failed send loses only this buffer.
                try {
                    // The DatagramPacket is used only on the secondary-socket path; the native
                    // path takes the host string, though the lookup above must still succeed.
                    if (session.useSecondarySocket) {
                        session.secondarySocket.send(packet);
                    } else {
                        AudioInterface.sendUdpPacketTo(session.serverHandle, bytesToSend, bytesToSend.length,
                                session.remoteHost, session.remotePort);
                    }
                } catch (SocketException ignored) {
                } catch (Exception ignored) {
                }
            }
        }
    }
}
