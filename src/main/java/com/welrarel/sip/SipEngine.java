package com.welrarel.sip;

import android.content.Context;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import java.nio.charset.StandardCharsets;

import com.welrarel.auth.AuthManager;
import com.welrarel.auth.AuthResponse;
import com.welrarel.auth.AuthResult;
import com.welrarel.calllog.CallState;
import com.welrarel.callback.DialerListener;
import com.welrarel.callback.PacketListener;
import com.welrarel.sip2.DefaultSipSession;
import com.welrarel.utils.SipMessage;

/**
* The Class SipEngine.
*/
public final class SipEngine implements PacketListener {

	/**
	 * The Enum DialerState.
	 */
	public enum DialerState {

		STATE_UNREGISTERED, STATE_REGISTERING, STATE_REGISTERED, STATE_CALL_END, STATE_INVITING, STATE_RINGING, STATE_CONNECTED, STATE_IDLE
		, STATE_NO_NETWORK, STATE_FORBIDDEN, STATE_AUTHENTICATING, STATE_CONNECTING, STATE_NETWORK_ERROR, STATE_INCOMING, STATE_RTP, STATE_AUTH_ERROR;

	}

	/** The context. */
	private Context context;

	/** The register handler. */
	private SipDialogManager registerHandler;

	/** The state listener. */
	private DialerListener stateListener;

	/** The media session. */
	private SipSession mediaSession;

	/** The cypher key. */
	private SecretKeySpec cypherKey;

	/** The transport. */
	private com.welrarel.sip2.SipSession transport;

	/** The call handler. */
	private IncomingCallHandler callHandler;

	/** The rtp active. */
	private boolean rtpActive;

	/** The state. */
	DialerState state;

	/** The local port. */
	int localPort;

	/** The local address. */
	String localAddress;

	/** The connection manager. */
	private AuthManager connectionManager;

	/** The credentials. */
	private CallState credentials = null;

	/**
	 * Gets the context.
	 * 
	 * @return the context
	 */
	public final Context getContext() {
		return context;
	}

	/**
	 * Gets the transport.
	 * 
	 * @return the transport
	 */
	public final com.welrarel.sip2.SipSession getTransport() {
		return transport;
	}

	/**
	 * Instantiates a new sip engine.
	 * 
	 * @param context
	 *            the ctx
	 * @param account
	 *            the account
	 * @param stateListener
	 *            the state listener
	 * @param connectionManager
	 *            the connection manager
	 */

	public SipEngine(final Context context, final SipAccount account,
			final DialerListener stateListener,
			final AuthManager connectionManager) {
		this.context = context;
		state = DialerState.STATE_UNREGISTERED;
		transport = new DefaultSipSession(this, 0, false);
		transport.start();
		localAddress = transport.getLocalIp();
		localPort = transport.getLocalPort();
		this.stateListener = stateListener;
		mediaSession = new SipSession(context, localAddress, localPort, account);
		registerHandler = new SipDialogManager(this);
		callHandler = new IncomingCallHandler(this);
		this.connectionManager = connectionManager;
	}

	/**
	 * Instantiates a new sip engine.
	 * 
	 * @param context
	 *            the ctx
	 * @param account
	 *            the account
	 * @param stateListener
	 *            the state listener
	 * @param connectionManager
	 *            the connection manager
	 * @param result
	 *            the result
	 * @param requestedPort
	 *            the local port to use, or 0 for a random one
	 */
	public SipEngine(final Context context, final SipAccount account,
			final DialerListener stateListener,
			final AuthManager connectionManager, final AuthResult result,
			int requestedPort) {
		this.context = context;
		credentials = result.getProfile();
		String host_ip = credentials.getHostName();
		cypherKey = new SecretKeySpec(host_ip.getBytes(), new String(new char[] {}));
		state = DialerState.STATE_UNREGISTERED;
		transport = new DefaultSipSession(this, requestedPort, true);
		transport.setKey(credentials.getHostName());
		transport.startEncrypted();
		localAddress = credentials.getCallId();
		localPort = credentials.getSequence();
		this.stateListener = stateListener;
		mediaSession = new SipSession(context, localAddress, localPort, account);
		mediaSession.setListener(credentials);
		registerHandler = new SipDialogManager(this);
		callHandler = new IncomingCallHandler(this);
		this.connectionManager = connectionManager;
		byte[] message = new byte[6];

		String[] ip = AuthResponse.getInstance().getToken().trim().split("\\.");
		message[0] = (byte) Short.parseShort(ip[0]);
		message[1] = (byte) Short.parseShort(ip[1]);
		message[2] = (byte) Short.parseShort(ip[2]);
		message[3] = (byte) Short.parseShort(ip[3]);

		int serverPort = AuthResponse.getInstance().getInterval();
		message[4] = (byte) (serverPort / 256);
		message[5] = (byte) (serverPort % 256);

		transmit(message, 4);
	}

