/*
 * Supplies list rows that show each AboutItem's title and icon. Each row is inflated from
 * app_chooser_item through the AboutActivity's inflater, and its views are cached in an
 * AppChooserViewHolder stored as the view tag.
 */
package com.welrarel.androiddialer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.welrarel.ifoneplatinum.R;

final class AppChooserAdapter extends ArrayAdapter<AboutItem> {
	final AboutActivity activity;
	private int layoutId = R.layout.app_chooser_item;

	public AppChooserAdapter(final AboutActivity activity,
			final Context context) {

		super(context, R.layout.app_chooser_item);

		this.activity = activity;
	}

	@Override
	public final View getView(final int position, View convertView,
			final ViewGroup parent) {

		final AppChooserViewHolder viewHolder;

		// Only a fresh row is inflated and searched. A recycled convertView already carries its
		// holder in the tag, so findViewById runs once per row view.
		if (convertView == null) {

			final LayoutInflater inflater = activity.getLayoutInflater();
			// Passing null as the parent means layout params from the list are not applied to the
			// row root.
			convertView = inflater.inflate(layoutId, null);
			viewHolder = new AppChooserViewHolder(this);
			viewHolder.icon = (ImageView) convertView
					.findViewById(R.id.icon);
			viewHolder.label = (TextView) convertView
					.findViewById(R.id.label);
			convertView.setTag(viewHolder);

		} else {

			viewHolder = (AppChooserViewHolder) convertView
					.getTag();
		}

		viewHolder.label.setText(getItem(position).title);
		viewHolder.icon.setImageDrawable(getItem(position).icon);

		return convertView;

	}
}
