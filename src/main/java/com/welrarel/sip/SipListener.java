package com.welrarel.sip;

public interface SipListener {
	void onTrying();
	
	void onRinging(final int p0);
	
	void onResponse(final int p0, final String p1);
}
