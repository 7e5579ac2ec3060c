/*
 * Runs the jstun demo server on loopback and checks that StunClient reports the address and port
 * it saw the socket mapped to, or blocked UDP when nothing answers.
 */
package com.welrarel.stun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import de.javawi.jstun.test.DiscoveryInfo;
import de.javawi.jstun.test.demo.StunServer;

import java.net.DatagramSocket;
import java.net.InetAddress;

import org.junit.Test;

public class StunClientTest {
    /**
     * Binds an ephemeral port, closes the socket and returns the port number, which is free at
     * that moment.
     */
    private static int freePort() throws Exception {
        try (DatagramSocket socket = new DatagramSocket()) {
            return socket.getLocalPort();
        }
    }

    @Test
    public void discoverReturnsTheMappedAddress() throws Exception {
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        int port = freePort();
        // The server's second address and port let it answer requests that ask for a reply from
        // another address or port.
        StunServer server = new StunServer(port, loopback, freePort(), InetAddress.getByName("127.0.0.2"));
        server.start();
        try (DatagramSocket socket = new DatagramSocket(0, loopback)) {
            socket.setSoTimeout(2000);
            StunClient client = new StunClient(socket, "127.0.0.1");
            // Points the client at the test server's port in place of its own.
            client.serverPort = port;
            DiscoveryInfo result = client.discover();
            assertFalse(result.isError());
            // Loopback has no translation, so the mapped port and address are the socket's own.
            assertEquals(socket.getLocalPort(), result.getPublicPort());
            assertEquals(loopback, result.getPublicIP());
        } finally {
            server.stop();
        }
    }

    /**
     * The timeout bounds how long the client's retries may take against a silent port.
     */
    @Test(timeout = 30000)
    public void discoverFailsWhenNoServerAnswers() throws Exception {
        try (DatagramSocket socket = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
            StunClient client = new StunClient(socket, "127.0.0.1");
            // Nothing listens on this port, so every request goes unanswered.
            client.serverPort = freePort();
            assertTrue(client.discover().isBlockedUDP());
        }
    }
}
