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
	private String userId;
	
	private SipMessageBuilder messageBuilder;
	private boolean active;
	private Context context;
	private int sessionId;
	private String destination;
	private String serverHost;
	private RtpSession engine;
	private SipAccount account;
	private AudioManager audioManager;
	private String userAgent;
	private int engineStatus;
	private CallState listener;
	
	private int callType;
	private String engineInfo;
	
	public SipSession(final Context context2, final String userId, final int sessionId, final SipAccount account)
	{
		this.serverHost = "192.168.1.254";
		this.serverPort = 5060;
		this.engine = null;
		this.userAgent = "AcmePhone";
		this.engineStatus = -1;
		this.callType = 0;
		this.engineInfo = "";
		this.listener = null;
		
		this.context = context2;
		this.audioManager = (AudioManager)context2.getSystemService("audio");
		this.userId = userId;
		this.sessionId = sessionId;
		this.account = account;
		
		this.serverHost = AuthResponse.getInstance().getToken();
		this.serverPort = AuthResponse.getInstance().getInterval();
		
		String s = null;
		try {
			s = context2.getPackageManager().getPackageInfo(context2.getPackageName(), 0).versionName;
		}
		catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		if (!TextUtils.isEmpty((CharSequence)s)) {
			this.userAgent = String.valueOf(this.userAgent) + s;
		}
		
		this.messageBuilder = new SipMessageBuilder(account, this.serverHost, this.serverPort, userId, sessionId, this.userAgent);
	}
	
	public final SipMessageBuilder getMessageBuilder() {
		return this.messageBuilder;
	}
	
	public final void setListener(final CallState listener) {
		this.listener = listener;
	}
	
	public final String getUserId() {
		return this.userId;
	}
	
	public final SipAccount getAccount() {
		return this.account;
	}
	
	public final void startEngine() {
		if (this.engine == null) {
			try {
				this.engine = new RtpSession(this.context, this.serverHost, this.listener, this);
				this.engineStatus = this.engine.resolvePublicPort();
				this.engineInfo = this.engine.getPublicAddress();
			}
			catch (Exception ex) {
				this.engineStatus = -1;
			}
		}
	}
	
	public final void initEngine() {
		if (this.engine == null) {
			try {
				this.engine = new RtpSession(this.context, this.serverHost, this.listener, this);
				this.engineStatus = this.engine.resolvePublicPort();
			}
			catch (Exception ex) {
				this.engineStatus = -1;
			}
		}
	}
	
	public final int getEngineStatus() {
		return this.engineStatus;
	}
	
	public final String getEngineInfo() {
		return this.engineInfo;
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
	
	public final int getCallType() {
		return this.callType;
	}
	
	public final void setCallTarget(final String remoteAddress, final int remotePort) {
		this.callType = remotePort;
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
			this.audioManager.setMode(0);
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
