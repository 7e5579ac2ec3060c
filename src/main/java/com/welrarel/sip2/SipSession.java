/*
 * Owns one SIP transport: the constructor creates and starts the SIP, RTP and sender workers and
 * finds a local IPv4 address, while start() or startEncrypted() binds the native UDP server socket
 * on first use and launches the matching receiver thread. Outgoing data goes through sendPacket
 * and the sender queue, or directly through sendUdp. The package-level fields are the state the
 * receiver and worker threads read, and stop() sets stopped to end their loops.
 */
package com.welrarel.sip2;

import com.welrarel.callback.PacketListener;
import com.welrarel.dialer.AudioInterface;
import com.welrarel.utils.QueueWorker;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

import org.apache.http.conn.util.InetAddressUtils;

public class SipSession {
    /**
     * 1800000 ms is 30 minutes; the SIP and RTP workers sleep this long each time they find their
     * queue empty.
     */
    protected final long idleTimeoutMs = 1800000L;
    /**
     * Set by setKey; decrypt uses it, so it must be set before an encrypted receiver gets data.
     */
    protected Key key;
    /**
     * First non-loopback IPv4 address found at construction, or empty when none is found.
     */
    protected String localIp;
    protected int localPort;
    /**
     * The SIP and RTP queues are fed only by EncryptedSipReceiver; the plain SipReceiver calls the
     * listener itself.
     */
    protected QueueWorker sipWorker;
    protected QueueWorker rtpWorker;
    protected QueueWorker senderWorker;
    protected boolean stopped;
    /**
     * Destination of the sender queue, overwritten by every sendPacket call and read by SipSender
     * at send time.
     */
    protected String remoteHost;
    protected int remotePort;
    protected PacketListener listener;
    protected AudioInterface audio;
    protected DatagramSocket primarySocket = null;
    protected DatagramSocket secondarySocket = null;
    /**
     * Chooses between sending through secondarySocket, a Java DatagramSocket, and sending through
     * the native server handle.
     */
    protected boolean useSecondarySocket;
    protected Thread receiverThread = null;
    protected int requestedPort = 0;
    /**
     * Native server socket handle, -1 until initSocket binds one. stop() leaves it as is, so a
     * restart reuses the same handle and port.
     */
    protected int serverHandle = -1;

    public SipSession(PacketListener listener, int requestedPort, boolean useSecondarySocket) {
        stopped = false;
        sipWorker = new SipWorker(this);
        rtpWorker = new RtpWorker(this);
        senderWorker = new SipSender(this);
        this.listener = listener;
        // Only stored here; the socket opens on the first start or startEncrypted.
        this.requestedPort = requestedPort;
        localIp = detectLocalIp();
        this.useSecondarySocket = useSecondarySocket;
        sipWorker.start();
        rtpWorker.start();
        senderWorker.start();
        audio = new AudioInterface();
    }

    public final String getLocalIp() {
        return localIp;
    }

    public final int getLocalPort() {
        return localPort;
    }

    /**
     * Stops the three workers, then sets stopped so the receiver loop ends after its current read,
     * and closes the Java sockets; clearing receiverThread keeps the next start from calling stop
     * again.
     */
    public final void stop() {
        sipWorker.stop();
        rtpWorker.stop();
        senderWorker.stop();
        try {
            stopped = true;
            receiverThread = null;
            if (primarySocket != null) {
                primarySocket.close();
            }
            primarySocket = null;
        } catch (Exception ignored) {
        }

        if (useSecondarySocket) {
            try {
                if (secondarySocket != null) {
                    secondarySocket.close();
                }
                secondarySocket = null;
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Key bytes come from the string's default-charset encoding.
     */
    public final void setKey(String keyString) {
        key = new SecretKeySpec(keyString.getBytes(), new String(new char[]{}));
    }

    /**
     * Port 0 means a random port: nextInt(10000) + 1024 lies in 1024 to 11023. A nonzero requested
     * port is tried once only; on failure serverHandle stays -1.
     */
    private void initSocket(int port) {
        if (port != 0) {
            localPort = port;
        } else {
            localPort = new Random().nextInt(10000) + 1024;
        }

        try {
            serverHandle = AudioInterface.openUdpServer(localPort);
            // A random port that another socket holds (a stopped session keeps its own) is drawn
            // again, up to ten times.
            for (int i = 0; i < 10 && serverHandle == -1 && port == 0; i++) {
                localPort = new Random().nextInt(10000) + 1024;
                serverHandle = AudioInterface.openUdpServer(localPort);
            }
            // The secondary socket binds an ephemeral local port; if creation throws,
            // secondarySocket stays null.
            if (useSecondarySocket) {
                secondarySocket = new DatagramSocket();
            }
        } catch (SocketException ignored) {
        }
    }

    /**
     * Walks interfaces and their addresses in enumeration order and returns the first non-loopback
     * address that is an IPv4 literal; with none, or on any exception, it returns an empty string.
     */
    private static String detectLocalIp() {
        try {
            List<NetworkInterface> list = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : list) {
                List<InetAddress> addrs = Collections.list(intf.getInetAddresses());
                for (InetAddress addr : addrs) {
                    if (!addr.isLoopbackAddress()) {
                        String sAddr = addr.getHostAddress().toUpperCase();
                        if (InetAddressUtils.isIPv4Address(sAddr)) {
                            return sAddr;
                        }
                    }
                }
            }
        } catch (Exception ignored) {
        }

        return "";
    }

    /**
     * A running session is stopped first; the workers are started again, and the socket is bound
     * only if no handle exists yet.
     */
    public final void start() {

        if (receiverThread != null) {
            stop();
        }
        stopped = false;
        sipWorker.start();
        rtpWorker.start();
        senderWorker.start();

        if (serverHandle == -1) {
            initSocket(requestedPort);
        }

        receiverThread = new SipReceiver(this);
        receiverThread.start();
    }

    /**
     * Returns at once; the send happens on the sender thread, which is woken after the enqueue.
     */
    public final void sendPacket(String host, int port, byte[] data) {
        remoteHost = host;
        remotePort = port;
        senderWorker.enqueue(data);
        senderWorker.wake();
    }

    /**
     * Sends on the caller's thread through the native handle, bypassing the queue and the
     * secondary socket and leaving remoteHost and remotePort unchanged; errors are swallowed.
     */
    public final void sendUdp(byte[] payload, String host, int port) {
        try {
            AudioInterface.sendUdpPacketTo(serverHandle, payload, payload.length, host, port);
        } catch (Exception ignored) {
        }
    }

    /**
     * Builds a new Cipher on each call and decrypts the first length bytes with key; a block-size
     * or padding failure returns null.
     */
    final byte[] decrypt(byte[] bytes, int length) {
        byte[] result = null;
        Cipher c = null;

        try {
            c = Cipher.getInstance(new String(new char[]{}));
            c.init(Cipher.DECRYPT_MODE, key);
        } catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException ignored) {
        }

        try {
            result = c.doFinal(bytes, 0, length);
        } catch (IllegalBlockSizeException | BadPaddingException ignored) {
        }

        return result;
    }

    /**
     * Same sequence as start(), but the receiver decrypts and dispatches through the worker
     * queues.
     */
    public final void startEncrypted() {

        if (receiverThread != null) {
            stop();
        }
        stopped = false;
        sipWorker.start();
        rtpWorker.start();
        senderWorker.start();

        if (serverHandle == -1) {
            initSocket(requestedPort);
        }

        receiverThread = new EncryptedSipReceiver(this);
        receiverThread.start();

    }
}