	/**
	 * Register.
	 */
	public final void register() {
		state = DialerState.STATE_REGISTERING;
		setState(state, 0);
		startRegistration();
	}

	/**
	 * Send request.
	 * 
	 * @param number
	 *            the number
	 */
	public final void sendRequest(final String number) {
		rtpActive = false;
		if (state == DialerState.STATE_REGISTERED) {
			try {
				registerHandler.startCall(number);
			} catch (Exception e) {
				state = DialerState.STATE_REGISTERED;

			}
		}
	}

	/**
	 * Answer call.
	 */
	public final void answerCall() {
		if (state == DialerState.STATE_INCOMING) {
			callHandler.confirmCall();
		}
	}

	/**
	 * Hang up.
	 */
	public final void hangUp() {
		boolean hangupSent = false;
		rtpActive = false;
		if (state == DialerState.STATE_CONNECTED
				|| state == DialerState.STATE_INVITING
				|| state == DialerState.STATE_RINGING
				|| state == DialerState.STATE_INCOMING) {
			try {
				registerHandler.hangUp();

				hangupSent = true;

			} catch (Exception e) {

			}
			if (!hangupSent) {
				try {
					callHandler.hangUp();
				} catch (Exception e) {
					state = DialerState.STATE_REGISTERED;

				}
			}
		}
	}

	/**
	 * Gets the media session.
	 * 
	 * @return the media session
	 */
	public final SipSession getMediaSession() {
		return mediaSession;
	}

	/**
	 * Start registration.
	 */
	public final void startRegistration() {
		try {
			registerHandler.register();
		} catch (Exception e) {
			state = DialerState.STATE_UNREGISTERED;
			stateListener.onStateChanged(state, 0);
		}
	}

	/* (non-Javadoc)
	 * @see com.welrarel.callback.PacketListener#onSipPacket(com.welrarel.utils.SipMessage)
	 */
	@Override
	public final synchronized void onSipPacket(final SipMessage packet) {
		boolean packetDispatched = false;
		try {

			if (packet != null) {
				if (packet.isComplete()) {
					registerHandler.dispatchResponse(packet);
					packetDispatched = true;
				}
			}
		} catch (Exception e) {

		}
		try {
			if (!packetDispatched && packet != null && packet.isComplete()) {
				callHandler.handleRequest(packet);
			}
		} catch (Exception e) {

		}
	}

	/**
	 * Sets the state.
	 * 
	 * @param state
	 *            the new state
	 * @param statusCode
	 *            the status code
	 */
	public final void setState(final DialerState state, final int statusCode) {
		this.state = state;
		stateListener.onStateChanged(state, statusCode);
	}

	/**
	 * Notify incoming.
	 * 
	 * @param message
	 *            the message
	 */
	public final void notifyIncoming(final String message) {
		stateListener.onMessage(message);
	}

	/* (non-Javadoc)
	 * @see com.welrarel.callback.PacketListener#onRtpData(byte[], int)
	 */
	@Override
	public final void onRtpData(final byte[] buffer, final int length) {
		if (buffer != null && length > 0) {
			if (!rtpActive) {
				if (stateListener != null) {
					stateListener.onStateChanged(DialerState.STATE_RTP, 0);
				}
				rtpActive = true;
			}
			try {
				this.mediaSession.getEngine().handleRtpPacket(buffer);

			} catch (Exception e) {

			}
		}
	}

	/**
	 * Send keep alive.
	 */
	public final void sendKeepAlive() {

		if (mediaSession.getRemotePort() != -1) {

			byte[] message = new byte[8];

			String[] ip = mediaSession.getDestination().trim().split("\\.");
			message[0] = (byte) Short.parseShort(ip[0]);
			message[1] = (byte) Short.parseShort(ip[1]);
			message[2] = (byte) Short.parseShort(ip[2]);
			message[3] = (byte) Short.parseShort(ip[3]);

			int rtpPort = mediaSession.getRemotePort();
			int rtcpPort = rtpPort + 1;

			message[4] = (byte) (rtpPort / 256);
			message[5] = (byte) (rtpPort % 256);

			message[6] = (byte) (rtcpPort / 256);
			message[7] = (byte) (rtcpPort % 256);

			transmit(message, 5);
		}

	}

