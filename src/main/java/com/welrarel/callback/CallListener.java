/*
 * Callback pair reporting that a call connected or failed with a message.
 */
package com.welrarel.callback;

public interface CallListener {
    void onConnected();
    void onError(String errorMessage);
}
