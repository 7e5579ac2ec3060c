/*
 * Routes raw 16-bit PCM frames to the native encoder or decoder in AudioInterface that matches one
 * codec id held in a static field shared by every instance. Frame sizes follow from that id: each
 * supported id captures 320 bytes per frame, while the encoded length differs per id. For id 0 the
 * byte arrays are read as little-endian shorts before the native call and packed back afterwards.
 * An unknown id yields empty arrays and zero sizes.
 */
package com.welrarel.audio;

import com.welrarel.dialer.AudioInterface;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;

public final class AudioCodec
{
    // Current codec id; 18, 3 and 0 are supported
    private static int mode = 18;

    public String[] names = {"", "", ""};
    public int[] ids = {18, 3, 0};
    private AudioInterface audio = new AudioInterface();

    // Size in bytes of one captured PCM frame
    public static int getFrameSize()
    {
        if (mode == 18 || mode == 3 || mode == 0)
        {
            // 320 bytes is 160 16-bit samples, which is 20 ms at the engine's 8000 Hz rate.
            return 320;
        }
        else
        {
            return 0;
        }
    }

    public final void openEchoCanceller(int frameSize)
    {
        if (audio != null)
        {
            audio.openEchoCanceller(frameSize);
        }
    }

    // Length of one encoded frame for the current codec
    public static int getEncodedFrameSize()
    {
        // For one 320-byte input frame: 20 bytes for id 18, 33 for id 3, 160 for id 0.
        if (mode == 18)
        {
            return 20;
        }
        else if (mode == 3)
        {
            return 33;
        }
        else if (mode == 0)
        {
            return 160;
        }
        else
        {
            return 0;
        }
    }

    public static int getMode()
    {
        return mode;
    }
    public static void setMode(int mode)
    {
        AudioCodec.mode = mode;
    }

    public final short[] echoCancel(short[] mic, short[] farEnd, int sampleCount)
    {
        return audio.cancelEcho(mic, farEnd, sampleCount);
    }

    public final byte[] encode(byte[] data, int length)
    {
        if (mode == 18)
        {
            data = AudioInterface.encodeG729(data, length);
        }
        else if (mode == 3)
        {
            data = AudioInterface.encodeGsmFrame(data);
        }
        else if (mode == 0)
        {
            // Halving the byte count gives the sample count; an odd trailing byte is dropped.
            short[] pcm = new short[data.length / 2];
            ByteBuffer byteBuffer = ByteBuffer.wrap(data);
            byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
            ShortBuffer shortBuffer = byteBuffer.asShortBuffer();
            shortBuffer.get(pcm);

            short[] encoded = AudioInterface.encodeG711(pcm, length);

            // The encoder returns shorts, which are written back as little-endian bytes, two per
            // short.
            data = new byte[encoded.length * 2];
            ByteBuffer outBuf = ByteBuffer.wrap(data);
            outBuf.order(ByteOrder.LITTLE_ENDIAN);
            outBuf.asShortBuffer().put(encoded);
        }
        else
        {
            data = new byte[0];
        }

        return data;
    }

    /**
     * lost is passed only to the id 18 decoder; for id 0 a nonzero lost falls through to the empty
     * result.
     */
    public final byte[] decode(byte[] data, int length, int lost)
    {
        byte[] decoded;
        if (mode == 18)
        {
            decoded = AudioInterface.decodeG729(data, length, lost);
        }
        else if (mode == 3)
        {
            decoded = AudioInterface.decodeGsmFrame(data, length);
        }
        else if (mode == 0 && lost == 0)
        {
            short[] pcm = new short[Math.max(data.length / 2, 1)];
            int packetSizeFactor = (data.length == 1) ? 2 : 1;

            ByteBuffer byteBuffer = ByteBuffer.wrap(data);
            byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
            ShortBuffer shortBuffer = byteBuffer.asShortBuffer();
            shortBuffer.get(pcm);

            // length / 2 turns the byte count into a sample count, for example 160 bytes into 80.
            short[] samples = AudioInterface.decodeG711(pcm, length / 2, packetSizeFactor);

            decoded = new byte[samples.length * 2];
            if (decoded.length > 0)
            {
                ShortBuffer outShort = ByteBuffer.wrap(decoded).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();
                outShort.put(samples);
            }
        }
        else
        {
            decoded = new byte[0];
        }

        return decoded;
    }
}
