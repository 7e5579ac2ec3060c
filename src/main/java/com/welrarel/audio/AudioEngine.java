/*
 * Runs one call's audio. The constructor reads audio settings from SettingsStore, sizes the
 * capture and encoded buffers from the current codec, and builds an 8 kHz mono 16-bit voice-call
 * AudioTrack. start launches a RecordingThread, which reads these package-private fields directly
 * and hands encoded packets to the DataListener. sendAudio decodes incoming payloads into a
 * JitterBuffer that the PlaybackThread drains into the track. The codec mode must be set before
 * construction, because frame sizes are read only once, here.
 */
package com.welrarel.audio;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;

import com.welrarel.calllog.SettingsStore;
import com.welrarel.callback.DataListener;
import com.welrarel.utils.BufferConfig;
import com.welrarel.utils.JitterBuffer;

@SuppressLint("InlinedApi") 
public final class AudioEngine
{
    final int sampleRate = 8000; // in Hertz
    private final boolean enabled = true;
    final int packetTime = BufferConfig.getPacketTime();
    final int frameSize;
    int minBufferSize;
    int frameBytes;
    short[] captureSamples;
    short[] referenceSamples;
    byte[] captureBuffer;
    byte[] encodedBuffer;
    DataListener sink;
    AudioCodec codec;
    AudioTrack player;
    AudioRecord recorder;
    private Thread thread;
    boolean recording;
    byte[] pendingBytes;
    String echoMode;
    boolean referenceReady;
    boolean agcEnabled;
    boolean nsEnabled;
    boolean stopped;
    boolean bypassEncoding;
    int pauseToggle;
    private int preset;
    private float gain;
    private Context context;
    private PlaybackThread playerThread;
    JitterBuffer outputQueue;
    private boolean running;

    public AudioEngine(Context context, DataListener listener)
    {
        thread = null;
        recording = false;
        referenceReady = false;
        stopped = false;
        bypassEncoding = false;
        pauseToggle = 0;
        preset = 1;
        gain = 1.0f;
        playerThread = null;
        outputQueue = null;
        running = true;
        sink = listener;
        this.context = context;
        codec = new AudioCodec();
        frameSize = AudioCodec.getFrameSize();
        frameBytes = AudioCodec.getEncodedFrameSize();
        captureSamples = new short[frameSize / 2];
        referenceSamples = new short[frameSize / 2];
        codec.openEchoCanceller(frameSize / 2);
        captureBuffer = new byte[frameSize];
        // One packet holds packetTime / 20 encoded frames. For example, 60 ms with id 18 gives 3 *
        // 20 = 60 bytes.
        encodedBuffer = new byte[packetTime / 20 * AudioCodec.getEncodedFrameSize()];
        // Fills the buffer with encodings of the freshly allocated zero capture frame;
        // RecordingThread sends this buffer while paused.
        for (int offset = 0; offset < encodedBuffer.length; offset += frameBytes)
        {
            byte[] encoded = codec.encode(captureBuffer, 0);
            System.arraycopy(encoded, 0, encodedBuffer, offset, frameBytes);
        }

        SettingsStore settings = SettingsStore.getExistingInstance();
        preset = settings.getMicGain();
        gain = settings.getAmplifyVoice();
        echoMode = settings.getEchoCancel();
        agcEnabled = settings.getAutoGain();
        nsEnabled = settings.getNoiseSuppression();

        minBufferSize = AudioTrack.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
        // The track buffer is never smaller than 4096 bytes, whatever the platform minimum.
        if (minBufferSize < 4096)
        {
            minBufferSize = 4096;
        }

        player = new AudioTrack(AudioManager.STREAM_VOICE_CALL, sampleRate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, minBufferSize, AudioTrack.MODE_STREAM);
    }

    public final void start()
    {
        thread = new Thread(new RecordingThread(this));
        thread.start();
    }

    public final void stop()
    {
        // Set first so the RecordingThread loop, which checks stopped, ends its next pass.
        stopped = true;
        try
        {
            if (playerThread != null)
            {
                playerThread.stop();
            }
        }
        catch (Exception err)
        {
        }
        try
        {
            if (player != null)
            {
                // Locks the same object as startPlayback so play and release cannot interleave.
                // Each release step has its own try, so a failure in one still lets the others
                // run.
                synchronized (player)
                {
                    player.stop();
                    player.release();
                }
            }
        }
        catch (Exception ignored1)
        {
        }
        try
        {
            if (recorder != null)
            {
                synchronized (recorder)
                {
                    recorder.stop();
                    recorder.release();
                }
            }
        }
        catch (Exception ignored2)
        {
        }
        recording = false;
    }

    public final void sendAudio(byte[] audio, int length, int timestamp, int lost)
    {
        if (audio != null && audio.length > 0)
        {
            // For id 18, only lengths ending in 0 or 2 pass. For example, 20 and 22 are accepted
            // and 21 is dropped.
            if (AudioCodec.getMode() == 18 && (length % 10 != 2 && length % 10 != 0))
            {
                return;
            }

            try
            {
                // outputQueue starts null, so the first call throws NullPointerException. The
                // handler then creates the playback thread if needed, binds a new JitterBuffer to
                // it and retries the same offer.
                outputQueue.offer(codec.decode(audio, audio.length, lost), timestamp);
            }
            catch (java.lang.NullPointerException sx)
            {
                if (playerThread == null)
                {
                    playerThread = new PlaybackThread(this);
                }
                outputQueue = new JitterBuffer(playerThread);
                outputQueue.offer(codec.decode(audio, audio.length, lost), timestamp);
            }
            catch (Exception ignored)
            {
            }
        }
    }

    public final void startPlayback()
    {
        synchronized (player)
        {
            player.play();
            if (playerThread == null)
            {
                // Constructing a PlaybackThread starts its worker at once.
                playerThread = new PlaybackThread(this);
            }
        }
    }

    public final void setPaused(boolean paused)
    {
        // An odd pauseToggle means paused. It only advances when the requested state differs from
        // the current one, so repeated calls change nothing; RecordingThread resets it to 0 on
        // resume.
        if (paused && pauseToggle % 2 == 0)
        {
            pauseToggle++;
        }
        else if (!paused && pauseToggle % 2 != 0)
        {
            pauseToggle++;
        }
    }
}
