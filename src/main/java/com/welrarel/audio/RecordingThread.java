/*
 * Captures microphone audio for AudioEngine. It creates the AudioRecord in the engine's 8 kHz mono
 * 16-bit format and optionally attaches the platform's gain control, noise suppression and echo
 * canceller. It then reads one captureBuffer frame at a time, can run software echo cancellation
 * against the last played chunk, and encodes the frame. Encoded frames are gathered into packets
 * of packetTime / 20 frames and handed to the engine's DataListener. The loop reads and writes the
 * engine's package-private fields directly and runs until engine.stopped is true. While paused it
 * sends the prebuilt silent buffer instead.
 */
package com.welrarel.audio;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.AutomaticGainControl;
import android.media.audiofx.NoiseSuppressor;
import android.os.Build;

import com.welrarel.utils.ByteUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;

final class RecordingThread implements Runnable
{
    final AudioEngine engine;

    RecordingThread(AudioEngine engine)
    {
        super();
        this.engine = engine;
    }

    @Override
    public final void run()
    {
        Thread.currentThread().setName("AudioRecorderThread");
        try
        {
            // Overwrites the playback minimum stored earlier; the track was already built, so only
            // the recorder uses this value.
            engine.minBufferSize = AudioRecord.getMinBufferSize(engine.sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
            // On API 11 and up the voice-communication source is used, except where the brand and
            // model check below picks plain MIC; older platforms use MIC.
            if (Build.VERSION.SDK_INT >= 11)
            {
                if (Build.BRAND.equalsIgnoreCase("Samsung"))
                {
                    String model = Build.MODEL.toUpperCase();
                    boolean newPhone = !model.contains("") && !model.contains("") && !model.contains("");

                    if (newPhone)
                    {
                        engine.recorder = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, engine.sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, engine.minBufferSize);
                    }
                    else
                    {
                        engine.recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, engine.sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, engine.minBufferSize);
                    }
                }
                else
                {
                    engine.recorder = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, engine.sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, engine.minBufferSize);
                }
            }
            else
            {
                engine.recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, engine.sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, engine.minBufferSize);
            }

            // startRecording throws IllegalStateException if the recorder did not initialize, and
            // the outer catch then clears recording and ends the thread.
            engine.recorder.startRecording();
            engine.recording = true;

            try
            {
                // Each effect has its own try, so one failing does not stop the others or the
                // capture. Effects need API 16 and attach to the recorder's session id.
                if (engine.agcEnabled)
                {
                    if (Build.VERSION.SDK_INT >= 16 && AutomaticGainControl.isAvailable())
                    {
                        AutomaticGainControl automaticGainControl = AutomaticGainControl.create(engine.recorder.getAudioSessionId());
                        if (automaticGainControl != null)
                        {
                            automaticGainControl.setEnabled(true);
                        }
                    }
                }
            }
            catch (Exception ignored)
            {
            }
            try
            {
                if (engine.nsEnabled)
                {
                    if (Build.VERSION.SDK_INT >= 16 && NoiseSuppressor.isAvailable())
                    {
                        NoiseSuppressor noiseSuppressor = NoiseSuppressor.create(engine.recorder.getAudioSessionId());
                        if (noiseSuppressor != null)
                        {
                            noiseSuppressor.setEnabled(true);
                        }
                    }
                }
            }
            catch (Exception ignored1)
            {
            }
            try
            {
                // An echo mode of "2" picks the platform canceller, while "1" picks the software
                // path in the loop below.
                if (engine.echoMode.equals("2") && Build.VERSION.SDK_INT >= 16 && AcousticEchoCanceler.isAvailable())
                {
                    AcousticEchoCanceler echoCanceler = AcousticEchoCanceler.create(engine.recorder.getAudioSessionId());
                    echoCanceler.setEnabled(true);
                }
            }
            catch (Exception ignored2)
            {
            }
        }
        catch (IllegalStateException ex)
        {
            engine.recording = false;
            return;
        }

        // For example, packetTime 60 with id 18 gives 3 frames and a 60-byte packet.
        int framesPerPacket = engine.packetTime / 20;
        int packetLength = engine.frameBytes * framesPerPacket;
        byte[] packet = new byte[packetLength];
        int position = 0;
        int silentCount = 0;
        int accumulator = 0;
        while (!engine.stopped)
        {
            engine.recorder.read(engine.captureBuffer, 0, engine.captureBuffer.length);
            // While paused, the microphone is still read and its data thrown away. Every second
            // read sends the silent buffer and then sleeps 15 ms.
            if (engine.pauseToggle % 2 != 0)
            {
                ++silentCount;
                if (silentCount >= 2)
                {
                    engine.sink.onAudio(engine.encodedBuffer);
                    try
                    {
                        Thread.sleep(15L);
                        silentCount = 0;
                    }
                    catch (InterruptedException ignored)
                    {
                        silentCount = 0;
                    }
                }
                continue;
            }

            // On the first frame after resuming, pauseToggle goes back to 0 and any partial packet
            // is thrown away.
            if (engine.pauseToggle != 0)
            {
                engine.pauseToggle = 0;
                accumulator = 0;
                position = 0;
            }

            // Converts the frame to shorts. If the last played chunk is at least one frame long
            // and no reference is held, its first frame becomes the reference. The canceller's
            // output then overwrites captureBuffer.
            if (engine.echoMode.equals("1"))
            {
                short[] data = engine.captureSamples;
                ByteBuffer src = ByteBuffer.wrap(engine.captureBuffer);
                src.order(ByteOrder.LITTLE_ENDIAN);
                ShortBuffer shortBuf = src.asShortBuffer();
                shortBuf.get(data);
                try
                {
                    if (engine.pendingBytes != null && engine.pendingBytes.length >= engine.frameSize && !engine.referenceReady)
                    {
                        ByteBuffer.wrap(ByteUtils.slice(engine.pendingBytes, 0, engine.frameSize)).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(engine.referenceSamples);
                        engine.referenceReady = true;
                    }
                }
                catch (Exception ignored)
                {
                }
                try
                {
                    short[] refBuf = engine.codec.echoCancel(data, engine.referenceSamples, engine.referenceSamples.length);
                    // Cleared after each use so the next frame takes a fresh chunk; if none
                    // qualifies, the old referenceSamples are reused.
                    engine.referenceReady = false;
                    ShortBuffer outBuf = ByteBuffer.wrap(engine.captureBuffer).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();
                    outBuf.put(refBuf);
                }
                catch (Exception ignored)
                {
                }
            }
            try
            {
                // bypassEncoding passes length 1 instead of 0, which only the id 18 and id 0
                // encoders receive.
                byte[] encoded = engine.codec.encode(engine.captureBuffer, engine.bypassEncoding ? 1 : 0);
                if (encoded.length > 0)
                {
                    System.arraycopy(encoded, 0, packet, position, encoded.length);
                    accumulator += encoded.length;
                }

                // position advances one slot even when the encoder returned nothing, so a packet
                // always spans packetTime / 20 capture frames. Only the accumulated byte count is
                // sent.
                position += engine.frameBytes;
                if (position >= packetLength)
                {
                    if (accumulator > 0)
                    {
                        engine.sink.onAudio(ByteUtils.slice(packet, 0, accumulator));
                    }

                    accumulator = 0;
                    position = 0;
                }
            }
            catch (Exception ex)
            {
                // Rebuild the packet buffer for the current codec's frame length
                engine.frameBytes = AudioCodec.getEncodedFrameSize();
                framesPerPacket = engine.packetTime / 20;
                packetLength = engine.frameBytes * framesPerPacket;
                packet = new byte[packetLength];
                // The frame that failed is dropped and a new packet starts from the beginning.
                position = 0;
                silentCount = 0;
                accumulator = 0;
            }
        }
    }
}
