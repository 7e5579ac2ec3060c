/*
 * Single callback that receives one block of audio bytes.
 */
package com.welrarel.callback;

public interface DataListener {
    void onAudio(byte[] audioData);
}
