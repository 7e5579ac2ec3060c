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
            return 320;
        }
        else
        {
            return 0;
        }
    }

    public final void setGain(int gain)
    {
        if (audio != null)
        {
            audio.openAudio(gain);
        }
    }

    // Length of one encoded frame for the current codec
    public static int getSamplesPerFrame()
    {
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
    public static void setMode(int mode1)
    {
        mode = mode1;
    }

    public final short[] echoCancel(short[] buffer1, short[] buffer2, int byteCount)
    {
        return audio.processAudio(buffer1, buffer2, byteCount);
    }

    public final byte[] processFrame(byte[] data, int length)
    {
        if (mode == 18)
        {
            data = AudioInterface.encodeBytes(data, length);
        }
        else if (mode == 3)
        {
            data = AudioInterface.encodeGsmFrame(data);
        }
        else if (mode == 0)
        {
            short[] pcm = new short[data.length / 2];
            ByteBuffer byteBuffer = ByteBuffer.wrap(data);
            byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
            ShortBuffer shortBuffer = byteBuffer.asShortBuffer();
            shortBuffer.get(pcm);

            short[] encoded = AudioInterface.encodeG711(pcm, length);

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

    public final byte[] processFrameOffset(byte[] data, int length, int offset)
    {
        byte[] buf3;
        if (mode == 18)
        {
            buf3 = AudioInterface.decodeBytes(data, length, offset);
        }
        else if (mode == 3)
        {
            buf3 = AudioInterface.decodeGsmFrame(data, length);
        }
        else if (mode == 0 && offset == 0)
        {
            short[] pcm = new short[Math.max(data.length / 2, 1)];
            int packetSizeFactor = (data.length == 1) ? 2 : 1;

            ByteBuffer byteBuffer = ByteBuffer.wrap(data);
            byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
            ShortBuffer shortBuffer = byteBuffer.asShortBuffer();
            shortBuffer.get(pcm);

            short[] decoded = AudioInterface.decodeG711Samples(pcm, length / 2, packetSizeFactor);

            buf3 = new byte[decoded.length * 2];
            if (buf3.length > 0)
            {
                ShortBuffer outShort = ByteBuffer.wrap(buf3).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();
                outShort.put(decoded);
            }
        }
        else
        {
            buf3 = new byte[0];
        }

        return buf3;
    }
}
