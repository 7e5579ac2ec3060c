package com.welrarel.sip;

import com.welrarel.sip.SipEngine.DialerState;

/**
 * The Interface SipCallback.
 */
public interface SipCallback {
	
	/**
	 * On state changed.
	 *
	 * @param sipState the sip state
	 * @param errorCode the error code
	 */
	void onStateChanged(final DialerState sipState, final int errorCode);
	
	/**
	 * On warning.
	 *
	 * @param method the session's method
	 * @param code the status or error code
	 */
	void onWarning(final String method, final int code);
	
	/**
	 * On error.
	 *
	 * @param method the session's method
	 * @param code the status or error code
	 */
	void onError(final String method, final int code);
}
