/*
 * Single callback that receives one status text.
 */
package com.welrarel.callback;

public interface StatusListener {
    void onStatus(String statusMessage);
}
