/*
 * Drives the contact, recommend, mark-as-sold and delete screens the way a user would. open builds
 * each screen with an ad id and a title. type focuses a field before it sets the text. After a
 * send click, the test either checks a validation dialog at once or uses waitUntil to wait for the
 * dialog that the server's reply brings. Results are read from the server's outbox and ad records,
 * from the values saved through Commun, and from the broadcasts the app sent; sendPassword and
 * broadcasts hold the confirm, wait and read steps that the two password tests share.
 */
package com.pelrara.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.TextView;

import com.pelrara.android.shared.Commun;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FormsTest extends ServerTestBase {

	/**
	 * Every screen here reads the id and title extras. setup() runs create, start and resume, so
	 * the views exist before the test touches them.
	 */
	private static <T extends Activity> T open(Class<T> screen, int adID) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("id", adID).putExtra("title", "An ad");
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	/** Types into the field, which takes the focus as under a finger. */
	private static void type(Activity screen, int id, String text) {
		TextView field = (TextView) screen.findViewById(id);
		field.requestFocus();
		field.setText(text);
	}

	@Test
	public void contactUsSendsTheMessageAndSavesNameAndEmail() {
		Application app = RuntimeEnvironment.getApplication();
		Commun.setName(app, "Ada");
		// The name saved beforehand must appear in the name field when the screen opens.
		ContactUsActivity contact = open(ContactUsActivity.class, 0);
		assertEquals("Ada", ((TextView) contact.findViewById(R.id.contactus_name)).getText().toString());
		type(contact, R.id.contactus_email, "ada@mail.example");
		// The email is filled but the message is empty, so this click must stop at the message
		// check before any request goes out.
		contact.findViewById(R.id.contactus_send).performClick();
		assertEquals(string(R.string.messageErr), dialogMessage());

		type(contact, R.id.contactus_message, "Hello team");
		contact.findViewById(R.id.contactus_send).performClick();
		// The send runs in the background, so its dialog appears only after waitUntil has pumped
		// the looper. Outbox index 0 is the first mail since the reset in startServer.
		waitUntil(() -> string(R.string.contactUsMessageReceived).equals(dialogMessage()));
		assertEquals("MAIL to team: Ada <ada@mail.example>: Hello team", server.outbox.get(0));
		assertEquals("ada@mail.example", Commun.getEmail(app));
		// OK on the confirmation dialog is what finishes the screen.
		clickDialogButton(DialogInterface.BUTTON_POSITIVE);
		assertTrue(contact.isFinishing());

		// With no active network, the next send ends in the generic error dialog instead of
		// reaching the server.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		ContactUsActivity offline = open(ContactUsActivity.class, 0);
		type(offline, R.id.contactus_message, "Hello again");
		offline.findViewById(R.id.contactus_send).performClick();
		waitUntil(() -> string(R.string.somWentWrong).equals(dialogMessage()));
	}

	@Test
	public void recommendToAFriendMailsTheFriend() {
		RecommendToFriendActivity recommend = open(RecommendToFriendActivity.class, 0);
		type(recommend, R.id.myNameRecommendFriend, "Ada");
		type(recommend, R.id.friendNameRecommendFriend, "Bola");
		// This address has no dot after the at sign, so the friend-email check rejects it; the
		// next type call replaces it.
		type(recommend, R.id.friendEmailRecommendFriend, "bola@mail");
		recommend.findViewById(R.id.messagesendRecommendFriend).performClick();
		assertEquals(string(R.string.friendEmailErr), dialogMessage());

		type(recommend, R.id.friendEmailRecommendFriend, "bola@mail.example");
		recommend.findViewById(R.id.messagesendRecommendFriend).performClick();
		waitUntil(() -> string(R.string.messageSentToYourFriend).equals(dialogMessage()));
		assertEquals("MAIL to bola@mail.example: Ada recommends Pelrara to Bola", server.outbox.get(0));
		// Reading the name through the screen's context shows that sending also saved the sender's
		// name.
		assertEquals("Ada", Commun.getName(recommend));
	}

	/** Sends the password, confirms, and waits for the reply's message. */
	private static void sendPassword(Activity screen, int field, int button, String password, int expected) {
		type(screen, field, password);
		screen.findViewById(button).performClick();
		// Both password screens first ask for confirmation, and the request only runs after OK, so
		// the wait must follow this click.
		clickDialogButton(DialogInterface.BUTTON_POSITIVE);
		waitUntil(() -> string(expected).equals(dialogMessage()));
	}

	private static List<Intent> broadcasts() {
		// Broadcasts build up on the application shadow during a test, so index 0 is the first one
		// the app sent.
		return shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
	}

	@Test
	public void setAsSoldNeedsTheRightPasswordThenTellsTheLists() throws Exception {
		SetAsSoldActivity sold = open(SetAsSoldActivity.class, 1);
		// An empty password is caught on the screen itself, with no confirmation, so a plain
		// assertEquals works without waiting.
		type(sold, R.id.setassoldpassword, "");
		sold.findViewById(R.id.setassold).performClick();
		assertEquals(string(R.string.missingPassword), dialogMessage());

		sendPassword(sold, R.id.setassoldpassword, R.id.setassold, "wrong", R.string.incorrectPassword);
		// A rejected password must not tell the lists anything.
		assertTrue(broadcasts().isEmpty());
		sendPassword(sold, R.id.setassoldpassword, R.id.setassold, "sold1", R.string.productSetAsSold);
		// Seeded ad 1 accepts this password, and the server records the ad as sold.
		assertTrue(server.ad(1).optBoolean("sold"));
		// OK on the success dialog sends the ADS_DELETED_OR_SOLD broadcast with the ad id and
		// finishes the screen.
		clickDialogButton(DialogInterface.BUTTON_POSITIVE);
		assertEquals(Commun.ADS_DELETED_OR_SOLD, broadcasts().get(0).getAction());
		assertEquals(1, broadcasts().get(0).getIntExtra("id", 0));
		assertTrue(sold.isFinishing());
	}

	@Test
	public void deleteNeedsTheRightPasswordThenTellsTheLists() {
		DeleteAdActivity delete = open(DeleteAdActivity.class, 2);
		// The reason is filled once, before either send, so both password attempts run with it
		// set.
		type(delete, R.id.deletereason, "Sold elsewhere");
		sendPassword(delete, R.id.deletepassword, R.id.deletead, "wrong", R.string.incorrectPassword);
		sendPassword(delete, R.id.deletepassword, R.id.deletead, "pw2", R.string.confTrueDel);
		assertTrue(server.ad(2).optBoolean("deleted"));
		clickDialogButton(DialogInterface.BUTTON_POSITIVE);
		// Only the id extra is checked here; the sold test already checks the action.
		assertEquals(2, broadcasts().get(0).getIntExtra("id", 0));
		assertTrue(delete.isFinishing());
	}
}
