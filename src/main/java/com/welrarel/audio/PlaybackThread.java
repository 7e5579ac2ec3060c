/*
 * Drives a worker thread, started by the constructor, that sleeps up to a minute per loop. Each
 * time it wakes or is interrupted, it pulls one chunk from the engine's JitterBuffer and writes it
 * to the AudioTrack. stop sets the flag and interrupts, so the loop ends without waiting out the
 * sleep. The written chunk is also left in the engine's pendingBytes, where RecordingThread takes
 * its echo reference.
 */
package com.welrarel.audio;

public final class PlaybackThread implements Runnable
{
    final AudioEngine engine;
    boolean stopRequested;
    boolean playing;
    private final int maxPriority;
    long sleepInterval;
    private long lastTime;
    Thread worker;

    public PlaybackThread(AudioEngine audioEngine)
    {
        engine = audioEngine;
        stopRequested = false;
        playing = false;
        maxPriority = 15;
        sleepInterval = 60000L;
        lastTime = 0L;
        worker = new Thread(this);
        worker.start();
    }

    public final void wake()
    {
        if (worker != null)
        {
            worker.interrupt();
        }
    }

    public final void stop()
    {
        stopRequested = true;
        if (worker != null)
        {
            worker.interrupt();
        }
    }

    @Override
    public final void run()
    {
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO);
        Thread.currentThread().setName("Audio Player");
        while (!stopRequested)
        {
            try
            {
                // Interrupts are the wake signal; without one, each pass waits the full 60000 ms
                // before pulling.
                Thread.sleep(sleepInterval);
            }
            catch (InterruptedException e)
            {
                // A wake interrupt falls through to the pull below; only a stop interrupt ends the
                // thread.
                if (stopRequested)
                {
                    return;
                }
            }

            if (engine.outputQueue != null)
            {
                byte[] chunk = engine.outputQueue.pull();
                if (engine.player != null)
                {
                    // Stored on the engine even when empty, so the echo path in RecordingThread
                    // always sees the latest pull.
                    engine.pendingBytes = chunk;
                    if (engine.pendingBytes != null && engine.pendingBytes.length > 0 && engine.player != null)
                    {
                        engine.player.write(engine.pendingBytes, 0, engine.pendingBytes.length);
                    }
                }
            }
        }
    }
}
