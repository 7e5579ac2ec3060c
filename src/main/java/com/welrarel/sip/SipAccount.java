/*
 * Holds one account's credentials and registration expiry, parsing the expiry on demand. The
 * account can be built from the current SettingsStore; fromSettings returns null when no store
 * instance exists.
 */
package com.welrarel.sip;

import com.welrarel.calllog.SettingsStore;

public final class SipAccount {
	private String domain;
	private String user;
	private String password;
	private String expires;
	private String displayName;
	
	public SipAccount(final String expires, final String user, final String password, final String domain, final String displayName) {
		this.expires = expires;
		this.user = user;
		this.password = password;
		this.domain = domain;
		this.displayName = displayName;
	}
	
	/**
	 * Only expires, user and password must be non-empty; a null field throws inside the try and
	 * also yields false.
	 */
	public final boolean isComplete() {
		try {
			if (this.expires.length() <= 0 || this.user.length() <= 0 || this.password.length() <= 0) {
				return false;
			}
			return true;
		}
		catch (Exception e) {
			return false;
		}
	}
	
	public final boolean hasExpires() {
		try {
			if (this.getExpires() != -1) {
				return true;
			}
			return false;
		}
		catch (Exception e) {
			return false;
		}
	}
	
	/**
	 * Returns -1 for a null or non-integer value, so hasExpires also reports false for a stored
	 * "-1".
	 */
	public final int getExpires() {
		try {
			return Integer.parseInt(this.expires);
		}
		catch (Exception e) {
			return -1;
		}
	}
	
	public final String getUser() {
		return this.user;
	}
	
	public final String getPassword() {
		return this.password;
	}
	
	public static SipAccount fromSettings() {
		final SettingsStore existingInstance = SettingsStore.getExistingInstance();
		if (existingInstance == null) {
			return null;
		}
		return new SipAccount(existingInstance.getOutboundCodec(), existingInstance.getUsername(), existingInstance.getPassword(), existingInstance.getPhoneNumber(), existingInstance.getAccountName());
	}
}
