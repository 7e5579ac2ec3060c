/*
 * Checks incoming 16-bit sequence numbers. A source must first show consecutive numbers before any
 * is accepted. After that, duplicates are rejected, wraps are counted in cycles, and a large jump
 * is accepted only when the next packet follows it directly.
 */
package com.welrarel.audio;

public final class SequenceTracker
{
    long baseSeq;
    int lastSeq;
    long cycles;
    long expectedSeq;
    long probation = 2L;

    private void resetState(int sequence)
    {
        baseSeq = sequence;
        lastSeq = sequence;
        expectedSeq = 65537L;
        cycles = 0L;
    }

    public final boolean update(int sequence)
    {
        boolean acceptable = true;
        // The forward distance modulo 65536; for example, last 65535 and new 2 give 3.
        int diff = sequence - lastSeq & 0xffff;
        // Probation starts at 2 against lastSeq 0. A break sets it to 1, so one direct successor
        // then ends it. For example, 500 is rejected, then 501 resets the state and is accepted.
        if (probation != 0L)
        {
            if (sequence == lastSeq + 1)
            {
                --probation;
                lastSeq = sequence;
                if (probation == 0L)
                {
                    resetState(sequence);
                    return acceptable;
                }
            }
            else
            {
                probation = 1L;
                lastSeq = sequence;
            }
            acceptable = false;
        }
        else if (diff == 0)
        {
            acceptable = false;
        }
        else if (diff < 3000)
        {
            // A small step that lands below lastSeq is a wrap; for example, 65535 then 2 adds
            // 65536 to cycles.
            if (sequence < lastSeq)
            {
                cycles += 65536L;
            }
            lastSeq = sequence;
        }
        else if (diff <= 65436)
        {
            // For jumps of 3000 up to 65436, the first is rejected and records its successor; for
            // example, 40000 after 100 sets expectedSeq to 40001, and a following 40001 resets the
            // state. Larger diffs, which are short steps back, are accepted without touching
            // lastSeq.
            if (sequence == expectedSeq)
            {
                resetState(sequence);
            }
            else
            {
                expectedSeq = sequence + 1 & 0xffff;
                acceptable = false;
            }
        }

        return acceptable;
    }
}
