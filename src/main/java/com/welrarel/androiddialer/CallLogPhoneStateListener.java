package com.welrarel.androiddialer;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CallLog.Calls;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.welrarel.calllog.CallLogItem;
import com.welrarel.utils.Methods;

/**
 * Logs a native call placed from the dialer into the app's call log once the phone returns
 * to idle.
 */
public final class CallLogPhoneStateListener extends PhoneStateListener {
	private boolean callInProgress;
	final WelrarelDialerActivity activity;
	Context context;

	public CallLogPhoneStateListener(final WelrarelDialerActivity activity,
			final Context cx) {
		this.activity = activity;
		this.context = cx;
	}

	@Override
	public final void onCallStateChanged(final int state,
			final String incomingNumber) {
		super.onCallStateChanged(state, incomingNumber);
		switch (state) {
		case TelephonyManager.CALL_STATE_OFFHOOK:
			// A native call placed from the dialer arms the listener, so the IDLE that ends it logs.
			if (activity.nativeCallPending) {
				callInProgress = true;
			}
			break;
		case TelephonyManager.CALL_STATE_IDLE:

			if (activity.nativeCallPending && callInProgress) {
				callInProgress = false;

				activity.onNativeCallEnded();

				try {
					// wait for cursor to get updated
					Thread.sleep(2000);
				} catch (final InterruptedException e) {
					e.printStackTrace();
				}

				long duration = 0;
				String date = null;
				// Newest outgoing entry first: type 2 is Calls.OUTGOING_TYPE, sorted by date
				// descending.
				final Cursor cursor = activity.getContentResolver().query(
						Uri.parse("content://call_log/calls"), null,
						"type = 2", null, "date DESC");

				if (cursor.moveToFirst()) {
					duration = cursor.getLong(cursor
							.getColumnIndex(Calls.DURATION));
					date = cursor.getString(cursor.getColumnIndex(Calls.DATE));

					cursor.getString(cursor
							.getColumnIndex(Calls.NUMBER));
				}
				cursor.close();

				if (activity.dialedNumber != null
						&& activity.dialedNumber.length() > 0) {
					final CallLogItem item = Methods.lookupContact(activity,
							activity.dialedNumber);
					item.setType(CallLogItem.TYPE_OUTGOING);
					// The provider gives seconds; stored as milliseconds, so 42 becomes "42000".
					item.setDuration(Long.toString(duration * 1000));
					item.setDate(date);
					activity.callLog.insertUniqueCall(item);
				}
			}

			break;
		}

	}

}
