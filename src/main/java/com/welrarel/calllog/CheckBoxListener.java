package com.welrarel.calllog;

import android.view.View;

/**
 * On click listener (implementation) for the CheckBoxes the lists
 */

final class CheckBoxListener implements View.OnClickListener {
	final CallLogItem item;
	final CallLogViewHolder holder;
	final CallLogAdapter adapter;

	CheckBoxListener(final CallLogAdapter adapter, final CallLogItem item,
			final CallLogViewHolder holder) {
		this.adapter = adapter;
		this.item = item;
		this.holder = holder;
	}

	/**
	 * Copies the box's new state into the item, so it survives view recycling and setAllChecked.
	 */
	public void onClick(View v) {
		// When check box is clicked, change the state of its corresponding item
		item.setChecked(holder.checkBox.isChecked());
	}
}