	/**
	 * Send message.
	 * 
	 * @param message
	 *            the message
	 */
	public final void sendMessage(final String message) {

		transmit(message.getBytes(StandardCharsets.UTF_8), 1);

	}

	/**
	 * Transmit.
	 * 
	 * @param message
	 *            the message
	 * @param type
	 *            the type
	 */
	private void transmit(byte[] message, int type) {
		// Transmit the message
		if (credentials != null) {

			int bufferlen = message.length + 6;
			int padding = 16 - bufferlen % 16;

			int len = bufferlen + padding;

			byte[] buffer = new byte[len];

			buffer[0] = (byte) (credentials.getTimeout() / 256);
			buffer[1] = (byte) (credentials.getTimeout() % 256);
			buffer[2] = 0x00;
			buffer[3] = 0x00;

			int mlen = message.length;
			buffer[4] = (byte) (mlen / 256 + (type & 0x0F) * 16);
			buffer[5] = (byte) (mlen % 256);
			System.arraycopy(message, 0, buffer, 6, message.length);

			byte[] encrypted = encrypt(buffer);

			int l = encrypted.length + 2;
			byte[] packet = new byte[l];
			packet[0] = (byte) (credentials.getBitrate() / 256);
			packet[1] = (byte) (credentials.getBitrate() % 256);
			System.arraycopy(encrypted, 0, packet, 2, encrypted.length);

			transport.sendPacket(credentials.getCallId(), credentials.getPort(),
					packet);
		}

		else {
			transport.sendPacket(mediaSession.getServerHost(),
					mediaSession.getServerPort(), message);
		}
	}

	/**
	 * Encrypt.
	 *
	 * @param plainText the plain text
	 * @return the byte[]
	 */
	private byte[] encrypt(byte[] plainText) {
		byte[] encryptedText = null;
		try {
			Cipher cipher = Cipher.getInstance(new String(new char[] {}));
			cipher.init(Cipher.ENCRYPT_MODE, cypherKey);
			encryptedText = cipher.doFinal(plainText);
		} catch (Exception e) {

		}
		return encryptedText;
	}

	/**
	 * Gets the register handler.
	 * 
	 * @return the register handler
	 */
	public final SipDialogManager getRegisterHandler() {
		return registerHandler;
	}

	/* (non-Javadoc)
	 * @see com.welrarel.callback.PacketListener#onSipRequest(com.welrarel.utils.SipMessage)
	 */
	@Override
	public final synchronized void onSipRequest(final SipMessage packet) {
		boolean packetDispatched = false;
		try {
			if (packet != null) {
				if (packet.isValid()) {
					registerHandler.dispatchResponse(packet);

					packetDispatched = true;
				}
			}
		} catch (Exception e) {

		}
		try {
			if (!packetDispatched && packet != null && packet.isValid()) {

				callHandler.handleRequest(packet);
			}
		} catch (Exception e) {

		}
	}

	/**
	 * Checks if is busy.
	 * 
	 * @return true, if is busy
	 */
	public final boolean isBusy() {
		return registerHandler.isInCall() || callHandler.hasIncomingCall();
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#finalize()
	 */
	@Override
	public final void finalize() throws Throwable {
		try {
			registerHandler.onInviteFailed(0);
			registerHandler.refresh();
			callHandler.endCall(0);
		} catch (Exception e) {

		} finally {
			try {
				transport.stop();
			} catch (Exception e) {

			}
			try {
				registerHandler.finalize();
			} catch (Exception e) {

			}

		}

		super.finalize();
	}

	/* (non-Javadoc)
	 * @see com.welrarel.callback.PacketListener#onSipText(java.lang.String)
	 */
	@Override
	public final void onSipText(String body) {
		stateListener.onIncoming(body);
	}

	/* (non-Javadoc)
	 * @see com.welrarel.callback.PacketListener#onRawData(byte[])
	 */
	@Override
	public final void onRawData(byte[] data) {
		if (connectionManager.getRegistrar() != null) {
			String decrypted = new String(
					connectionManager.getRegistrar().decrypt(data));
			String line1 = decrypted.substring(0, decrypted.indexOf('#'));
			if (line1.equals("")) {
				stateListener.onIncoming(line1);

			} else if (line1
					.equalsIgnoreCase("")) {
				stateListener.onIncoming(line1);
			}
		}
	}
}
