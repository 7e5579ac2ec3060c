/*
 * Tests the static UDP helpers of AudioInterface over loopback. Sockets are opened as integer
 * handles. Datagrams are sent either with a length limit or to a named host and port, and read
 * back whole. Every handle is closed in finally, so a failed assertion leaves no socket open.
 */
package com.welrarel.dialer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import java.net.DatagramSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioInterfaceTest {
    /**
     * Binds an ephemeral UDP socket, notes its port and closes it, so the port was free at that
     * moment but another process could still take it before reuse.
     */
    private static int freePort() throws Exception {
        try (DatagramSocket socket = new DatagramSocket()) {
            return socket.getLocalPort();
        }
    }

    @Test
    public void udpServerReceivesWhatTheClientSends() throws Exception {
        int port = freePort();
        int server = AudioInterface.openUdpServer(port);
        int client = AudioInterface.openUdpClient("127.0.0.1", port);
        // A negative handle means the open failed, so both are checked before anything is sent.
        assertTrue(server >= 0 && client >= 0);
        try {
            // only the first length bytes go, and the datagram comes back exactly
            AudioInterface.sendUdpPacket(client, new byte[] {1, 2, 3, 4, 5, 6}, 4);
            assertArrayEquals(new byte[] {1, 2, 3, 4}, AudioInterface.receiveUdpPacket(server));
        } finally {
            AudioInterface.closeUdpSocket(client);
            AudioInterface.closeUdpSocket(server);
        }
    }

    @Test
    public void udpServersExchangeByHostAndPort() throws Exception {
        int portB = freePort();
        int a = AudioInterface.openUdpServer(freePort());
        int b = AudioInterface.openUdpServer(portB);
        try {
            byte[] text = "REGISTER sip:127.0.0.1 SIP/2.0\r\n\r\n".getBytes("UTF-8");
            // localhost is resolved by name, and a's own port plays no part in where the datagram
            // goes.
            AudioInterface.sendUdpPacketTo(a, text, text.length, "localhost", portB);
            assertArrayEquals(text, AudioInterface.receiveUdpPacket(b));
        } finally {
            AudioInterface.closeUdpSocket(a);
            AudioInterface.closeUdpSocket(b);
        }
    }
}
