/*
 * Stores each incoming text message from the broadcast extras as an unread plain-text entry in the
 * call log database, stamped with the time of receipt. It then sends an update broadcast that
 * carries the sender.
 */
package com.welrarel.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.welrarel.calllog.CallLogDatabase;
import com.welrarel.calllog.Message;

public class NewMessageArriveBroadcastReceiver extends BroadcastReceiver{

	@Override
	public void onReceive(Context context, Intent intent) {
		Message m = new Message();
		m.setBody(intent.getStringExtra("com.welrarel.ifoneplatinum.message.body"));
		m.setSender(intent.getStringExtra("com.welrarel.ifoneplatinum.message.sender"));
		m.setMimeType("text/plain");
		m.setTimestamp(System.currentTimeMillis());
		m.setReceiver(intent.getStringExtra("com.welrarel.ifoneplatinum.message.receiver"));
		m.setRead(false);

		CallLogDatabase db = new CallLogDatabase(context);
		db.insertMessage(m);		
		// The sender, not the receiver, goes into the msg_rcver extra.
		Intent broadcast = new Intent("com.welrarel.ifoneplatinum.message.cupdate");
		broadcast.putExtra("msg_rcver", m.getSender());
		context.sendBroadcast(broadcast);

	}

}
