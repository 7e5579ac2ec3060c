/*
 * Mutable holder for one welrarel_call_log row, filled column by column by CallLogDatabase and
 * displayed by CallLogAdapter. The checked flag is only list selection state and is not written by
 * the insert methods.
 */
package com.welrarel.calllog;

/**
 * A class representing an individual call logged within the call log.
 */
public final class CallLogItem {
	/**
	 * Row _id from welrarel_call_log; the adapter keys contact photos by it.
	 */
	private int id;
	private String name;
	private String number;
	/**
	 * Milliseconds as decimal text; CallLogAdapter parses it with Long.parseLong, and the insert
	 * methods treat "" or "0" as a call without duration.
	 */
	private String duration;
	private String date;

	private boolean checked;

	/**
	 * Codes stored in callee_type; CallLogAdapter compares getType() with these to choose the
	 * row's call icon.
	 */
	public static int TYPE_INCOMING = 13;
	public static int TYPE_OUTGOING = 12;
	public static int TYPE_MISSED = 16;
	public static int TYPE_REJECTED = 14;

	private int type;
	/**
	 * Kept as text; typeLabel maps 1, 2, 3, 6, 17 and 18 to labels and anything else, or
	 * unparsable text, to Other.
	 */
	private String numberType;

	public boolean isChecked() {
		return this.checked;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public String getDuration() {
		return duration;
	}

	public void setDuration(String duration) {
		this.duration = duration;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getNumberType() {
		return numberType;
	}

	public void setNumberType(String numberType) {
		this.numberType = numberType;
	}
}
