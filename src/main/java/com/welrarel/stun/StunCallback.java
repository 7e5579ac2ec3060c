package com.welrarel.stun;

import java.net.InetAddress;

/**
 * The result of one StunClient discovery: the mapped (public) address and port, or a failure by
 * timeout or by an error the server reported.
 */
public final class StunCallback {
    private InetAddress address;
    private int port = -1;
    private boolean failed = false;

    public StunCallback(InetAddress address) {
        this.address = address;
    }

    public boolean isFailed() {
        return failed;
    }

    public int getPort() {
        return port;
    }

    public InetAddress getAddress() {
        return address;
    }

    public void setLocalAddress(InetAddress address) {
        this.address = address;
    }

    public void setLocalPort(int port) {
        this.port = port;
    }

    public void onTimeout() {
        failed = true;
    }

    public void onError(int code, String reason) {
        failed = true;
    }
}
