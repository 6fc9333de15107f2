/*
 * Tests SendMessageActivity, which mails the ad's owner, sends a push to the owner's device and
 * stores the chat locally. The @Before step registers this device as 777, so an ad whose owner id
 * is 777 counts as the user's own. open builds the intent the list and details screens pass, and
 * send fills name, email and message before clicking send. The tests check the outbox, the stored
 * chat and its server-given id, and that an own ad or an existing chat is refused with nothing
 * sent.
 */
package com.pelrara.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import com.pelrara.android.database.PelraraDataSource;
import com.pelrara.android.shared.ChatMessage;
import com.pelrara.android.shared.Commun;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SendMessageTest extends ServerTestBase {

	private Application app;
	/**
	 * The app's local database, used both to read chats and to seed one.
	 */
	private PelraraDataSource store;

	@Before
	public void registered() {
		app = RuntimeEnvironment.getApplication();
		store = new PelraraDataSource(app);
		// This id is what the screen compares with the ownerDeviceID extra.
		registerAs("777");
	}

	/** The screen as the ad list and the details open it for the ad's owner. */
	private static SendMessageActivity open(int adID, String title, String ownerDeviceID) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SendMessageActivity.class).putExtra("id", adID)
				.putExtra("title", title).putExtra("details", "Some details").putExtra("email", "paul@mail.example")
				.putExtra("ownerDeviceID", ownerDeviceID).putExtra("ownerPlatform", 4).putExtra("ownerLanguage", "en");
		return Robolectric.buildActivity(SendMessageActivity.class, intent).setup().get();
	}

	private static void send(SendMessageActivity screen, String email, String message) {
		((TextView) screen.findViewById(R.id.messagename)).setText("Ada");
		((TextView) screen.findViewById(R.id.messageemail)).setText(email);
		TextView field = (TextView) screen.findViewById(R.id.messagemessage);
		field.requestFocus();
		field.setText(message);
		screen.findViewById(R.id.messagesend).performClick();
	}

	@Test
	public void messageReachesTheOwnerAndTheChatIsStoredWithTheServerMessageID() {
		SendMessageActivity screen = open(1, "Toyota Corolla 2010", "900");
		// The first send uses an email with no dot in its domain, which must stop at the email
		// check.
		send(screen, "ada@mail", "Is it still available?");
		assertEquals(string(R.string.emailErr), dialogMessage());
		send(screen, "ada@mail.example", "Is it still available?");
		waitUntil(() -> string(R.string.messageSentToAdvertiser).equals(dialogMessage()));

		assertEquals("MAIL to paul@mail.example: Ada <ada@mail.example> about \"Toyota Corolla 2010\": Is it still available?",
				server.outbox.get(0));
		// Index 1 is the push that follows the mail, addressed to the owner's registration.
		assertTrue(server.outbox.get(1).startsWith("PUSH to seed-registration-900: "));
		List<ChatMessage> chats = store.getAllLastMessages();
		assertEquals(1, chats.size());
		assertEquals("900", chats.get(0).getCorrespondantID());
		String serverID = chats.get(0).getUniqueMessageID();
		// The first stored chat keeps the id the server returned, a fifteen-digit number.
		assertTrue(serverID.matches("\\d{15}"));
		assertEquals("Ada", Commun.getName(app));

		// Later first messages take the newest local id, continued
		send(open(5, "Used laptop", "904"), "ada@mail.example", "Price?");
		// The wait is on the second stored chat, because a wait on the dialog could be met by the
		// message still showing from the first send.
		waitUntil(() -> store.getAllLastMessages().size() == 2);
		assertEquals(serverID + "_1", store.getLastoccurenceOfUniqueMessageID());
	}

	@Test
	public void ownerAndExistingChatAreTurnedAway() {
		SendMessageActivity own = open(1, "Toyota Corolla 2010", "777");
		send(own, "ada@mail.example", "Hello");
		assertEquals(string(R.string.isTheOwner), dialogMessage());

		// Seeds a chat with owner 900 on ad 1, so the next send meets the existing-chat check.
		store.insertInChat(1, "Toyota Corolla 2010", "900", 4, "", true);
		send(open(1, "Toyota Corolla 2010", "900"), "ada@mail.example", "Hello");
		assertEquals(string(R.string.chatAlreadyExist), dialogMessage());
		// Neither refused send reached the server.
		assertTrue(server.outbox.isEmpty());
	}
}
