/*
 * Turns a tap in the add-rule list into a rule type and a title, and hands both to
 * DuopathRulesActivity.
 */
package com.welrarel.androiddialer;

import android.view.View;
import android.widget.AdapterView;

/**
 * Maps the picked "Add Rules" item (Add Pause, Add Wait, Add Number, Pin) to rule types 54, 53,
 * 52 and 51, closes the list and hands the type with the item's title on.
 */
final class RuleItemClickListener implements AdapterView.OnItemClickListener {
	/**
	 * Indexed by list position, so this order must match the list's item order; a position past 3
	 * throws ArrayIndexOutOfBoundsException.
	 */
	private static final short[] TYPES = {54, 53, 52, 51};
	final DuopathRulesActivity activity;

	RuleItemClickListener(final DuopathRulesActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onItemClick(final AdapterView<?> parent, final View view, final int position,
			final long id) {
		activity.addRuleDialog.dismiss();
		DuopathRulesActivity.onRuleTypeSelected(activity, TYPES[position],
				String.valueOf(parent.getItemAtPosition(position)));
	}
}
