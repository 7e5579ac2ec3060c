/*
 * Forwards popup menu item clicks to the dialer activity's onPopupMenuItemClick. Its result is
 * returned as whether the click was handled.
 */
package com.welrarel.androiddialer;

import android.view.MenuItem;
import android.widget.PopupMenu;

final class MenuItemClickListener implements PopupMenu.OnMenuItemClickListener {
	final WelrarelDialerActivity activity;

	MenuItemClickListener(final WelrarelDialerActivity activity) {
		this.activity = activity;
	}

	@Override
	public final boolean onMenuItemClick(final MenuItem item) {
		return activity.onPopupMenuItemClick(item);
	}
}
