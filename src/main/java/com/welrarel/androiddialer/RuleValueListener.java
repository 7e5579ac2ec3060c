/*
 * Dialog button handler that builds a DuopathRule from the typed value and the chosen type, then
 * adds it through DuopathRulesActivity.
 */
package com.welrarel.androiddialer;

import android.content.DialogInterface;
import android.widget.EditText;

import com.welrarel.calllog.DuopathRule;

/**
 * Adds a pause or number rule with the value typed in the input box; text that is not a number
 * adds nothing.
 */
final class RuleValueListener implements DialogInterface.OnClickListener {
	final DuopathRulesActivity activity;
	final EditText input;
	final short type;

	RuleValueListener(final DuopathRulesActivity activity, final EditText input, final short type) {
		this.activity = activity;
		this.input = input;
		this.type = type;
	}

	@Override
	public final void onClick(final DialogInterface dialog, final int which) {
		final DuopathRule rule = new DuopathRule();
		try {
			// "5" gives value 5; "", "abc" or a number beyond int range throws, and the early
			// return adds no rule.
			rule.setValue(Integer.parseInt(input.getText().toString()));
		} catch (NumberFormatException e) {
			return;
		}
		// The type is set only after a good parse, so a failed parse leaves nothing half built.
		rule.setType(type);
		DuopathRulesActivity.addNewRule(activity, rule);
	}
}
