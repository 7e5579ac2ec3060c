/*
 * Reads every call from CallLogDatabase on a background thread at the lowest priority. It then
 * posts the list through the handler in a CallLogResultRunnable, which adds it to the activity's
 * log adapter.
 */
package com.welrarel.androiddialer;

import android.os.Handler;
import android.os.Process;

import com.welrarel.calllog.CallLogDatabase;
import com.welrarel.calllog.CallLogItem;

import java.util.List;

final class CallLogLoadThread extends Thread {
	final CallLogActivity activity;
	final Handler handler;

	CallLogLoadThread(final CallLogActivity activity,
			final Handler handler) {
		this.activity = activity;
		this.handler = handler;
	}

	@Override
	public final void run() {
		Process.setThreadPriority(Process.THREAD_PRIORITY_LOWEST);

		final List<CallLogItem> list = new CallLogDatabase(
				activity).getAllCalls();
		handler.post(new CallLogResultRunnable(this, list));
	}
}
