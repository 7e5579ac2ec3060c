/*
 * Callbacks for an incoming caller, a dialer state change with a numeric code, and a text message.
 */
package com.welrarel.callback;

import com.welrarel.sip.SipEngine;

public interface DialerListener {

    void onIncoming(String caller);

    void onStateChanged(SipEngine.DialerState newState, int code);

    void onMessage(String message);

}
