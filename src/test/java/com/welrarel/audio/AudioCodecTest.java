/*
 * Runs PCM audio through AudioCodec and its native library and checks the decoded signal by
 * measurements, not by exact bytes. A 400 Hz tone is generated in 20 ms frames of 160 samples,
 * encoded and decoded in one codec instance. The last decoded frame must keep roughly the energy
 * and zero-crossing count of the input. The mode set with setMode is static and outlives a test,
 * so every test ends by setting it back to 18. A separate test feeds the echo canceller a far-end
 * signal whose scaled copy is the only microphone input and measures how much of it is left.
 */
package com.welrarel.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The codecs through AudioCodec and the native library (Robolectric: the library loads in its sandbox). */
@RunWith(RobolectricTestRunner.class)
public class AudioCodecTest {
    private static final int FRAMES = 20;

    @After
    public void restoreMode() {
        // Without this reset, the next test to build an AudioCodec without setting a mode would
        // get the last mode set here.
        AudioCodec.setMode(18);
    }

    /** 320 bytes of a 400 Hz tone (8 kHz, 16-bit little-endian), continuing from frame f. */
    private static byte[] tone(int f) {
        byte[] pcm = new byte[320];
        for (int i = 0; i < 160; i++) {
            // Using f * 160 + i as the sample index keeps the phase continuous across frames, so
            // the codec sees one unbroken tone. The amplitude of 8000 stays well inside the 16-bit
            // range.
            int s = (int) (8000 * Math.sin(2 * Math.PI * 400 * (f * 160 + i) / 8000.0));
            pcm[2 * i] = (byte) s;
            pcm[2 * i + 1] = (byte) (s >> 8);
        }
        return pcm;
    }

    private static short sample(byte[] pcm, int i) {
        // The low byte is masked so its sign does not spread; the high byte keeps its sign, so
        // negative samples come back negative.
        return (short) ((pcm[2 * i] & 0xff) | (pcm[2 * i + 1] << 8));
    }

    private static double energy(byte[] pcm) {
        double sum = 0;
        for (int i = 0; i < pcm.length / 2; i++) {
            sum += (double) sample(pcm, i) * sample(pcm, i);
        }
        // Mean square per sample; an all-zero frame gives 0, which would break the ratio in
        // assertRoundTrip.
        return sum / (pcm.length / 2);
    }

    private static int zeroCrossings(byte[] pcm) {
        int count = 0;
        for (int i = 1; i < pcm.length / 2; i++) {
            if ((sample(pcm, i - 1) < 0) != (sample(pcm, i) < 0)) {
                count++;
            }
        }
        return count;
    }

    /** Encodes and decodes FRAMES frames; checks the encoded size and the last decoded frame. */
    private static void assertRoundTrip(int mode, int encodedLength) {
        // Mode 0 is G.711, one byte per sample, so 160 bytes; mode 3 is GSM, 33 bytes per 20 ms
        // frame; mode 18 is G.729, two 10-byte frames.
        AudioCodec.setMode(mode);
        AudioCodec codec = new AudioCodec();
        byte[] decoded = null;
        for (int f = 0; f < FRAMES; f++) {
            byte[] encoded = codec.encode(tone(f), 0);
            assertEquals(encodedLength, encoded.length);
            decoded = codec.decode(encoded, encoded.length, 0);
            assertEquals(320, decoded.length);
        }
        // Only the last frame is measured, so the codec has had 19 frames to settle. The ratio
        // must stay within a factor of two either way.
        double ratio = energy(decoded) / energy(tone(FRAMES - 1));
        assertTrue("energy ratio " + ratio, ratio > 0.5 && ratio < 2);
        // 400 Hz over 20 ms crosses zero 16 times
        int crossings = zeroCrossings(decoded);
        // 16 crossings are expected, with two either way allowed for codec distortion near zero.
        assertTrue("zero crossings " + crossings, crossings >= 14 && crossings <= 18);
    }

    @Test
    public void toneSurvivesG711() {
        assertRoundTrip(0, 160);
    }

    @Test
    public void toneSurvivesGsm() {
        assertRoundTrip(3, 33);
    }

    @Test
    public void toneSurvivesG729() {
        assertRoundTrip(18, 20);
    }

    @Test
    public void g729DecodesSidFrameAndLostPacket() {
        AudioCodec.setMode(18);
        AudioCodec codec = new AudioCodec();
        byte[] encoded = codec.encode(tone(0), 0);
        // a 10-byte frame followed by a 2-byte SID frame: two 10 ms frames
        byte[] withSid = new byte[12];
        System.arraycopy(encoded, 0, withSid, 0, 10);
        withSid[10] = 0x12;
        withSid[11] = 0x34;
        assertEquals(320, codec.decode(withSid, 12, 0).length);
        // the empty filler RtpSession inserts for a lost packet is concealed, not decoded
        assertEquals(320, codec.decode(new byte[20], 20, 1).length);
    }

    @Test
    public void echoCancellerRemovesTheFarEnd() {
        AudioCodec codec = new AudioCodec();
        codec.openEchoCanceller(160);
        java.util.Random random = new java.util.Random(1);
        double in = 0, out = 0;
        // The microphone carries only the far-end signal at half amplitude, pure echo with no near
        // speech. The first 200 frames let the canceller adapt, and only the last 100 are
        // measured.
        for (int f = 0; f < 300; f++) {
            short[] far = new short[160];
            short[] mic = new short[160];
            for (int i = 0; i < 160; i++) {
                far[i] = (short) (random.nextGaussian() * 3000);
                mic[i] = (short) (far[i] / 2);
            }
            short[] cleaned = codec.echoCancel(mic, far, 160);
            for (int i = 0; f >= 200 && i < 160; i++) {
                in += mic[i] * (double) mic[i];
                out += cleaned[i] * (double) cleaned[i];
            }
        }
        // Requires the remaining echo power below 1 % of the input, a 20 dB reduction.
        assertTrue("echo left " + out / in, out < in / 100);
    }
}
