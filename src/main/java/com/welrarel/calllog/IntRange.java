package com.welrarel.calllog;

/**
 * Plain holder of two ints; nothing here enforces start <= end.
 */
public final class IntRange {
	private int start;
	private int end;

	public int getStart() {
		return start;
	}

	public void setStart(int start) {
		this.start = start;
	}

	public int getEnd() {
		return end;
	}

	public void setEnd(int end) {
		this.end = end;
	}
}
