/*
 * Drives pushes through the manifest's receiver into GcmIntentService and checks what lands in the
 * store, the notifications, shared preferences, the chat list and the conversation screen. Each
 * test starts registered as 777. push runs the service's handler on the test thread and idles the
 * main looper, so every effect is visible as soon as it returns. Chat messages use notification id
 * 0 and Pelrara's own messages id 1.
 */
package com.pelrara.android.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.pelrara.android.MainActivity;
import com.pelrara.android.R;
import com.pelrara.android.ServerTestBase;
import com.pelrara.android.database.PelraraDataSource;
import com.pelrara.android.shared.ChatMessage;
import com.pelrara.android.shared.Commun;
import com.pelrara.android.tabs.PelraraMoreActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ConversationsTest extends ServerTestBase {

	private Application app;
	private PelraraDataSource store;

	@Before
	public void registered() {
		app = RuntimeEnvironment.getApplication();
		store = new PelraraDataSource(app);
		registerAs("777");
	}

	/** A push as the server replacement would send it, through the manifest's receiver. */
	private Intent push(String... extras) {
		// The receive action with the app's package as category is what the manifest's receiver
		// answers.
		Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName());
		// Extras come in key, value pairs; an odd count reads past the end of the array.
		for (int i = 0; i < extras.length; i += 2)
			push.putExtra(extras[i], extras[i + 1]);
		app.sendBroadcast(push);
		// Lets the receiver run, which only starts the service.
		shadowOf(Looper.getMainLooper()).idle();
		Intent handed = shadowOf(app).getNextStartedService();
		assertEquals(GcmIntentService.class.getName(), handed.getComponent().getClassName());
		// Robolectric records started services without running them, so the test builds the
		// service and calls onHandleIntent itself.
		Robolectric.buildService(GcmIntentService.class, handed).create().get().onHandleIntent(handed);
		// Runs what the service posted to the main thread, such as the chat list refresh.
		shadowOf(Looper.getMainLooper()).idle();
		return handed;
	}

	/**
	 * Every call uses ad 1, sender device 900 and platform 4, so repeated calls land in one chat
	 * and differ only by text and unkMsgID.
	 */
	private Intent messagePush(String text, String unkMsgID) {
		return push("action", "message", "adTitle", "Toyota Corolla 2010", "sdrName", "Paul", "msg", text, "adID", "1",
				"sdrDvcID", "900", "sdrPlat", "4", "unkMsgID", unkMsgID, "canChat", "true");
	}

	/**
	 * Null when nothing was posted under that id or it was cancelled.
	 */
	private Notification notification(int id) {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
	}

	@Test
	public void messagePushIsStoredNotifiedAndListedAndItsRowOpensTheConversation() {
		// The list is built before any push, so the rows below prove it refreshes while open.
		ActivityController<ChatListActivity> controller = Robolectric.buildActivity(ChatListActivity.class).setup();
		ChatListActivity list = controller.get();
		ListView rows = (ListView) list.findViewById(R.id.chatlist_listview);
		assertEquals(0, rows.getAdapter().getCount());
		// With no rows the info line is shown.
		assertEquals(View.VISIBLE, list.findViewById(R.id.chatlist_info).getVisibility());

		messagePush("Still for sale?", "000000000000001");
		assertEquals(1, rows.getAdapter().getCount());
		ChatMessage row = (ChatMessage) rows.getAdapter().getItem(0);
		assertEquals("Still for sale?", row.getMessage());
		assertEquals(View.VISIBLE, rows.getChildAt(0).findViewById(R.id.messagepreviewalreadyread).getVisibility());
		assertEquals("Paul", row.getCorrespondantName());
		assertEquals("Reply to your ad: Toyota Corolla 2010", shadowOf(notification(0)).getContentTitle().toString());
		// The counter lives in ChatMessageListActivity's preferences and counts pushed chat
		// messages.
		assertEquals(1, app.getSharedPreferences(ChatMessageListActivity.class.getSimpleName(), Context.MODE_PRIVATE)
				.getInt(Commun.NOTIFICATIONS_NUMBER, 0));
		messagePush("Hello?", "000000000000002");
		// A second message from the same sender and ad stays in one row; the notification switches
		// to a count of 2.
		assertEquals(1, rows.getAdapter().getCount());
		assertEquals("2 new messages about your ads", shadowOf(notification(0)).getContentText().toString());
		assertEquals(2, store.countUnread());

		rows.performItemClick(rows, 0, 0);
		Intent open = nextStarted();
		assertEquals(ChatMessageListActivity.class.getName(), open.getComponent().getClassName());
		// The row carries the newest message of the chat as the info extra.
		assertEquals("Hello?", ((ChatMessage) open.getSerializableExtra("info")).getMessage());

		// Opened from the notification, Back goes to the app's start
		list.onBackPressed();
		// Back starts MainActivity as well as finishing the list.
		assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
		assertTrue(list.isFinishing());
	}

	@Test
	public void pelraraMessagePushOpensItsScreenAndNothingWhenNotificationsAreOff() {
		// This action needs only msg and is posted under id 1.
		push("action", "simpleInfoFromPelrara", "msg", "Happy new year");
		Notification info = notification(1);
		assertEquals("Happy new year", shadowOf(info).getContentText().toString());
		// The content intent is replayed to open the screen as a tap would.
		Intent open = shadowOf(info.contentIntent).getSavedIntent();
		PelraraOwnNotificationsMessageActivity screen = Robolectric.buildActivity(PelraraOwnNotificationsMessageActivity.class, open)
				.setup().get();
		assertEquals("Happy new year", ((android.widget.TextView) screen.findViewById(R.id.pelraraOwnNotificationsMessage)).getText());
		// Opening the screen cancels its notification.
		assertNull(notification(1));

		// commit writes the switch before the push arrives; with notifications off, a chat push is
		// neither notified nor stored.
		app.getSharedPreferences(PelraraMoreActivity.class.getSimpleName(), Context.MODE_PRIVATE).edit()
				.putBoolean(Commun.NOTIFICATIONS_ALLOWED, false).commit();
		messagePush("Still for sale?", "000000000000001");
		assertNull(notification(0));
		assertTrue(store.getAllLastMessages().isEmpty());
	}

	@Test
	public void conversationMarksReadRepliesAndKeepsTheDraft() {
		messagePush("Still for sale?", "000000000000001");
		ChatMessage chat = store.getAllLastMessages().get(0);
		// The stored chat row is passed as the info extra, as the list does on a tap.
		Intent intent = new Intent(app, ChatMessageListActivity.class).putExtra("info", chat);
		ActivityController<ChatMessageListActivity> controller = Robolectric.buildActivity(ChatMessageListActivity.class, intent).setup();
		ChatMessageListActivity conversation = controller.get();
		ListView messages = (ListView) conversation.findViewById(R.id.chatmessagelistlistview);
		// The messages fill in after setup, so the test polls for them.
		waitUntil(() -> messages.getAdapter().getCount() == 1);
		// Opening the conversation marks it read, zeroes the counter and cancels notification 0.
		assertEquals(0, store.countUnread());
		assertEquals(0, app.getSharedPreferences(ChatMessageListActivity.class.getSimpleName(), Context.MODE_PRIVATE)
				.getInt(Commun.NOTIFICATIONS_NUMBER, -1));
		assertNull(notification(0));
		// The title uses the correspondent's name in upper case.
		assertEquals("Chat with PAUL", conversation.getSupportActionBar().getTitle());

		EditText box = (EditText) conversation.findViewById(R.id.chat_message_msg_edit);
		box.setText("Yes it is");
		conversation.findViewById(R.id.chat_message_send_btn).performClick();
		waitUntil(() -> messages.getAdapter().getCount() == 2);
		// The reply's unique id is the received id with _1 appended.
		assertEquals("000000000000001_1", store.getLastoccurenceOfUniqueMessageID());
		// The reply is pushed to the sender's device 900.
		assertTrue(server.outbox.get(0).startsWith("PUSH to seed-registration-900: "));
		assertTrue(server.outbox.get(0).contains("\"msg\":\"Yes it is\""));
		assertEquals("", box.getText().toString());

		box.setText("And the price");
		// Pausing finishes the conversation; the draft left in the box is shown again by the next
		// instance.
		controller.pause();
		assertTrue(conversation.isFinishing());
		ChatMessageListActivity again = Robolectric.buildActivity(ChatMessageListActivity.class, intent).setup().get();
		assertEquals("And the price", ((EditText) again.findViewById(R.id.chat_message_msg_edit)).getText().toString());
		// The draft is not kept under CHAT_MESSAGE_1_900 in AndroidTabLayoutActivity's
		// preferences.
		assertFalse(app.getSharedPreferences("AndroidTabLayoutActivity", Context.MODE_PRIVATE).getAll().containsKey("CHAT_MESSAGE_1_900"));
	}
}
