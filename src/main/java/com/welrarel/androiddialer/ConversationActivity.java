/*
 * Shows and sends chat messages between the local account and one recipient, whose id arrives in
 * the "msg_rcver" intent extra. onCreate starts and binds SipService and registers a receiver for
 * the conversation-update broadcast, and onDestroy undoes both. Sending stores the message first,
 * hands its row id to the service and appends it locally, while reloadMessages rebuilds the whole
 * list from the store.
 */
package com.welrarel.androiddialer;

import android.app.ListActivity;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.welrarel.calllog.CallLogDatabase;
import com.welrarel.calllog.Message;
import com.welrarel.ifoneplatinum.R;
import com.welrarel.sip.SipService;
import com.welrarel.utils.ConversationAdapter;

import java.util.List;

public class ConversationActivity extends ListActivity implements View.OnClickListener {
	
	private Button sendButton;
	private TextView chatText;
	CallLogDatabase messageStore;
	SipService sipService;
	ConversationAdapter messageAdapter;
	String recipient ="";
	String ownUser="";
	
	BroadcastReceiver updateReceiver = new ConversationUpdateReceiver(this);
	
	private ServiceConnection sipConnection = new SipServiceConnection(this);
	
	// Reloads the conversation from the store and scrolls to the newest message.
	static void reloadMessages(ConversationActivity activity) {
		// Replacing the adapter contents rather than appending to them keeps rows from being
		// duplicated when a reload follows a local add.
		List<Message> messages = activity.messageStore.getMessages(activity.recipient, activity.ownUser);
		activity.messageAdapter.clear();
		activity.messageAdapter.addAll(messages);
		activity.messageAdapter.notifyDataSetChanged();
		activity.scrollToBottom();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.conversation_layout);
		
		Intent intent = new Intent(this, SipService.class);
		startService(intent);
		// Flags 0 bind without auto-create; the preceding startService is what creates and keeps
		// the service running.
		bindService(intent, sipConnection, 0);
		
		messageStore = new CallLogDatabase(this);
		sendButton = (Button) findViewById(R.id.snd_chat);
		chatText = (TextView) findViewById(R.id.chat_text);
		sendButton.setOnClickListener(this);
		messageAdapter = new ConversationAdapter(this);
		getListView().setAdapter(messageAdapter);
		
		recipient = getIntent().getStringExtra("msg_rcver");
		registerReceiver(updateReceiver, new IntentFilter("com.welrarel.ifoneplatinum.message.cupdate"));
		
		chatText.setHint("send to "+recipient);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// Any exception from unbinding or unregistering is swallowed, so destruction still
		// completes.
		try {
			unbindService(sipConnection);
			unregisterReceiver(updateReceiver);
		} catch(Exception e) {
			
		}
	}
	
	@Override
	public void onClick(View v) {
		
		// A send needs non-empty text and a bound service; otherwise the click does nothing.
		if ((v==sendButton)&&(!chatText.getText().toString().isEmpty())&&(sipService!=null)) {
			Message message = new Message();
			message.setSender(sipService.getAccount().getUser());
			message.setReceiver(recipient);
			message.setBody(chatText.getText().toString());
			message.setTimestamp(System.currentTimeMillis());
			message.setId(-1);
			message.setMimeType("text/plain");
			message.markSent();
			message.setRead(true);
			message.markMine();
			// The store assigns the row id. The id replaces the placeholder -1 on the local copy
			// and is passed to sendMessage along with the text.
			long id = messageStore.insertMessage(message);
			sipService.sendMessage(chatText.getText().toString(),recipient,id);
			
			if (messageAdapter!= null) {
				message.setId(id);
				messageAdapter.add(message);
				chatText.setText("");
				chatText.setHint("send to "+recipient);
				messageAdapter.notifyDataSetChanged();
				scrollToBottom();
			}
			
		}
	}

	
	final void scrollToBottom() {
	    final ListView messageList = getListView();
	    // Posting defers the scroll until the list has processed the pending data change.
	    messageList.post(new ScrollToBottomRunnable(this));
	}

}
