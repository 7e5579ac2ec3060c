/*
 * Handles SIP requests that arrive for the callee side of a call. MESSAGE requests are answered
 * and broadcast once each. INVITEs are refused while the engine is busy. A first INVITE picks the
 * audio codec, prepares media, creates the incoming dialog and notifies the engine. Once that
 * dialog exists, every request is also handed to it, and hangUp, confirmCall and endCall act on it
 * together with the stored INVITE. incomingDialog being non-null is what marks a call in progress,
 * and endCall is the only place here that clears it.
 */
package com.welrarel.sip;

import android.content.Intent;

import com.welrarel.audio.AudioCodec;
import com.welrarel.sip.SipEngine.DialerState;
import com.welrarel.utils.SipMessage;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public final class IncomingCallHandler implements SipCallback
{
	private Hashtable<String, String> seenMessages;
	private List<String> messageKeys;
	private SipCallSession incomingDialog;
	private SipEngine engine;
	private SipMessage lastInvite;
	
	public IncomingCallHandler(final SipEngine engine) {
		this.engine = engine;
		this.seenMessages = new Hashtable<>();
		this.messageKeys = new ArrayList<>();
		this.lastInvite = null;
	}
	
	@Override
	public final void onError(final String method, final int code) {
		this.endCall(code);
	}
	
	@Override
	public final void onWarning(final String method, final int code) {
		this.endCall(code);
	}
	
	@Override
	public final void onStateChanged(final DialerState dialerState, final int code) {
		this.engine.setState(dialerState, code);
	}
	
	public final boolean hasIncomingCall() {
		return this.incomingDialog != null;
	}
	
	public final void handleRequest(final SipMessage sipMessage) throws Exception {
		if (sipMessage.getHeader("sip-msg").equalsIgnoreCase("MESSAGE")) {
			final String callId = sipMessage.getHeader("Call-ID");
			final String toUser = sipMessage.getHeader("to-user");
			final String fromUser = sipMessage.getHeader("from-user");
			// The key is Call-ID, from-tag and to-tag joined with no separator, so a retransmitted
			// MESSAGE produces the same key and is broadcast only once.
			final String key = new TransactionKey(this, callId, sipMessage.getHeader("from-tag"), sipMessage.getHeader("to-tag")).toString();
			if (this.seenMessages.get(key) == null) {
				this.seenMessages.put(key, "received");
				this.messageKeys.add(key);
				final Intent intent = new Intent("com.welrarel.ifoneplatinum.message.received");
				intent.putExtra("com.welrarel.ifoneplatinum.message.sender", fromUser);
				intent.putExtra("com.welrarel.ifoneplatinum.message.receiver", toUser);
				intent.putExtra("com.welrarel.ifoneplatinum.message.body", sipMessage.getHeader("msg_body"));
				this.engine.getContext().sendBroadcast(intent);
				
				// once sixteen keys are stored, drop the five oldest
				if (this.messageKeys.size() >= 16) {
					for (int i = 4; i >= 0; --i) {
						this.seenMessages.remove(this.messageKeys.get(0));
						this.messageKeys.remove(0);
					}
				}
			}
			
			// The 200 OK is sent for duplicates too, so a sender that retransmits still gets an
			// answer; the hex hashCode of the key is the same for every repeat of one message.
			this.engine.sendMessage(SipMessageBuilder.buildResponse(sipMessage, "200 OK", Integer.toHexString(key.hashCode())));
		}
		
		// A new INVITE while busy gets a busy response; a repeated INVITE for the current dialog
		// gets no reply and is not passed to the dialog, because this branch always returns.
		if (this.engine.isBusy() && sipMessage.isValid() && sipMessage.getHeader("sip-msg").equals("INVITE")) {
			if (this.incomingDialog == null || !this.incomingDialog.isSameDialog(sipMessage)) {
				this.engine.getMediaSession().getMessageBuilder();
				this.engine.sendMessage(SipMessageBuilder.buildBusyResponse(sipMessage, null));
			}
			return;
		}
		
		if (this.incomingDialog == null && sipMessage.isValid() && sipMessage.getHeader("sip-msg").equals("INVITE")) {
			this.lastInvite = sipMessage;
			final String callId = sipMessage.getHeader("Call-ID");
			final String toUser = sipMessage.getHeader("to-user");
			final String fromTag = sipMessage.getHeader("from-tag");
			final String toTag = sipMessage.getHeader("to-tag");
			// A cseq-number that isn't a decimal integer throws NumberFormatException out of
			// handleRequest, after lastInvite is already set and before any response is sent.
			final int cseq = Integer.parseInt(sipMessage.getHeader("cseq-number"));
			final String payloadType = sipMessage.getHeader("rtp-payload-type");
			// Payload types 18, 3 and 0 select the matching AudioCodec mode; any other value is
			// refused with a hand-built 415 and no dialog is created.
			if (payloadType.equals(Integer.toString(18))) {
				AudioCodec.setMode(18);
			}
			else if (payloadType.equals(Integer.toString(3))) {
				AudioCodec.setMode(3);
			}
			else {
				if (!payloadType.equals(Integer.toString(0))) {
					this.engine.getMediaSession().getMessageBuilder();
					final String via = "Via: " + sipMessage.getHeader("Via");
					final String from = "From: " + sipMessage.getHeader("From");
					final String to = "To: " + sipMessage.getHeader("To");
					final String callIdLine = "Call-ID: " + sipMessage.getHeader("Call-ID");
					final String cseqLine = "CSeq: " + sipMessage.getHeader("CSeq");
					this.engine.sendMessage("SIP/2.0 415 Unsupported Media Type\r\n" + via + "\r\n" + from + "\r\n" + to + "\r\n" + callIdLine + "\r\n" + cseqLine + "\r\n" + "Content-Length: 0" + "\r\n\r\n");
					return;
				}
				AudioCodec.setMode(0);
			}
			// initEngine must run first, because setCallTarget only forwards the address to an
			// engine that already exists.
			this.engine.getMediaSession().initEngine();
			this.engine.getMediaSession().setCallTarget(sipMessage.getHeader("rtp-send-ip"), Integer.parseInt(sipMessage.getHeader("rtp-send-port")));
			this.engine.sendKeepAlive();
			this.incomingDialog = new SipCallSession(this.engine, "INVITE", this, toUser, cseq, callId, fromTag, toTag);
			this.onStateChanged(DialerState.STATE_INCOMING, 0);
			this.engine.notifyIncoming(sipMessage.getHeader("from-user"));
		}
		// Every request reaches the dialog once one exists, including a MESSAGE already answered
		// above and the INVITE that just created it.
		if (this.incomingDialog != null) {
			this.incomingDialog.handleRequest(sipMessage);
		}
	}
	
	/**
	 * Does nothing without a dialog. A failure in clearTransaction is ignored so the dialog is
	 * still dropped; listeners then see STATE_CALL_END with the code, followed by
	 * STATE_REGISTERED, and media stops.
	 */
	public final void endCall(final int code) {
		if (this.incomingDialog != null) {
			if (this.incomingDialog != null) {
				try {
					this.incomingDialog.clearTransaction();
				}
				catch (Exception ex) {}
				this.incomingDialog = null;
			}
			
			this.onStateChanged(DialerState.STATE_CALL_END, code);
			this.onStateChanged(DialerState.STATE_REGISTERED, 0);
			this.engine.getMediaSession().stopEngine();
		}
	}
	
	public final void hangUp() throws Exception {
		if (this.incomingDialog == null) {
			throw new Exception("No call in progress");
		}
		
		if (this.engine.state == DialerState.STATE_CONNECTED) {
			this.incomingDialog.endCall();
			return;
		}
		if (this.engine.state == DialerState.STATE_INCOMING || this.engine.state == DialerState.STATE_RINGING) {
			this.incomingDialog.declineCall(this.lastInvite);
		}
	}
	
	/**
	 * Without a dialog this only resets to STATE_REGISTERED; otherwise the stored INVITE is
	 * accepted with the public port, which is -1 if the engine could not be created.
	 */
	public final void confirmCall() {
		if (this.incomingDialog == null) {
			this.onStateChanged(DialerState.STATE_REGISTERED, 0);
			return;
		}
		
		this.incomingDialog.acceptCall(this.lastInvite, this.engine.getMediaSession().getPublicPort());
		this.onStateChanged(DialerState.STATE_CONNECTED, 0);
	}
}
