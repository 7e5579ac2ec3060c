/*
 * Checks that JitterBuffer joins the queued payloads in order, skips null payloads, empties on
 * pull, and drops a packet that would not fit as a whole.
 */
package com.welrarel.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class JitterBufferTest {
    private static byte[] filled(int length, int value) {
        byte[] data = new byte[length];
        java.util.Arrays.fill(data, (byte) value);
        return data;
    }

    @Test
    public void pullReturnsQueuedAudioInOrderAndEmpties() {
        JitterBuffer buffer = new JitterBuffer(null);
        buffer.offer(new byte[] {1, 2}, 1);
        // A null payload adds nothing.
        buffer.offer(null, 2);
        buffer.offer(new byte[] {3}, 3);
        assertArrayEquals(new byte[] {1, 2, 3}, buffer.pull());
        // After a pull the buffer is empty, and the next pull returns a zero-length array, not
        // null.
        assertEquals(0, buffer.pull().length);
    }

    @Test
    public void packetThatDoesNotFitIsDroppedWhole() {
        JitterBuffer buffer = new JitterBuffer(null);
        // Five 320-byte packets, where each packet's bytes equal its number.
        for (int i = 1; i <= 5; i++) {
            buffer.offer(filled(320, i), i);
        }
        byte[] pulled = buffer.pull();
        // Four packets, 1280 bytes, were kept. The fifth did not fit and left no bytes at all.
        assertEquals(1280, pulled.length);
        // The last byte belongs to packet 4, so the dropped one was the fifth.
        assertEquals(4, pulled[1279]);
        buffer.offer(filled(320, 6), 6);
        // The pull freed the space, so packet 6 fits whole.
        assertArrayEquals(filled(320, 6), buffer.pull());
    }
}
