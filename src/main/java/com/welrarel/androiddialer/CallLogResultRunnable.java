package com.welrarel.androiddialer;

import java.util.List;

/**
 * Runs on the handler's thread and fills the adapter with the loaded list.
 */
final class CallLogResultRunnable implements Runnable {
	final CallLogLoadThread thread;
	final List list;

	CallLogResultRunnable(final CallLogLoadThread thread, final List list) {
		this.thread = thread;
		this.list = list;
	}

	@Override
	public final void run() {
		thread.activity.logAdapter.addItems(list);
	}
}
