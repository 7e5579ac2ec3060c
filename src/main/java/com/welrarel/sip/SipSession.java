/*
 * Holds the per-account SIP and media setup and owns the RTP engine's lifecycle. The constructor
 * takes the server host and port from the AuthResponse singleton, appends the app version to the
 * user agent, and builds the SipMessageBuilder once from these values. startEngine and initEngine
 * create an RtpSession only when none exists, recording its public port, or -1 on failure.
 * setCallTarget points the engine at the remote media address and startCall starts it. stopEngine
 * restores normal audio mode and discards the engine, so the next call creates a fresh one.
 */
package com.welrarel.sip;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.text.TextUtils;

import com.welrarel.auth.AuthResponse;
import com.welrarel.rtp.RtpSession;
import com.welrarel.calllog.CallState;
import com.welrarel.utils.ByteUtils;

@SuppressLint("InlinedApi")
public final class SipSession {
	private int serverPort;
	private String localAddress;
	
	private SipMessageBuilder messageBuilder;
	private boolean active;
	private Context context;
	private int localPort;
	private String destination;
	private String serverHost;
	private RtpSession engine;
	private SipAccount account;
	private AudioManager audioManager;
	private String userAgent;
	private int publicPort;
	private CallState listener;
	
	private int remotePort;
	private String publicAddress;
	
	public SipSession(final Context context, final String localAddress, final int localPort, final SipAccount account)
	{
		this.serverHost = "192.168.1.254";
		this.serverPort = 5060;
		this.engine = null;
		this.userAgent = "AcmePhone";
		this.publicPort = -1;
		this.remotePort = 0;
		this.publicAddress = "";
		this.listener = null;
		
		this.context = context;
		this.audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
		this.localAddress = localAddress;
		this.localPort = localPort;
		this.account = account;
		
		// These replace the initial host and port and must come before the builder is created,
		// because the builder receives them at construction.
		this.serverHost = AuthResponse.getInstance().getToken();
		this.serverPort = AuthResponse.getInstance().getInterval();
		
		String s = null;
		try {
			s = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		}
		catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		if (!TextUtils.isEmpty(s)) {
			// The version is appended with no separator; for example, base "Ua" and version "2.1"
			// give "Ua2.1". If the version can't be read, the base is kept.
			this.userAgent = String.valueOf(this.userAgent) + s;
		}
		
		this.messageBuilder = new SipMessageBuilder(account, this.serverHost, this.serverPort, localAddress, localPort, this.userAgent);
	}
	
	public final SipMessageBuilder getMessageBuilder() {
		return this.messageBuilder;
	}
	
	/**
	 * The listener is passed to RtpSession when the engine is created, so it must be set before
	 * startEngine or initEngine to reach that engine.
	 */
	public final void setListener(final CallState listener) {
		this.listener = listener;
	}
	
	public final String getLocalAddress() {
		return this.localAddress;
	}
	
	public final SipAccount getAccount() {
		return this.account;
	}
	
	public final void startEngine() {
		if (this.engine == null) {
			try {
				this.engine = new RtpSession(this.context, this.serverHost, this.listener, this);
				this.publicPort = this.engine.resolvePublicPort();
				this.publicAddress = this.engine.getPublicAddress();
			}
			catch (Exception ex) {
				this.publicPort = -1;
			}
		}
	}
	
	/**
	 * Same as startEngine except that publicAddress is left unchanged.
	 */
	public final void initEngine() {
		if (this.engine == null) {
			try {
				this.engine = new RtpSession(this.context, this.serverHost, this.listener, this);
				this.publicPort = this.engine.resolvePublicPort();
			}
			catch (Exception ex) {
				this.publicPort = -1;
			}
		}
	}
	
	public final int getPublicPort() {
		return this.publicPort;
	}
	
	public final String getPublicAddress() {
		return this.publicAddress;
	}
	
	public final String getServerHost() {
		return this.serverHost;
	}
	
	public final int getServerPort() {
		return this.serverPort;
	}
	
	public final String getDestination() {
		return this.destination;
	}
	
	public final int getRemotePort() {
		return this.remotePort;
	}
	
	/**
	 * Without an engine only the fields change, so callers create the engine first when the target
	 * must reach it.
	 */
	public final void setCallTarget(final String remoteAddress, final int remotePort) {
		this.remotePort = remotePort;
		this.destination = remoteAddress;
		
		if (this.engine != null) {
			this.engine.setRemoteAddress(remoteAddress);
			this.engine.setRemotePort(remotePort);
		}
	}
	
	public final void startCall() {
		if (this.engine != null) {
			this.engine.start();
		}
	}
	
	/**
	 * Counterpart of the mode reset in stopEngine: RtpSession.start calls it to put the audio in
	 * the call's mode.
	 */
	public final void onMediaStart() {
		ByteUtils.applyAudioSettings(this.audioManager);
	}
	
	public final void stopEngine() {
		if (this.engine != null) {
			this.audioManager.setMode(AudioManager.MODE_NORMAL);
			this.engine.stop();
			this.engine = null;
		}
	}
	
	public final RtpSession getEngine() {
		return this.engine;
	}
	
	public final void setActive(final boolean active) {
		this.active = active;
	}
	
	public final boolean isActive() {
		return this.active;
	}
}
