/*
 * Runnable that jumps the conversation list to its newest message.
 */
package com.welrarel.androiddialer;

/**
 * Moves the conversation list to its last row.
 */
final class ScrollToBottomRunnable implements Runnable {
	final ConversationActivity activity;

	ScrollToBottomRunnable(final ConversationActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		// The last index is count minus one, e.g. row 11 when there are 12 messages.
		activity.getListView().setSelection(activity.messageAdapter.getCount() - 1);
	}
}
