package com.welrarel.calllog;

import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * An object containing the views for a call log list item.
 */
final class CallLogViewHolder {
	/**
	 * Cached child views of one row, stored as the row's tag so recycled rows skip the
	 * findViewById lookups.
	 */
	final CallLogAdapter adapter;

	TextView nameView;
	TextView numberView;
	TextView typeView;
	TextView dateView;
	ImageView photoView;
	TextView timerView;
	TextView durationView;
	CheckBox checkBox;
	ImageView callTypeIcon;

	CallLogViewHolder(final CallLogAdapter adapter) {
		this.adapter = adapter;
	}
}
