/*
 * Exercises the local store's favorites and chat tables through a PelraraDataSource built on the
 * Robolectric application. Environment's data directory is moved under the app's cache so the
 * database export can run on the host. The chat test follows two chats, one inserted with its last
 * flag false, through message order, unread counts and deletion.
 */
package com.pelrara.android.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Environment;

import com.pelrara.android.shared.ChatMessage;
import com.pelrara.android.shared.Commun;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PelraraDataSourceTest.ShadowDeviceDataDirectory.class)
public class PelraraDataSourceTest {

	/** Host-side only: the device's /data, which holds data/com.pelrara.android, under the test's folder. */
	@Implements(Environment.class)
	public static class ShadowDeviceDataDirectory extends ShadowEnvironment {
		/**
		 * Only a path is returned; the favorites test creates the folder before linking the
		 * package path into it.
		 */
		@Implementation
		protected static File getDataDirectory() {
			return new File(RuntimeEnvironment.getApplication().getCacheDir(), "device-data");
		}
	}

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * A new store per test method; the exact counts below rely on the tables starting empty.
	 */
	private final PelraraDataSource store = new PelraraDataSource(app);

	@Test
	public void favoritesNewestFirstNoDuplicatesAtMostTwentyFiveAndExported() throws Exception {
		store.createFavorite("3");
		// Listing is newest first, so after 3 then 7 the string reads 7,3.
		assertEquals(7, store.createFavorite("7").getAdID());
		// Adding an id already stored gives back an object whose id is -10 instead of a new row.
		assertEquals(-10, store.createFavorite("3").getId());
		assertEquals("7,3", store.getAllFavoritesToStringList());

		AdsFavorites three = new AdsFavorites();
		three.setAdID(3);
		// Deletion matches on the ad id, so an AdsFavorites with only adID set is enough.
		store.deleteFavorites(three);
		assertEquals("7", store.getAllFavoritesToStringList());

		ArrayList<String> many = new ArrayList<String>();
		for (int id = 100; id < 130; id++)
			many.add(String.valueOf(id));
		store.addListOfFavourites(many);
		// One stored id plus 30 offered ones would make 31, yet the store keeps 25.
		assertEquals(25, store.getAllFavorites().size());
		// With 25 stored, a further id is refused with id -20.
		assertEquals(-20, store.createFavorite("999").getId());

		File packageData = new File(Environment.getDataDirectory(), "data/com.pelrara.android");
		packageData.getParentFile().mkdirs();
		// The link makes the device-style path data/com.pelrara.android lead to the app's own data
		// folder for exportDB.
		Files.createSymbolicLink(packageData.toPath(), app.getDataDir().toPath());
		Commun.exportDB(app);
		// The export must be a byte-for-byte copy of favorites.db in external storage.
		assertTrue(Arrays.equals(Files.readAllBytes(app.getDatabasePath("favorites.db").toPath()),
				Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), "favorites.db").toPath())));
		store.deleteAllFavorites();
		assertEquals("", store.getAllFavoritesToStringList());
	}

	@Test
	public void chatsKeepTheirMessagesInOrderCountUnreadAndAreDeleted() {
		int chat = store.insertInChat(1, "Car", "900", 4, "", true);
		// Messages go in out of date order; the list read back is sorted by date, first before
		// second.
		store.insertInChatMessage(chat, "002", "second", true, "2026-01-02 10:00:00", false, true);
		store.insertInChatMessage(chat, "001", "first", false, "2026-01-01 10:00:00", true, true);
		int noChat = store.insertInChat(2, "Bike", "901", 4, "Anne", false);
		store.insertInChatMessage(noChat, "003", "by mail", true, "2026-01-03 10:00:00", false, true);

		List<ChatMessage> messages = store.getAllMessagesRelatedToChat(chat);
		assertEquals(Arrays.asList("first", "second"), Arrays.asList(messages.get(0).getMessage(), messages.get(1).getMessage()));
		// Found by ad 1, device 900 and platform 4, the chat yields its latest-dated message.
		ChatMessage last = store.getLastOccurenceChatAndChatMessage(1, "900", 4);
		assertEquals("second", last.getMessage());
		// A platform that matches no chat gives an object with id -5.
		assertEquals(-5, store.getLastOccurenceChatAndChatMessage(1, "900", 5).getId());
		assertTrue(store.chatAlreadyExistForThisAd(1));
		assertFalse(store.chatAlreadyExistForThisAd(3));
		// The no-chat message is both the newest and the last inserted, and it is listed first.
		assertEquals("by mail", store.getAllLastMessages().get(0).getMessage());
		assertEquals("003", store.getLastoccurenceOfUniqueMessageID());

		store.updateChatCorName("Paul", chat);
		assertEquals("Paul", store.getLastOccurenceChatAndChatMessage(1, "900", 4).getCorrespondantName());
		// The two messages inserted with their sixth argument false are the unread ones.
		assertEquals(2, store.countUnread());
		assertEquals(1, store.setAllToRead(chat));
		assertEquals(1, store.getAllMessagesWithNoChat().size());
		assertEquals(1, store.setAllToReadNoChat());
		assertEquals(0, store.countUnread());

		// Removes the chat inserted with its flag false along with its message, so one chat's last
		// message remains.
		store.deleteChatAndChatMessageWithoutChat();
		assertFalse(store.chatAlreadyExistForThisAd(2));
		assertEquals(1, store.getAllLastMessages().size());
		store.deleteChatAndChatMessage(chat);
		assertTrue(store.getAllLastMessages().isEmpty());
		assertTrue(store.getAllMessagesRelatedToChat(chat).isEmpty());
	}
}
