/*
 * Pairs the registration reply with the info reply it was made from, as handed out by
 * AuthManager.getAuthResult.
 */
package com.welrarel.auth;

import com.welrarel.calllog.CallState;
import com.welrarel.calllog.CodecInfo;

/** What the encrypted transport's info and registration exchanges gave back. */
public final class AuthResult
{
	/** The registration details. */
	private final CallState profile;

	/** The info details; its payload type holds the local port. */
	private final CodecInfo session;

	/**
	 * Package-private, so only auth classes build it.
	 */
	AuthResult(CallState profile, CodecInfo session)
	{	this.profile = profile;
		this.session = session;
	}

	public CallState getProfile() { return profile; }

	public CodecInfo getSession() { return session; }
}
