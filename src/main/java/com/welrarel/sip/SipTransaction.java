/*
 * Tracks one client transaction of a SIP dialog and interprets its responses. The key combines the
 * dialog's Call-ID, the method, the CSeq number and a branch, which is either generated or passed
 * in. handleResponse rejects responses with a different key, or any that arrive after a 200 or an
 * auth challenge has ended the transaction. Accepted responses may start media for INVITE, send
 * ACKs, or store the registration expiry or challenge in the dialog, and are then reported to the
 * SipListener.
 */
package com.welrarel.sip;

import android.content.Intent;

import com.welrarel.audio.AudioCodec;
import com.welrarel.sip.AuthenticationHandler.AuthType;
import com.welrarel.utils.BufferConfig;
import com.welrarel.utils.SipMessage;

public final class SipTransaction
{
	private SipListener listener;
	private SipCallSession dialogContext;
	private SipEngine engine;
	private SipSession session;
	private String branch;
	private String method;
	private long messageId;
	private String transactionKey;
	private boolean ended;
	
	public SipTransaction(final SipEngine engine, final String method, final SipListener listener, final SipCallSession dialogContext) {
		this.messageId = -1L;
		this.engine = engine;
		this.listener = listener;
		this.session = engine.getMediaSession();
		this.branch = BufferConfig.generateBranch();
		this.method = method;
		this.dialogContext = dialogContext;
		this.transactionKey = this.buildKey();
		this.ended = false;
	}
	
	public SipTransaction(final SipEngine engine, final String method, final SipListener listener, final SipCallSession dialogContext, final String branch) {
		this.messageId = -1L;
		this.engine = engine;
		this.listener = listener;
		this.session = engine.getMediaSession();
		this.branch = branch;
		this.method = method;
		this.dialogContext = dialogContext;
		this.transactionKey = this.buildKey();
		this.ended = false;
	}
	
	public final String getMethod() {
		return this.method;
	}
	
	public final String getBranch() {
		return this.branch;
	}
	
