/*
 * Plain holder passed to DuopathRulesActivity.addNewRule; RuleValueListener sets the value first,
 * then the type.
 */
package com.welrarel.calllog;

/**
 * One duo-path dialing rule: its type (54 pause, 53 wait, 52 number, 51 pin) and its value (the
 * pause in seconds or the number; 0 for the others).
 */
public final class DuopathRule {
	private int type;
	private int value;

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getValue() {
		return value;
	}

	public void setValue(int value) {
		this.value = value;
	}
}
