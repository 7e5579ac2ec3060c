/*
 * BalanceTask with the operator code fixed, so callers pass only the context and the dialer.
 */
package com.welrarel.auth;

import android.content.Context;

import com.welrarel.androiddialer.WelrarelDialerActivity;

/** The balance lookup for operator 3317. */
public final class SimpleCallTask extends BalanceTask
{
	public SimpleCallTask(Context context, WelrarelDialerActivity activity)
	{	super(context, activity, "3317");
	}
}