	public final void handleResponse(final SipMessage sipMessage) throws Exception {
		if (this.ended) {
			throw new Exception("Transaction ended");
		}
		if (!sipMessage.getTransactionKey().equals(this.transactionKey)) {
			throw new Exception("Invalid transaction");
		}
		// For INVITE, a 180, 183 or 200 sets up media before the status handling below. The
		// session is marked active if there is a body. With SDP, payload 18 or 0 sets the codec
		// and any other leaves it unchanged; an existing engine is then initialised, targeted and
		// started.
		if ((sipMessage.getStatusCode() == 183 || sipMessage.getStatusCode() == 180 || sipMessage.getStatusCode() == 200) && this.method.equals("INVITE")) {
			this.session.setActive(sipMessage.hasBody());
			
			if (sipMessage.hasSdp()) {
				final String header = sipMessage.getHeader("rtp-payload-type");
				
				if (header.equals(Integer.toString(18))) {
					AudioCodec.setMode(18);
				}
				else if (header.equals(Integer.toString(0))) {
					AudioCodec.setMode(0);
				}
				
				if (this.session != null && this.session.getEngine() != null) {
					this.session.getEngine().initialize();
					// An rtp-send-port that isn't an integer throws NumberFormatException out of
					// handleResponse.
					this.session.setCallTarget(sipMessage.getHeader("rtp-send-ip"), Integer.parseInt(sipMessage.getHeader("rtp-send-port")));
					
					if (this.engine != null) {
						this.engine.sendKeepAlive();
					}
					
					this.session.startCall();
				}
			}
		}
		
		// 100 calls onTrying and 180/183 call onRinging. 202 is reported only for a REFER CSeq.
		// 200 ends the transaction, and 3xx codes are reported directly. 4xx to 6xx answering an
		// INVITE are ACKed, and all of them are reported.
		if (sipMessage.getStatusCode() != 401 && sipMessage.getStatusCode() != 407) {
			if (sipMessage.getStatusCode() == 100) {
				this.listener.onTrying();
			}
			else if (sipMessage.getStatusCode() != 180 && sipMessage.getStatusCode() != 183) {
				if (sipMessage.getStatusCode() == 202) {
					if (sipMessage.getHeader("cseq-method").trim().equals("REFER")) {
						this.listener.onResponse(sipMessage.getStatusCode(), this.method);
					}
				}
				else if (sipMessage.getStatusCode() == 200) {
					// Only a 200 or a 401/407 challenge sets ended; 3xx to 6xx responses leave the
					// transaction open to later responses.
					this.ended = true;
					
					if (this.method.equals("REGISTER") && sipMessage.getHeader("cseq-method").equals("REGISTER")) {
						// Expiry defaults to 60 seconds, is taken from Expires when that parses,
						// and otherwise from Contact-expire; for example, no Expires and a
						// Contact-expire of 3600 give 3600.
						int expires = 60;
						try {
							expires = Integer.parseInt(sipMessage.getHeader("Expires"));
						}
						catch (Exception e) {
							try {
								expires = Integer.parseInt(sipMessage.getHeader("Contact-expire"));
							}
							catch (Exception e2) {}
						}
						this.dialogContext.setExpires(expires);
					}
					
					if (this.method.equals("INVITE") && sipMessage.getHeader("cseq-method").equals("INVITE")) {
						this.session.setCallTarget(sipMessage.getHeader("rtp-send-ip"), Integer.parseInt(sipMessage.getHeader("rtp-send-port")));
						
						if (this.engine != null) {
							this.engine.sendKeepAlive();
						}
					}
					
					// A 200 with CSeq method CANCEL, received by this INVITE transaction, is
					// acknowledged with an ACK on this transaction's branch.
					if (this.method.equals("INVITE") && sipMessage.getHeader("cseq-method").equals("CANCEL")) {
						this.engine.sendMessage(this.session.getMessageBuilder().buildAck(this.dialogContext.getUserName(), this.branch, this.dialogContext.getFromTag(), this.dialogContext.getRemoteTag(), this.dialogContext.getCseqNumber(), this.dialogContext.getCallId(), null, null, null, null, null));
					}
					
					this.listener.onResponse(sipMessage.getStatusCode(), this.method);
				}
				else {
					if (sipMessage.getStatusCode() < 300 || sipMessage.getStatusCode() >= 400) {
						if (sipMessage.getStatusCode() >= 400 && sipMessage.getStatusCode() < 500) {
							if (this.method.equals("INVITE") && sipMessage.getHeader("cseq-method").equals("INVITE")) {
								this.engine.sendMessage(this.session.getMessageBuilder().buildAck(this.dialogContext.getUserName(), this.branch, this.dialogContext.getFromTag(), this.dialogContext.getRemoteTag(), this.dialogContext.getCseqNumber(), this.dialogContext.getCallId(), null, null, null, null, null));
							}
							
							this.listener.onResponse(sipMessage.getStatusCode(), this.method);
							return;
						}
						if (sipMessage.getStatusCode() >= 500 && sipMessage.getStatusCode() < 600) {
							if (this.method.equals("INVITE") && sipMessage.getHeader("cseq-method").equals("INVITE")) {
								this.engine.sendMessage(this.session.getMessageBuilder().buildAck(this.dialogContext.getUserName(), this.branch, this.dialogContext.getFromTag(), this.dialogContext.getRemoteTag(), this.dialogContext.getCseqNumber(), this.dialogContext.getCallId(), null, null, null, null, null));
							}
							
							this.listener.onResponse(sipMessage.getStatusCode(), this.method);
							return;
						}
						// Only 600 to 699 pass this test; the remaining codes here, such as 181 or
						// 204, return without any callback.
						if (sipMessage.getStatusCode() < 600 || sipMessage.getStatusCode() >= 700) {
							return;
						}
						if (this.method.equals("INVITE") && sipMessage.getHeader("cseq-method").equals("INVITE")) {
							this.engine.sendMessage(this.session.getMessageBuilder().buildAck(this.dialogContext.getUserName(), this.branch, this.dialogContext.getFromTag(), this.dialogContext.getRemoteTag(), this.dialogContext.getCseqNumber(), this.dialogContext.getCallId(), null, null, null, null, null));
						}
					}
					
					this.listener.onResponse(sipMessage.getStatusCode(), this.method);
				}
			}
			else {
				this.listener.onRinging(sipMessage.getStatusCode());
			}
		}
		else {
			// For a 401 or 407, an INVITE is ACKed and the ACK is kept in the dialog. For every
			// method, nonce, realm, qop and opaque are stored, and a non-empty WWW-Authenticate
			// header chooses that auth type over proxy authentication. The transaction then ends,
			// so later responses to it are rejected.
			if (this.method.equals("INVITE")) {
				final String buildAck = this.session.getMessageBuilder().buildAck(this.dialogContext.getUserName(), this.branch, this.dialogContext.getFromTag(), this.dialogContext.getRemoteTag(), this.dialogContext.getCseqNumber(), this.dialogContext.getCallId(), null, null, null, null, null);
				this.engine.sendMessage(buildAck);
				
				if (this.dialogContext != null) {
					this.dialogContext.setChallengeAck(buildAck);
				}
			}
			
			this.dialogContext.setAuthNonce(sipMessage.getHeader("nonce"));
			this.dialogContext.setAuthRealm(sipMessage.getHeader("realm"));
			this.dialogContext.setAuthQop(sipMessage.getHeader("qop"));
			this.dialogContext.setAuthOpaque(sipMessage.getHeader("opaque"));
			if (sipMessage.getHeader("WWW-Authenticate").length() > 0) {
				this.dialogContext.setAuthType(AuthType.AUTH_TYPE_WWW_AUTHENTICATE);
			}
			else {
				this.dialogContext.setAuthType(AuthType.AUTH_TYPE_PROXY_AUTHENTICATION);
			}
			this.ended = true;
			this.listener.onResponse(sipMessage.getStatusCode(), this.method);
		}
	}
	
	/**
	 * For example, Call-ID "c1", INVITE, CSeq 31000 and branch "b1" give "c1:INVITE:31000:b1"; the
	 * key is built once in the constructor, so later changes to the dialog's CSeq don't affect it.
	 */
	private String buildKey() {
		return String.valueOf(this.dialogContext.getCallId()) + ":" + this.method + ":" + this.dialogContext.getCseqNumber() + ":" + this.branch;
	}
	
	/**
	 * Id of the chat message this transaction carries; -1, the initial value, means none.
	 */
	public final void setMessageId(final long messageId) {
		this.messageId = messageId;
	}
	
	public final void sendAcceptBroadcast() {
		if (this.messageId != -1L) {
			final Intent intent = new Intent("com.welrarel.ifoneplatinum.message.accepted");
			intent.putExtra("com.welrarel.ifoneplatinum.message.id", this.messageId);
			intent.putExtra("com.welrarel.ifoneplatinum.message.status", -12);
		}
	}
}
