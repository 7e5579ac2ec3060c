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
	 * @param errorContent the error content
	 * @param data the data
	 */
	void onWarning(final String errorContent, final int data);
	
	/**
	 * On error.
	 *
	 * @param errorContent the error content
	 * @param data the data
	 */
	void onError(final String errorContent, final int data);
}
