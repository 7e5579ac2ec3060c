/*
 * Background balance lookup: doInBackground fetches the reply with AuthManager.get off the UI
 * thread, and onPostExecute turns it into the text for the dialer's balance line through
 * ShowStatusRunnable.
 */
package com.welrarel.auth;

import android.content.Context;
import android.os.AsyncTask;

import com.welrarel.androiddialer.ShowStatusRunnable;
import com.welrarel.androiddialer.WelrarelDialerActivity;
import com.welrarel.calllog.SettingsStore;
import com.welrarel.ifoneplatinum.R;

import java.io.IOException;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Asks the balance server for the account's balance and shows it on the dialer's balance line.
 * The request is an HTTP GET with the operator code and user as query parameters; the reply is
 * one line, "balance=..." or "error=...".
 */
public class BalanceTask extends AsyncTask<String, Void, String>
{
	private final Context context;

	private final WelrarelDialerActivity activity;

	private final String operatorCode;

	public BalanceTask(Context context, WelrarelDialerActivity activity, String operatorCode)
	{	this.context = context.getApplicationContext();
		this.activity = activity;
		this.operatorCode = operatorCode;
	}

	/** @return the reply line, or null when the server gives no answer. */
	@Override
	protected String doInBackground(String... params)
	{	try
		{	String user = SettingsStore.getInstance(context).getUsername();
			// The params are not used; the operator code and the user are URL-encoded into the
			// query.
			return AuthManager.get(new URL(context.getString(R.string.balance_url)
					+ "?opcode=" + URLEncoder.encode(operatorCode, "UTF-8")
					+ "&user=" + URLEncoder.encode(user, "UTF-8")));
		}
		catch (IOException e)
		{	return null;
		}
	}

	/** A balance is shown as "Balance: ..."; an error reply shows its text. */
	@Override
	protected void onPostExecute(String reply)
	{	if (reply == null)
		{	return;
		}
		// The text after the first '=': "balance=12.50" shows "Balance: 12.50", "error=Unknown
		// user" shows "Unknown user"; with no '=' the whole reply shows.
		String value = reply.substring(reply.indexOf('=') + 1);
		activity.runOnUiThread(new ShowStatusRunnable(activity,
				reply.startsWith("balance=") ? "Balance: " + value : value));
	}
}
