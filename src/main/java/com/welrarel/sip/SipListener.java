/*
 * Callbacks a SipTransaction uses to report provisional and final responses to its owner.
 */
package com.welrarel.sip;

public interface SipListener {
	void onTrying();
	
	void onRinging(final int code);
	
	void onResponse(final int code, final String method);
}
