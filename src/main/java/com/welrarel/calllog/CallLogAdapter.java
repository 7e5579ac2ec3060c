package com.welrarel.calllog;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.welrarel.ifoneplatinum.R;
import com.welrarel.utils.Methods;

import java.text.DecimalFormat;
import java.util.Date;
import java.util.List;

/**
 * A subclass of {@link ArrayAdapter} that returns a list row view for each
 * {@link CallLogItem} in an array.
 */
public final class CallLogAdapter extends ArrayAdapter<CallLogItem> implements
		AbsListView.OnScrollListener {

	// When Scrolling photo's wont be loaded from memory
	private boolean isScrolling = false;

	// Selection mode displays/hides check box on each entry
	private boolean selectionMode;
	// Context of the activity
	Context context;

	// photoPaths maps ID from database to photos in Base64 format
	SparseArray<String> photoPaths;

	/**
	 * Constructor.
	 * 
	 * @param context
	 *            The current context.
	 * @param listView
	 *            ListView holding call logs
	 */
	public CallLogAdapter(final Context context, ListView listView) {
		// The layout id is 0 because getView inflates call_log_list_item itself; the superclass
		// never builds rows.
		super(context, 0);
		this.context = context;
		// Initialize sparse array
		photoPaths = new SparseArray<String>();
		// Set Adapter Scroll listener to load photos as user scrolls
		listView.setOnScrollListener(this);
	}

	/**
	 * Mark adapter as in selection mode
	 * 
	 * @param enabled
	 *            Adapter will enter selection mode if true
	 */
	public void setSelectionMode(boolean enabled) {
		selectionMode = enabled;
	}

	@Override
	protected void finalize() throws Throwable {
		// clean up memory
		photoPaths.clear();
		super.finalize();
	}

	/**
	 * Adds the items unchecked and loads their contact photos in the
	 * background.
	 * 
	 * @param itemList
	 *            call log items to add
	 */
	public void addItems(List<CallLogItem> itemList) {
		// Every item is reset to unchecked here, so any checked state the caller set is dropped.
		for (int i = 0; i < itemList.size(); i++) {
			CallLogItem item = itemList.get(i);
			item.setChecked(false);
			this.add(item);
		}

		// Handler() binds to the calling thread's Looper, so addItems must run on the UI thread
		// for the loader's refresh to land there. Each call starts its own loader thread.
		Handler handler = new Handler();
		Thread thread = new ContactPhotoLoader(this, itemList, handler);
		thread.start();
	}

	public View getView(int position, View convertView, ViewGroup parent) {

		View view;
		CallLogViewHolder viewHolder;

		// A null convertView means a new row; recycled rows reuse the holder stored as their tag.
		if ((convertView == null)) {
			LayoutInflater inflater = LayoutInflater.from(context);
			view = inflater.inflate(R.layout.call_log_list_item, null);
			viewHolder = new CallLogViewHolder(this);
			viewHolder.nameView = (TextView) view.findViewById(R.id.name);
			viewHolder.numberView = (TextView) view.findViewById(R.id.number);
			viewHolder.durationView = (TextView) view
					.findViewById(R.id.duration);
			viewHolder.dateView = (TextView) view.findViewById(R.id.date);
			viewHolder.typeView = (TextView) view.findViewById(R.id.type);
			viewHolder.photoView = (ImageView) view.findViewById(R.id.img);
			viewHolder.timerView = (TextView) view.findViewById(R.id.timer);
			viewHolder.checkBox = (CheckBox) view.findViewById(R.id.check);
			viewHolder.callTypeIcon = (ImageView) view
					.findViewById(R.id.callType);

			view.setTag(viewHolder);
		} else {
			view = convertView;
			viewHolder = (CallLogViewHolder) convertView.getTag();
		}

		// display check box only when in selection mode
		if (selectionMode) {
			viewHolder.checkBox.setVisibility(View.VISIBLE);
		} else {
			viewHolder.checkBox.setVisibility(View.GONE);
		}

		CallLogItem listItem = getItem(position);

		viewHolder.nameView.setText(listItem.getName());
		viewHolder.nameView.setSelected(true);
		viewHolder.numberView.setText(listItem.getNumber());
		// Display time of call
		viewHolder.durationView.setText(CallLogAdapter.formatTime(listItem
				.getDate()));
		// Set duration for call timer view
		// Duration must be whole milliseconds as decimal text; Long.parseLong throws on null,
		// empty or non-numeric values. Example: "3725000" is 3725 s, which is 1 h, 2 min, 5 s,
		// shown as "01 hrs 02 mins 05 secs".
		String duration = listItem.getDuration();
		String durationText = "";
		// Get call time in milli seconds
		long totalSecs = Long.parseLong(duration);
		// The cast truncates, so 1999 ms counts as 1 second.
		totalSecs = (long) (totalSecs / 1000D);
		DecimalFormat twoDigitFormat = new DecimalFormat("00");
		// Extract hours minutes seconds
		int hours = (int) (totalSecs / 3600);
		int mins = (int) ((totalSecs - (hours * 60 * 60)) / 60);
		int secs = (int) (totalSecs % 60);
		if (hours > 0) {
			durationText = durationText + twoDigitFormat.format(hours) + " hrs ";
		}
		if (mins > 0) {
			durationText = durationText + twoDigitFormat.format(mins) + " mins ";
		}
		// Always show seconds
		if (secs == 0) {
			// Zero seconds is shown unpadded, e.g. 120000 ms gives "02 mins 0 secs".
			durationText = durationText + "0 secs";
		} else {
			durationText = durationText + twoDigitFormat.format(secs) + " secs";
		}
		// Set timer view with duration
		viewHolder.timerView.setText(durationText);
		// Set call date
		viewHolder.dateView.setText(CallLogAdapter.formatDate(listItem.getDate()));

		viewHolder.typeView.setText(typeLabel(listItem.getNumberType()));

		// Recycled rows carry an old checkbox state, so it is reset from the item on every bind,
		// and a new listener ties the box to this position's item.
		viewHolder.checkBox.setChecked(listItem.isChecked());
		viewHolder.checkBox.setOnClickListener(new CheckBoxListener(this,
				listItem, viewHolder));
		
		// Set icon depending on call type
		if (listItem.getType() == CallLogItem.TYPE_INCOMING) {
			viewHolder.callTypeIcon.setBackgroundResource(R.drawable.in_ico);
		} else if (listItem.getType() == CallLogItem.TYPE_REJECTED) {
			// Rejected calls share the outgoing icon, as does any type not matched here.
			viewHolder.callTypeIcon.setBackgroundResource(R.drawable.out_ico);
		} else if (listItem.getType() == CallLogItem.TYPE_MISSED) {
			viewHolder.callTypeIcon.setBackgroundResource(R.drawable.miss_in_ico);
		} else {
			viewHolder.callTypeIcon.setBackgroundResource(R.drawable.out_ico);
		}

		// While scrolling only the default picture is set; SCROLL_STATE_IDLE rebinds the visible
		// rows so stored photos then appear.
		if (!isScrolling) {
			// If decoding throws, no image is set and the row keeps whatever the recycled view
			// last showed.
			try {
				// Keyed by the item's database id and filled by ContactPhotoLoader; ids with no
				// entry get the default picture.
				String path = photoPaths.get(listItem.getId());
				if (path != null) {
					viewHolder.photoView.setImageBitmap(Methods
							.base64ToBitmap(path));
				} else {
					viewHolder.photoView.setImageBitmap(BitmapFactory
							.decodeResource(context.getResources(),
									R.drawable.default_contact));
				}
			} catch (Exception e) {
				// No image found
			}
		} else {
			viewHolder.photoView.setImageBitmap(BitmapFactory.decodeResource(
					context.getResources(), R.drawable.default_contact));
		}

		return view;
	}

	/**
	 * Formats epoch milliseconds as a time in the default locale; null or unparseable text gives
	 * an empty string.
	 */
	private static CharSequence formatTime(final String timeString) {
		java.text.DateFormat dateFormat = java.text.DateFormat
				.getTimeInstance();
		String result;
		try {
			long timestamp = Long.parseLong(timeString);
			result = dateFormat.format(new Date(timestamp));
		} catch (Exception exception) {
			result = "";
		}
		return result;
	}

	/**
	 * Null or non-numeric input, and any code not listed below, gives "Other".
	 */
	private static CharSequence typeLabel(final String numberTypeString) {
		int numberType = -1;
		try {
			numberType = Integer.parseInt(numberTypeString);
		} catch (Exception exception) {
			// Ignore and move on (returns "Other")
		}
		return (numberType == 1) ? "Home"
				: (numberType == 2) ? "Mobile"
						: (numberType == 3) ? "Work"
								: (numberType == 6) ? "Pager"
										: (numberType == 17) ? "Work Mobile"
												: (numberType == 18) ? "Work Pager"
														: "Other";
	}

	/**
	 * Same as formatTime, but formats the date part.
	 */
	private static CharSequence formatDate(final String dateString) {
		java.text.DateFormat dateFormat = java.text.DateFormat
				.getDateInstance();
		String result;
		try {
			long timestamp = Long.parseLong(dateString);
			result = dateFormat.format(new Date(timestamp));
		} catch (Exception exception) {
			result = "";
		}
		return result;
	}

	/**
	 * Checks or un-checks items in the list
	 * 
	 * @param select
	 *            check or un-check
	 */
	public void setAllChecked(boolean select) {
		// Each item is removed and reinserted at the same index, so list order is kept.
		for (int x = 0; x < getCount(); x++) {
			CallLogItem listItem = getItem(x);
			listItem.setChecked(select);
			this.remove(listItem);
			this.insert(listItem, x);
		}
		this.notifyDataSetChanged();
	}

	/**
	 * Only scroll state changes matter here; position updates are ignored.
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
	}

	/**
	 * Leaving idle stops photo loading; returning to idle rebinds rows so photos skipped while
	 * scrolling are drawn.
	 */
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		switch (scrollState) {
		case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
			isScrolling = false;
			this.notifyDataSetChanged();
			break;

		case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
			isScrolling = true;
			break;

		case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
			isScrolling = true;
			break;
		}
	}
}
