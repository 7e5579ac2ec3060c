/*
 * Opens the call screen for any broadcast it receives and passes along all of the broadcast's
 * extras. The new-task flag is needed because a receiver's context is not an activity.
 */
package com.welrarel.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.welrarel.androiddialer.CallDialog2;

public class IncommingBroadcastReceiver extends BroadcastReceiver{

	@Override
	public void onReceive(Context context, Intent intent) {
		Intent callDialer = new Intent(context, CallDialog2.class);
		callDialer.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT | Intent.FLAG_ACTIVITY_NEW_TASK);
		callDialer.putExtras(intent.getExtras());
		context.startActivity(callDialer);
	}

}
