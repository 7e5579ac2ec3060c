/*
 * Mutable per-call record with no validation or locking: each setter stores its argument unchanged
 * and each getter returns the stored field, so a field never set reads as null or 0. When one is
 * passed to RtpSession, several of its fields stand in for that session's endpoint values.
 */
package com.welrarel.calllog;

public final class CallState {
	private String hostName;
	private int port;
	/**
	 * RtpSession uses this as both the remote address and the reported public address.
	 */
	private String callId;
	private String contact;
	private String route;
	private String localTag;
	private String remoteTag;
	private String userAgent;
	private int sequence;
	/**
	 * RtpSession.resolvePublicPort returns this as the public port and skips STUN.
	 */
	private int expires;
	private int status;
	/**
	 * RtpSession.setRemotePort takes this as the remote port and ignores its own argument.
	 */
	private int retryCount;
	private int maxRetries;
	private int timeout;
	private int keepAlive;
	private int priority;
	private int videoPort;
	private int bitrate;

	/**
	 * The only writer of status, which starts at the int default 0 and has no getter.
	 */
	public void activate() {
		status = 1;
	}

	public void setHostName(String hostName) {
		this.hostName = hostName;
	}
	public String getHostName() {
		return hostName;
	}

	public void setPort(int port) {
		this.port = port;
	}
	public int getPort() {
		return port;
	}

	public void setCallId(String callId) {
		this.callId = callId;
	}
	public String getCallId() {
		return callId;
	}

	public void setLocalTag(String localTag) {
		this.localTag = localTag;
	}

	public void setRemoteTag(String remoteTag) {
		this.remoteTag = remoteTag;
	}

	public void setSequence(int sequence) {
		this.sequence = sequence;
	}
	public int getSequence() {
		return sequence;
	}

	public void setExpires(int expires) {
		this.expires = expires;
	}
	public int getExpires() {
		return expires;
	}

	public void setUserAgent(String userAgent) {
		this.userAgent = userAgent;
	}

	public void setContact(String contact) {
		this.contact = contact;
	}

	public void setRoute(String route) {
		this.route = route;
	}

	public void setRetryCount(int retryCount) {
		this.retryCount = retryCount;
	}
	public int getRetryCount() {
		return retryCount;
	}

	public void setMaxRetries(int maxRetries) {
		this.maxRetries = maxRetries;
	}

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}
	public int getTimeout() {
		return timeout;
	}

	public void setKeepAlive(int keepAlive) {
		this.keepAlive = keepAlive;
	}
	public int getKeepAlive() {
		return keepAlive;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	public void setVideoPort(int videoPort) {
		this.videoPort = videoPort;
	}

	public void setBitrate(int bitrate) {
		this.bitrate = bitrate;
	}
	public int getBitrate() {
		return bitrate;
	}
}
