/*
 * Runnable that ContactPhotoLoader posts to its handler so the adapter redraws after photos are
 * collected.
 */
package com.welrarel.calllog;

final class AdapterRefresher implements Runnable {
	final ContactPhotoLoader loader;

	AdapterRefresher(final ContactPhotoLoader loader) {
		this.loader = loader;
	}

	public void run() {
		loader.adapter.notifyDataSetChanged();
	}
}
