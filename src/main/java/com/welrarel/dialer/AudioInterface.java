/*
 * Java front for a native library: the static block loads it and initializes the codecs once per
 * class load, then each public method forwards to a private native call for G.729, G.711 or GSM
 * coding, echo cancellation, or UDP sockets named by int handles. Codec and socket wrappers are
 * static, while the echo canceller goes through an instance, such as the one SipSession creates.
 * SipSession and its threads use the UDP calls as their transport.
 */
package com.welrarel.dialer;

public class AudioInterface {
    /**
     * Set only after loading succeeds; only openEchoCanceller consults it, and the other wrappers
     * call their natives directly.
     */
    private static boolean nativeLoaded = false;

    static {
        // If the library can't be loaded, the UnsatisfiedLinkError is swallowed, so the class
        // still loads with nativeLoaded false and the codec init calls are skipped.
        try {
            System.loadLibrary("dialer-jni");
            nativeLoaded = true;
            initCodec();
            initGSMCodec();
        } catch (UnsatisfiedLinkError e) {
        }
    }

    public static byte[] encodeG729(byte[] input, int length) {
        return encode(input, length);
    }

    public static short[] encodeG711(short[] samples, int count) {
        return encodeg711(samples, count);
    }

    public static short[] decodeG711(short[] encoded, int count, int factor) {
        return decodeg711(encoded, count, factor);
    }

    public static byte[] encodeGsmFrame(byte[] pcm) {
        return encodeGSM(pcm);
    }

    public static byte[] decodeG729(byte[] input, int length, int lost) {
        return decode(input, length, lost);
    }

    public static byte[] decodeGsmFrame(byte[] encoded, int encodedLength) {
        return decodeGSM(encoded, encodedLength);
    }

    public final void openEchoCanceller(int frameSize) {
        if (!nativeLoaded) return;
        // Sample rate and filter length are fixed at 8000 and 800; only the frame size comes from
        // the caller. Without the library this returns quietly instead of throwing.
        open(8000, frameSize, 800);
    }

    public final short[] cancelEcho(short[] inLeft, short[] inRight, int totalSamples) {
        return process(inLeft, inRight, totalSamples);
    }

    public static int openUdpClient(String host, int port) {
        return openudp(host, port);
    }

    /**
     * The native int result is dropped.
     */
    public static void closeUdpSocket(int handle) {
        closeudp(handle);
    }

    public static void sendUdpPacket(int handle, byte[] data, int length) {
        sendudp(handle, data, length);
    }

    public static void sendUdpPacketTo(int handle, byte[] data, int length, String host, int port) {
        sendudp1(handle, data, length, host, port);
    }

    /**
     * Binds a receiving socket on the given port; SipSession treats -1 as a failed bind and then
     * draws other random ports.
     */
    public static int openUdpServer(int port) {
        return openudpserver(port);
    }

    /**
     * May yield null, which EncryptedSipReceiver checks for before using the data.
     */
    public static byte[] receiveUdpPacket(int handle) {
        return rcvudp(handle);
    }

    public static byte[] loadKeyText() {
        return audioinit();
    }

    private native void open(int sampleRate, int frameSize, int filterLength);

    private native short[] process(short[] inLeft, short[] inRight, int totalSamples);

    private static native byte[] encode(byte[] input, int length);

    private static native void initCodec();

    private static native void initGSMCodec();

    private static native byte[] encodeGSM(byte[] pcm);

    private static native short[] encodeg711(short[] samples, int count);

    private static native short[] decodeg711(short[] encoded, int count, int factor);

    private static native byte[] decodeGSM(byte[] encoded, int encodedLength);

    private static native byte[] decode(byte[] encoded, int length, int lost);

    private static native int openudp(String host, int port);

    private static native int openudpserver(int port);

    private static native int closeudp(int handle);

    private static native void sendudp(int handle, byte[] data, int length);

    private static native void sendudp1(int handle, byte[] data, int length, String host, int port);

    private static native byte[] rcvudp(int handle);

    private static native byte[] audioinit();
}
