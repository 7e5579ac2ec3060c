package com.welrarel.calllog;

import android.os.Handler;
import android.os.Process;

import com.welrarel.utils.Methods;

import java.util.List;

/**
 * Background thread that looks up contact photos for one batch of items and stores them
 * Base64-encoded in adapter.photoPaths, keyed by item id.
 */
final class ContactPhotoLoader extends Thread {
	Handler handler;
	ContactInfo contact;
	CallLogAdapter adapter;
	List<CallLogItem> items;

	ContactPhotoLoader(CallLogAdapter adapter, List<CallLogItem> items, Handler handler) {
		this.adapter = adapter;
		this.items = items;
		this.handler = handler;
	}

	public void run() {
		// Run thread at the lowest priority
		Process.setThreadPriority(Process.THREAD_PRIORITY_LOWEST);
		CallLogItem listItem;
		// Look up all call log items
		for (int i = 0; i < items.size(); i++) {
			listItem = items.get(i);
			contact = Methods.lookupContactDetails(listItem.getNumber(),
					adapter.context, false);
			if (contact.isFound()) {
				// If there's a contact with this number
				// Get the photo from the item, convert it to string64
				// And store in adapter to use when displaying
				adapter.photoPaths.append(listItem.getId(),
						Methods.bitmapToBase64(contact.getPhoto()));
			}
		}
		// Refresh adapter on UI Thread
		handler.post(new AdapterRefresher(this));
	}

}
