/*
 * Performs one STUN binding request over a socket the caller supplies and records the outcome in a
 * DiscoveryInfo. discover() resets state, runs performBindingRequest and puts back the socket's
 * timeout. performBindingRequest resends with growing timeouts, matches the reply by transaction
 * ID, fills in the public IP and port or an error, and notes whether the mapped address equals the
 * local one.
 */
package com.welrarel.stun;

import de.javawi.jstun.attribute.ChangeRequest;
import de.javawi.jstun.attribute.ChangedAddress;
import de.javawi.jstun.attribute.ErrorCode;
import de.javawi.jstun.attribute.MappedAddress;
import de.javawi.jstun.attribute.MessageAttributeInterface;
import de.javawi.jstun.attribute.MessageAttributeParsingException;
import de.javawi.jstun.header.MessageHeader;
import de.javawi.jstun.header.MessageHeaderInterface;
import de.javawi.jstun.header.MessageHeaderParsingException;
import de.javawi.jstun.test.DiscoveryInfo;
import de.javawi.jstun.util.UtilityException;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

public final class StunClient {
    /**
     * Receive timeout for the first attempt, in milliseconds.
     */
    int timeoutMs = 300;
    MappedAddress mappedAddress = null;
    ChangedAddress changedAddress = null;
    /**
     * Reset to true on each discover; cleared only when the mapped address and port equal the
     * socket's local ones.
     */
    boolean natPresent = true;
    private InetAddress serverAddress;
    DatagramSocket socket = null;
    String serverHost;
    public DiscoveryInfo info = null;
    int serverPort;

    public StunClient(DatagramSocket socket, String host) {
        serverHost = host;
        this.socket = socket;
        // 3478 is the standard STUN port.
        serverPort = 3478;
    }

    /**
     * Returns null without a socket. The caller's SO_TIMEOUT is saved and set again afterwards,
     * since performBindingRequest changes it.
     */
    public final DiscoveryInfo discover()
            throws MessageAttributeParsingException, MessageHeaderParsingException, UtilityException, IOException {
        mappedAddress = null;
        changedAddress = null;
        natPresent = true;
        if (socket != null) {
            info = new DiscoveryInfo(socket.getLocalAddress());
            int callerTimeout = socket.getSoTimeout();
            performBindingRequest();
            socket.setSoTimeout(callerTimeout);
            return info;
        }
        return null;
    }

    /**
     * Returns true on a complete answer and false on timeout, an error attribute or an incomplete
     * response; each outcome is also written into info.
     */
    private boolean performBindingRequest()
            throws MessageAttributeParsingException, MessageHeaderParsingException, UtilityException, IOException {
        int timeout = timeoutMs;
        int elapsed = 0;

        DatagramPacket packet;
        MessageHeader received;

        while (true) {
            try {
                socket.setReuseAddress(true);
                socket.setSoTimeout(timeout);

                MessageHeader request = new MessageHeader(MessageHeaderInterface.MessageHeaderType.BindingRequest);
                // Each retry builds a fresh request with a new transaction ID, so late replies to
                // an earlier attempt are skipped by the matching loop below.
                request.generateTransactionID();
                request.addMessageAttribute(new ChangeRequest());

                byte[] packetData = request.getBytes();
                try {
                    serverAddress = InetAddress.getByName(serverHost);
                } catch (UnknownHostException exception) {
                    exception.printStackTrace();
                    throw exception;
                }

                packet = new DatagramPacket(packetData, packetData.length, serverAddress, serverPort);
                socket.send(packet);
                received = new MessageHeader();

                // Packets with another transaction ID are read and discarded, and a timeout while
                // waiting counts as a failed attempt; replies longer than 200 bytes are cut off by
                // the buffer.
                while (!received.equalTransactionID(request)) {
                    packet = new DatagramPacket(new byte[200], 200);
                    socket.receive(packet);
                    received = MessageHeader.parseHeader(packet.getData());
                    received.parseAttributes(packet.getData());
                }
                break;
            } catch (SocketTimeoutException exception) {
                // Backoff trace: waits of 300, 600, then 1600 ms; elapsed goes 300, 900, 2500,
                // 4100, 5700, 7300, 8900, and the eighth timeout sees 8900 >= 7900 and marks UDP
                // blocked, after about 10.5 s in all.
                if (elapsed >= 7900) {
                    info.setBlockedUDP();
                    return false;
                }
                elapsed += timeout;
                // The next timeout doubles the total elapsed time, not the last timeout, and is
                // capped at 1600.
                timeout = elapsed * 2;
                if (timeout > 1600) {
                    timeout = 1600;
                }
            }
        }

        mappedAddress = (MappedAddress) received.getMessageAttribute(MessageAttributeInterface.MessageAttributeType.MappedAddress);
        changedAddress = (ChangedAddress) received.getMessageAttribute(MessageAttributeInterface.MessageAttributeType.ChangedAddress);

        ErrorCode errorCode = (ErrorCode) received.getMessageAttribute(MessageAttributeInterface.MessageAttributeType.ErrorCode);
        if (errorCode != null) {
            info.setError(errorCode.getResponseCode(), errorCode.getReason());
            return false;
        }

        // Both attributes are required; error 700 is reported when either one is missing.
        if (mappedAddress == null || changedAddress == null) {
            info.setError(700, "The server is sending an incomplete response (Mapped Address and Changed Address message attributes are missing). The client should not retry.");
            return false;
        }

        info.setPublicIP(mappedAddress.getAddress().getInetAddress());
        info.setPublicPort(mappedAddress.getPort());

        // A mapped address and port equal to the local ones mean no translation happened.
        if (mappedAddress.getPort() == socket.getLocalPort() && mappedAddress.getAddress().getInetAddress().equals(socket.getLocalAddress())) {
            natPresent = false;
        }

        return true;
    }
}
