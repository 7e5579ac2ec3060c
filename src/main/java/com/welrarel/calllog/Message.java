/*
 * Message data passed between callers and CallLogDatabase; insertMessage and getMessages read and
 * write the package-private fields directly.
 */
package com.welrarel.calllog;

public final class Message {
	String sender;
	String receiver;
	String body;
	int status;
	String mimeType;
	boolean read;
	/**
	 * Set by getMessages when myNumber is the sender.
	 */
	boolean mine;
	/**
	 * Stored as text in callee_date_time and parsed back with Long.parseLong in getMessages, so
	 * non-numeric stored text throws there.
	 */
	long timestamp;
	long id;

	public boolean isMine() {
		return mine;
	}

	public void markMine() {
		this.mine = true;
	}

	public String getSender() {
		return sender;
	}

	public void setSender(String sender) {
		this.sender = sender;
	}

	public void setRead(boolean read) {
		this.read = read;
	}

	public void setId(long id) {
		this.id = id;
	}

	public void setReceiver(String receiver) {
		this.receiver = receiver;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public String getBody() {
		return body;
	}

	public void setBody(String body) {
		this.body = body;
	}

	public void setMimeType(String mimeType) {
		this.mimeType = mimeType;
	}

	public void markSent() {
		this.status = 909;
	}
}
