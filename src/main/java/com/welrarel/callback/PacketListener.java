/*
 * Callbacks the SIP receive paths call: parsed requests and responses, unparsed text, 16-byte raw
 * packets and RTP payloads.
 */
package com.welrarel.callback;

import com.welrarel.utils.SipMessage;

public interface PacketListener {
    void onSipPacket(SipMessage message);
    void onSipText(String text);
    void onRawData(byte[] data);
    void onRtpData(byte[] data, int length);
    void onSipRequest(SipMessage request);
}
