/*
 * Concrete SipSession that adds no behavior; it only forwards its constructor arguments to
 * SipSession.
 */
package com.welrarel.sip2;

import com.welrarel.callback.PacketListener;

public final class DefaultSipSession extends SipSession {
    public DefaultSipSession(PacketListener listener, int requestedPort, boolean useSecondarySocket) {
        super(listener, requestedPort, useSecondarySocket);
    }
}
