/*
 * Holds one number returned by CallLogDatabase.getChatPartners.
 */
package com.welrarel.calllog;

public final class ConversationPartner {
	private String number;

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}
}
