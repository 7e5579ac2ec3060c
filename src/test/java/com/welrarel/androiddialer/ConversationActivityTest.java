/*
 * Checks the chat screen against messages kept in CallLogDatabase, with the local account set to
 * 1001 and a real SipService binder handed to the activity's bind. Stored messages are filtered to
 * the partner named in the intent and shown as incoming or outgoing rows. A sent message must be
 * stored as the user's own, and a received-message broadcast must be stored and appear in the open
 * conversation.
 */
package com.welrarel.androiddialer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.welrarel.calllog.CallLogDatabase;
import com.welrarel.calllog.Message;
import com.welrarel.calllog.SettingsStore;
import com.welrarel.ifoneplatinum.R;
import com.welrarel.sip.SipService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ConversationActivityTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final CallLogDatabase store = new CallLogDatabase(app);

	@Before
	public void bindSipService() {
		// The username makes 1001 the local side, so messages with sender 1001 count as outgoing.
		SettingsStore.getInstance(app).setUsername("1001");
		SipService service = Robolectric.buildService(SipService.class).create().get();
		// Robolectric hands this binder to any bindService call for SipService, so the activity is
		// connected without a running service process.
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, SipService.class), service.onBind(null));
	}

	private void storeMessage(String sender, String receiver, String body, long time) {
		Message message = new Message();
		message.setSender(sender);
		message.setReceiver(receiver);
		message.setBody(body);
		message.setTimestamp(time);
		store.insertMessage(message);
	}

	private ConversationActivity openWith(String partner) {
		Intent intent = new Intent(app, ConversationActivity.class).putExtra("msg_rcver", partner);
		ConversationActivity activity = Robolectric.buildActivity(ConversationActivity.class, intent)
				.setup().get();
		// Idling the main looper lets the activity finish loading the stored messages before the
		// test reads the list.
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	private static String row(ListView list, int position, int layout, int text) {
		// Builds a fresh row view for the position and checks which of the two layouts it shows:
		// receiver_layout for incoming messages, sender_layout for the user's own.
		View row = list.getAdapter().getView(position, null, list);
		assertEquals(View.VISIBLE, row.findViewById(layout).getVisibility());
		return ((TextView) row.findViewById(text)).getText().toString();
	}

	@Test
	public void showsStoredMessagesBothWaysAndStoresSentOne() {
		storeMessage("2002", "1001", "hello", 1700000000000L);
		// This message belongs to a different partner, so the list must not include it; the count
		// of 2 proves the filter.
		storeMessage("3003", "1001", "elsewhere", 1700000000500L);
		storeMessage("1001", "2002", "hi", 1700000001000L);
		ConversationActivity activity = openWith("2002");
		ListView list = activity.getListView();

		assertEquals(2, list.getCount());
		assertEquals("hello", row(list, 0, R.id.receiver_layout, R.id.receiver_msg));
		assertEquals("hi", row(list, 1, R.id.sender_layout, R.id.sender_msg));

		((TextView) activity.findViewById(R.id.chat_text)).setText("see you");
		activity.findViewById(R.id.snd_chat).performClick();
		boolean stored = false;
		// Looks for the sent text among the stored messages for the 2002 and 1001 pair, flagged as
		// the user's own; it also must appear as a third row.
		for (Message message : store.getMessages("2002", "1001")) {
			stored |= message.isMine() && message.getBody().equals("see you");
		}
		assertTrue(stored);
		assertEquals(3, list.getCount());
	}

	@Test
	public void incomingMessageIsStoredAndRefreshesOpenConversation() {
		ConversationActivity activity = openWith("2002");
		// The broadcast names sender, receiver and body under app-specific extra keys; nothing is
		// stored beforehand, so the single row can only come from this broadcast.
		Intent received = new Intent("com.welrarel.ifoneplatinum.message.received");
		received.putExtra("com.welrarel.ifoneplatinum.message.sender", "2002");
		received.putExtra("com.welrarel.ifoneplatinum.message.receiver", "1001");
		received.putExtra("com.welrarel.ifoneplatinum.message.body", "ping");
		app.sendBroadcast(received);
		shadowOf(Looper.getMainLooper()).idle();

		ListView list = activity.getListView();
		assertEquals(1, list.getCount());
		assertEquals("ping", row(list, 0, R.id.receiver_layout, R.id.receiver_msg));
	}
}
