/*
 * Wraps encoded audio in a 12-byte RTP header and sends it over UDP. The header holds the version
 * byte, the codec id as payload type, a 16-bit sequence, a 32-bit timestamp and a 4-byte random
 * source id. sendFrame sends one header-plus-payload datagram. queueFrame instead packs several
 * frames into packetBuffer behind an 8-byte prefix, then encrypts the padded buffer with the key
 * built in setConfig and prepends two plain bytes. setConfig must run before queueFrame, since it
 * allocates packetBuffer and the key. Without a config, sendRaw uses the socket given to
 * setSocket; with one, it uses a native UDP handle.
 */
package com.welrarel.audio;

import com.welrarel.calllog.CallState;
import com.welrarel.dialer.AudioInterface;
import com.welrarel.utils.BufferConfig;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public final class PacketSender
{
    private final int headerSize = 12;
    private final int packetTime = BufferConfig.getPacketTime();
    private final int tagSize = 8;
    private SecretKeySpec key;
    private byte[] header = null;
    private byte[] packetBuffer;
    private byte[] lastPacket = null;
    /**
     * Defaults of 5 until setConfig replaces both.
     */
    private int batchSize = 5;
    private int framesPerBatch = 5;
    private int packetCount;
    private int bufferPos;
    private int packetLength;
    private CallState config = null;
    private final int version = 1;
    private int sequence;
    private int timestamp;
    private int sessionId;
    private DatagramSocket socket;
    /**
     * -1 means the native UDP handle has not been opened yet.
     */
    private int audioHandle = -1;
    private byte[] ssrc;
    private AudioInterface audio = new AudioInterface();

    public PacketSender()
    {
        sequence = 0;
        sessionId = 0;
        config = null;
        Random random = new Random();
        // A random 4-byte source id, fixed for this sender's life, copied into bytes 8 to 11 of
        // each data header.
        ssrc = new byte[4];
        ssrc[0] = (byte) random.nextInt(256);
        ssrc[1] = (byte) random.nextInt(256);
        ssrc[2] = (byte) random.nextInt(256);
        ssrc[3] = (byte) random.nextInt(256);
    }

    public final void setConfig(CallState config)
    {
        this.config = config;
        String keyString = config.getHostName();
        key = new SecretKeySpec(keyString.getBytes(), new String(new char[]{}));
        // For example, getKeepAlive 60 with 20-byte id 18 frames gives ceil(60 / 20) = 3 frames
        // per batch.
        framesPerBatch = (int) Math.ceil((double) config.getKeepAlive() / (double) AudioCodec.getEncodedFrameSize());
        batchSize = framesPerBatch;
        // Worked case: batch 3, packetTime 20, id 18 gives 13 + 3 + 3 * 20 + 8 = 84. Padding is 16
        // - 84 % 16 = 12, so the buffer is 96 bytes. A size already divisible by 16 still gets 16
        // bytes of padding.
        int size = 13 + batchSize + batchSize * (packetTime / 20 * AudioCodec.getEncodedFrameSize()) + tagSize;
        int padding = 16 - size % 16;
        packetBuffer = new byte[size + padding];
        packetCount = 0;
        bufferPos = 0;
    }

    private byte[] encrypt(byte[] content, int length)
    {
        byte[] encrypted = null;
        Cipher cipher;
        try
        {
            cipher = Cipher.getInstance(new String(new char[]{}));
            cipher.init(Cipher.ENCRYPT_MODE, key);
            encrypted = cipher.doFinal(content, 0, length);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return encrypted;
    }

    private byte[] buildHeader()
    {
        sequence++;
        // The sequence wraps from 65535 to 1, skipping 0.
        if (sequence >= 65536)
        {
            sequence = 1;
        }
        // Eight timestamp units per millisecond of packet time. For example, sequence 3 with
        // packetTime 20 gives 480.
        timestamp = sequence * (packetTime * 8);

        byte[] header = new byte[headerSize];

        header[0] = -0x80;
        if (AudioCodec.getMode() == 18)
        {
            header[1] = 18;
        }
        else if (AudioCodec.getMode() == 3)
        {
            header[1] = 3;
        }
        else if (AudioCodec.getMode() == 0)
        {
            header[1] = 0;
        }
        // Big-endian split; for example, sequence 300 gives bytes 1 and 44.
        header[2] = (byte) (sequence / 256);
        header[3] = (byte) (sequence % 256);
        // Writes the timestamp as four big-endian bytes by repeated division and remainder; this
        // consumes the field, leaving only its low byte.
        header[4] = (byte) (timestamp / 0x1000000);
        timestamp %= 0x1000000;
        header[5] = (byte) (timestamp / 0x10000);
        timestamp %= 0x10000;
        header[6] = (byte) (timestamp / 0x100);
        timestamp %= 0x100;
        header[7] = (byte) (timestamp);

        for (int i = 8; i < headerSize; ++i)
        {
            header[i] = ssrc[i - 8];
        }

        return header;
    }

    private byte[] buildControlHeader()
    {
        byte[] header = buildHeader();

        // Control packets keep the new sequence and timestamp but overwrite the payload type and
        // the source id bytes with fixed values.
        header[1] = 101;
        header[8] = (byte) 0x57;
        header[9] = 0x11;
        header[10] = (byte) 0xBF;
        header[11] = (byte) 0x84;

        return header;
    }

    public final void sendFrame(byte[] packet, String hostname, int port, boolean control)
    {
        int bufferSize = headerSize + packet.length;
        byte[] buffer = new byte[bufferSize];
        int i;
        if (control)
        {
            header = buildControlHeader();
        }
        else
        {
            header = buildHeader();
        }
        for (i = 0; i < header.length; i++)
        {
            buffer[i] = header[i];
        }
        if (control)
        {
            for (i = 0; i < packet.length; i++)
            {
                buffer[headerSize + i] = packet[i];
            }
        }
        else
        {
            System.arraycopy(packet, 0, buffer, headerSize, packet.length);
        }
        // Keeps the last datagram and its length after sending.
        lastPacket = buffer;
        packetLength = header.length + packet.length;
        sendRaw(hostname, port, buffer, header.length + packet.length);
    }

    public final void release()
    {
        AudioInterface.closeUdpSocket(audioHandle);
    }

    public final void queueFrame(byte[] bytes, String host, int port, boolean control)
    {
        // A control frame discards any partly filled batch, starts a new one and is flushed alone
        // at once.
        if (control)
        {
            header = buildControlHeader();
            packetCount = 0;
            bufferPos = 0;
        }
        else
        {
            header = buildHeader();
        }
        if (packetCount == 0)
        {
            // The first frame of a batch writes the prefix: the big-endian timeout, two zero
            // bytes, bytes 4 and 5 left for the flush, byte 6 as the count, and byte 7 as the
            // frame length. The header and payload follow. Later frames add only a length byte and
            // their payload, with no header.
            packetBuffer[bufferPos++] = (byte) (config.getTimeout() / 256);
            packetBuffer[bufferPos++] = (byte) (config.getTimeout() % 256);
            packetBuffer[bufferPos++] = 0;
            packetBuffer[bufferPos++] = 0;
            ++bufferPos;
            ++bufferPos;
            packetBuffer[bufferPos++] = (byte) packetCount;
            packetBuffer[bufferPos++] = (byte) bytes.length;
            for (int i = 0; i < header.length; ++i)
            {
                packetBuffer[bufferPos + i] = header[i];
            }
            bufferPos += header.length;
            for (int i = 0; i < bytes.length; ++i)
            {
                packetBuffer[bufferPos + i] = bytes[i];
            }
            bufferPos += bytes.length;
        }
        else
        {
            packetBuffer[bufferPos++] = (byte) bytes.length;
            System.arraycopy(bytes, 0, packetBuffer, bufferPos, bytes.length);
            bufferPos += bytes.length;
        }

        packetCount++;
        if (packetCount >= batchSize || control)
        {
            if (control)
            {
                packetBuffer[6] = 1;
            }
            else
            {
                packetBuffer[6] = (byte) batchSize;
            }

            // The length stored in bytes 4 and 5 leaves out the first 6 prefix bytes. For three
            // 20-byte frames, 8 + 12 + 20 + 21 + 21 = 82, less 6 gives 76, so byte 4 is 0 + 96 and
            // byte 5 is 76.
            bufferPos -= 6;
            int lengthTransmitted = bufferPos + tagSize;
            // Continuing the example: 76 + 8 = 84, padded to 96. The datagram is 96 encrypted
            // bytes plus the 2 leading bytes.
            int padding = 16 - lengthTransmitted % 16;
            lengthTransmitted += padding;
            int val1 = bufferPos % 256;
            int val2 = bufferPos / 256;
            packetBuffer[4] = (byte) (val2 + 96);
            packetBuffer[5] = (byte) val1;
            byte[] transmit = new byte[lengthTransmitted + 2];
            // The two leading bytes carry the config's bitrate big-endian, outside the encrypted
            // part.
            transmit[0] = (byte) (config.getBitrate() / 256);
            transmit[1] = (byte) (config.getBitrate() % 256);
            byte[] encrypted = encrypt(packetBuffer, lengthTransmitted);
            System.arraycopy(encrypted, 0, transmit, 2, lengthTransmitted);
            packetCount = 0;
            bufferPos = 0;
            sendRaw(host, port, transmit, transmit.length);
        }
    }

    private void sendRaw(String host, int port, byte[] data, int size)
    {
        if (config == null)
        {
            try
            {
                if (socket != null)
                {
                    DatagramPacket packet = new DatagramPacket(data, size, InetAddress.getByName(host), port);
                    socket.send(packet);
                }
            }
            catch (Exception ignored)
            {
            }
        }
        else
        {
            // The native handle opens once, to the first host and port, and later calls reuse it
            // whatever host and port they pass.
            if (audioHandle == -1)
            {
                audioHandle = AudioInterface.openUdpClient(host, port);
            }

            AudioInterface.sendUdpPacket(audioHandle, data, data.length);
        }
    }

    public final void setSocket(DatagramSocket socket)
    {
        this.socket = socket;
    }
}
