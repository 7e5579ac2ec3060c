/*
 * Builds the MESSAGE de-duplication key for IncomingCallHandler by joining Call-ID, from-tag and
 * to-tag with no separator; a null part becomes "null", so "c1", "f2" and null give "c1f2null".
 */
package com.welrarel.sip;

final class TransactionKey
{
	final IncomingCallHandler handler;
	private String callId;
	private String fromTag;
	private String toTag;
	
	public TransactionKey(final IncomingCallHandler handler, final String callId, final String fromTag, final String toTag) {
		this.handler = handler;
		this.callId = callId;
		this.fromTag = fromTag;
		this.toTag = toTag;
	}
	
	@Override
	public final String toString() {
		return String.valueOf(this.callId) + this.fromTag + this.toTag;
	}
}
