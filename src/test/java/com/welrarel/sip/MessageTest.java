/*
 * SIP MESSAGE tests. After registering through a grant, a ConversationActivity is opened for a
 * number, and texts are sent to SIPp or received from it. They are then checked in the peer's
 * trace, in the conversation list and in CallLogDatabase under account 1001. Sending checks the
 * UTF-8 body length. Receiving checks the answer, that only one copy is stored and that the open
 * conversation refreshes.
 */
package com.welrarel.sip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import com.welrarel.androiddialer.ConversationActivity;
import com.welrarel.androiddialer.WelrarelDialerActivity;
import com.welrarel.calllog.CallLogDatabase;
import com.welrarel.calllog.Message;
import com.welrarel.ifoneplatinum.R;
import com.welrarel.sip.SipEngine.DialerState;
import com.welrarel.start.Phone;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** SIP MESSAGE texts behind the sign-in, through ConversationActivity, with SIPp as the other side. */
@RunWith(RobolectricTestRunner.class)
public class MessageTest {
	Phone phone;
	SipService service;

	@Before
	public void signIn() {
		phone = Peer.refused();
		service = phone.service(SipService.class);
	}

	@After
	public void close() {
		phone.close();
	}

	/** Registered, then the conversation with number opened as the dialer's menu opens it. */
	private ConversationActivity converse(Peer server, String number) {
		// The registrar has to be running already when the grant starts registration.
		Peer.grant(service);
		assertTrue(phone.until(() -> service.getState() == DialerState.STATE_REGISTERED, 10000));
		WelrarelDialerActivity dialer = phone.find(WelrarelDialerActivity.class);
		// The number goes in the msg_rcver extra, which names the other party of the conversation.
		dialer.startActivity(new Intent(dialer, ConversationActivity.class).putExtra("msg_rcver", number));
		assertTrue(phone.until(() -> phone.find(ConversationActivity.class) != null, 5000));
		return phone.find(ConversationActivity.class);
	}

	@Test
	public void sentMessageIsStoredAndReachesThePeer() throws Exception {
		try (Peer server = Peer.server("uas", 18, Peer.MEDIA)) {
			ConversationActivity conversation = converse(server, "2002");
			// The text mixes non-ASCII letters and a symbol, so its character count and its UTF-8
			// byte count differ.
			String text = "Grüße aus Köln ☕ bis später";
			((TextView) conversation.findViewById(R.id.chat_text)).setText(text);
			conversation.findViewById(R.id.snd_chat).performClick();
			assertTrue(server.saw(phone, "MESSAGE sip:2002@127.0.0.1:" + Peer.SIP, 5000));
			// 27 characters, 33 bytes in UTF-8
			assertTrue(server.messages().contains("Content-Length: 33\r\n\r\n" + text));
			// Messages are stored under account 1001 and the other party 2002.
			List<Message> stored = new CallLogDatabase(phone.app).getMessages("1001", "2002");
			assertEquals(text, stored.get(0).getBody());
		}
	}

	@Test
	public void receivedMessageIsAnsweredStoredOnceAndRefreshesTheOpenConversation() throws Exception {
		ConversationActivity conversation;
		try (Peer server = Peer.server("uas", 18, Peer.MEDIA)) {
			// The registrar is only needed to register and is closed afterwards, so the sender can
			// take the SIP port.
			conversation = converse(server, "caller");
		}
		// uac_message sends a MESSAGE whose body comes from the text key, hello, to the app's
		// transport port.
		try (Peer sender = Peer.caller("uac_message", service, 0)) {
			// The open conversation must show the received message without being reopened.
			assertTrue(phone.until(() -> conversation.getListView().getAdapter().getCount() == 1, 10000));
			// SIPp ends the body with a line break
			assertEquals("hello", ((Message) conversation.getListView().getAdapter().getItem(0)).getBody().trim());
			assertEquals("hello", new CallLogDatabase(phone.app).getMessages("1001", "caller").get(0).getBody().trim());
			// SIPp retransmits the MESSAGE until the 200 OK comes, and fails without one
			assertEquals(0, sender.finish(phone, 10000));
			// A single row means any retransmitted copies were not stored again.
			assertEquals(1, new CallLogDatabase(phone.app).getMessages("1001", "caller").size());
		}
	}
}
