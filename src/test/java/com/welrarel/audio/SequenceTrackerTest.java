/*
 * Checks how SequenceTracker accepts RTP sequence numbers. update returns true only for a packet
 * it accepts. A source counts only after two packets in a row, and duplicates of the highest
 * number are refused. A 65535 to 0 step counts as a wrap, while a big jump must be confirmed by
 * the number right after it. Each test uses a new tracker, since the state carries from one call
 * to the next.
 */
package com.welrarel.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SequenceTrackerTest {
    @Test
    public void sourceIsAcceptedAfterTwoSequentialPackets() {
        SequenceTracker tracker = new SequenceTracker();
        // The first packet and a jump to 200 are both refused; 201 directly after 200 is the first
        // one accepted.
        assertFalse(tracker.update(100));
        assertFalse(tracker.update(200));
        assertTrue(tracker.update(201));
        assertTrue(tracker.update(202));
    }

    @Test
    public void duplicateIsRejectedAndWrapIsAccepted() {
        SequenceTracker tracker = new SequenceTracker();
        tracker.update(65534);
        tracker.update(65535);
        // Repeating the highest number is refused; 65535 followed by 0 is accepted as the next in
        // line across the wrap.
        assertFalse(tracker.update(65535));
        assertTrue(tracker.update(0));
        assertTrue(tracker.update(1));
    }

    @Test
    public void bigJumpIsAcceptedOnlyWhenTheNextFollows() {
        SequenceTracker tracker = new SequenceTracker();
        tracker.update(10);
        tracker.update(11);
        // 5000 and 9000 are both far from the last accepted 11 and from each other, so both are
        // refused; 9001 right after 9000 makes 9000 the new base.
        assertFalse(tracker.update(5000));
        assertFalse(tracker.update(9000));
        assertTrue(tracker.update(9001));
        assertTrue(tracker.update(9002));
    }

    @Test
    public void latePacketIsNoWrapAndTheLastStaysTheLast() {
        SequenceTracker tracker = new SequenceTracker();
        tracker.update(100);
        tracker.update(101);
        tracker.update(102);
        tracker.update(101);
        // A late 101 after 102 is a step back, not a wrap, so cycles stays 0, and 102 stays the
        // highest, so sending it again is refused as a duplicate.
        assertEquals(0, tracker.cycles);
        assertFalse(tracker.update(102));
    }
}
