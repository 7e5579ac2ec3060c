/*
 * Binder handed to clients that bind to SipService, giving them the running service through
 * getService.
 */
package com.welrarel.sip;

import android.os.Binder;

public final class SipServiceBinder extends Binder {
	final SipService service;
	
	public SipServiceBinder(final SipService service) {
		this.service = service;
	}
	
	public final SipService getService() {
		return this.service;
	}
}
