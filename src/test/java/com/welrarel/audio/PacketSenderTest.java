/*
 * Sends one DTMF payload through PacketSender over loopback UDP and checks every byte of the
 * datagram. The 12-byte RTP header comes first and the four payload bytes follow unchanged. The
 * expected timestamp is derived from the configured packet time, so the test follows BufferConfig.
 */
package com.welrarel.audio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.welrarel.utils.BufferConfig;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PacketSenderTest {
    @Test
    public void dtmfPayloadFollowsTheRtpHeader() throws Exception {
        // Port 0 lets the system pick a free port on the loopback address; the five-second timeout
        // makes receive fail instead of hanging when nothing arrives.
        try (DatagramSocket receiver = new DatagramSocket(0, InetAddress.getLoopbackAddress());
             DatagramSocket socket = new DatagramSocket()) {
            receiver.setSoTimeout(5000);
            PacketSender sender = new PacketSender();
            sender.setSocket(socket);
            byte[] event = {5, 0x0A, 0x06, 0x40};
            sender.sendFrame(event, "127.0.0.1", receiver.getLocalPort(), true);

            DatagramPacket packet = new DatagramPacket(new byte[64], 64);
            receiver.receive(packet);
            byte[] data = Arrays.copyOf(packet.getData(), packet.getLength());
            // At 8 kHz one millisecond is 8 samples, so a 20 ms packet time gives a timestamp of
            // 160.
            int timestamp = BufferConfig.getPacketTime() * 8;
            // First byte 0x80 is RTP version 2 with no padding, extension or CSRCs; then payload
            // type 101 with the marker clear and sequence number 1. The timestamp follows, with
            // its top byte 0 and the low three bytes from the computed value.
            assertArrayEquals(new byte[] {(byte) 0x80, 101, 0, 1,
                    0, (byte) (timestamp >> 16), (byte) (timestamp >> 8), (byte) timestamp,
                    0x57, 0x11, (byte) 0xBF, (byte) 0x84,
                    5, 0x0A, 0x06, 0x40}, data);
            // The whole datagram must be header plus payload, 12 + 4 = 16 bytes.
            assertEquals(16, packet.getLength());
        }
    }
}
