/*
 * Caches the label and icon views of one chooser row, so the adapter can refill recycled rows
 * without new lookups.
 */
package com.welrarel.androiddialer;

import android.widget.ImageView;
import android.widget.TextView;

final class AppChooserViewHolder {
	final AppChooserAdapter owner;
	TextView label;
	ImageView icon;

	AppChooserViewHolder(final AppChooserAdapter owner) {
		this.owner = owner;
	}

}
