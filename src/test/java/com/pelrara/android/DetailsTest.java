/*
 * Robolectric tests of the ad details screen against the server set up by ServerTestBase. Each
 * test takes the ad as the Ads tab lists it, opens AdsDetailsActivity with it, and checks its
 * fields, the picture cache on external storage, favorites, the action buttons or video playback.
 * Background work is awaited with waitUntil, and activities the screen starts are read back with
 * nextStarted.
 */
package com.pelrara.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.pelrara.android.database.PelraraDataSource;
import com.pelrara.android.shared.AdsInfo;
import com.pelrara.android.shared.Commun;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class DetailsTest extends ServerTestBase {

	/** The ad as the Ads tab lists it. */
	private static AdsInfo listed(int adID) {
		// Waits until all requests are done and the list holds ten ads, then finds the ad by adID,
		// so the result does not depend on list order.
		ListView list = (ListView) startTabs().getTabHost().getCurrentView().findViewById(R.id.listview);
		waitUntil(() -> requestsDone() && list.getAdapter().getCount() == 10);
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (((AdsInfo) list.getAdapter().getItem(i)).adID == adID)
				return (AdsInfo) list.getAdapter().getItem(i);
		throw new AssertionError("ad " + adID + " not listed");
	}

	private static ActivityController<AdsDetailsActivity> details(AdsInfo info) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), AdsDetailsActivity.class).putExtra("info", info);
		// setup drives the activity through create, start and resume, so the screen is fully shown
		// when returned.
		return Robolectric.buildActivity(AdsDetailsActivity.class, intent).setup();
	}

	private static String text(View screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	@Test
	public void fieldsAndPicturesDownloadedOnceThenFromTheCacheAndTheFullPicture() throws Exception {
		AdsInfo info = listed(1);
		AdsDetailsActivity screen = details(info).get();
		View root = screen.getWindow().getDecorView();
		assertEquals("Toyota corolla 2010", text(root, R.id.title_details));
		assertEquals("4 500 000 Fcfa", text(root, R.id.price_details));
		assertEquals("Cars (Vehicles)", text(root, R.id.category_details));
		assertEquals("Douala, Cameroon", text(root, R.id.location_details));
		assertEquals("12 views", text(root, R.id.view_details));
		assertTrue(text(root, R.id.contacts_details).contains("699 00 00 01"));
		assertEquals(View.GONE, root.findViewById(R.id.adsdetailsplayvideo).getVisibility());
		ImageView first = (ImageView) root.findViewById(R.id.imagepicture1_details);
		waitUntil(() -> first.getVisibility() == View.VISIBLE);
		// 48 is the width of the small picture as first downloaded from the server.
		assertEquals(48, ((BitmapDrawable) first.getDrawable()).getBitmap().getWidth());

		// The small picture is cached as ad_<adID>_<number>_s; the full-size one, loaded on click,
		// has no _s.
		File cached = new File(Environment.getExternalStorageDirectory(), "pelrara/cache/ad_1_1_s");
		assertTrue(cached.exists());
		// Overwriting the cached file with a 5x5 bitmap shows the second screen reads the cache: a
		// width of 5 can't come from the server.
		try (FileOutputStream out = new FileOutputStream(cached)) {
			Bitmap.createBitmap(5, 5, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		ImageView again = (ImageView) details(info).get().findViewById(R.id.imagepicture1_details);
		waitUntil(() -> again.getVisibility() == View.VISIBLE);
		assertEquals(5, ((BitmapDrawable) again.getDrawable()).getBitmap().getWidth());

		first.performClick();
		ImageView full = (ImageView) ShadowDialog.getLatestDialog().findViewById(R.id.fullimage);
		waitUntil(() -> full.getDrawable() != null);
		assertTrue(new File(Environment.getExternalStorageDirectory(), "pelrara/cache/ad_1_1").exists());
	}

	@Test
	public void favoriteShareMessageSetAsSoldDeleteAndCloseOnceSold() {
		Application app = RuntimeEnvironment.getApplication();
		ActivityController<AdsDetailsActivity> controller = details(listed(1));
		AdsDetailsActivity screen = controller.get();
		screen.findViewById(R.id.adsdetailsfavorites).performClick();
		// The first click stores id 1 as the only favorite and sends NEW_FAVORITES as an app-wide
		// broadcast, the action FavoritesActivity listens for.
		assertEquals(string(R.string.wellAddedToFavorite), dialogMessage());
		assertEquals("1", new PelraraDataSource(app).getAllFavoritesToStringList());
		assertEquals(Commun.NEW_FAVORITES, shadowOf(app).getBroadcastIntents().get(0).getAction());
		// A second click on the same ad is refused and shows alreadyAdded.
		screen.findViewById(R.id.adsdetailsfavorites).performClick();
		assertEquals(string(R.string.alreadyAdded), dialogMessage());

		screen.findViewById(R.id.adsdetailsshare).performClick();
		// The share button starts a chooser; the actual share intent travels in its EXTRA_INTENT.
		Intent share = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("http://www.classifieds.example/#!Offers?pro=1", share.getStringExtra(Intent.EXTRA_TEXT));

		Button message = (Button) screen.findViewById(R.id.adsdetailssendmessage);
		assertEquals(string(R.string.chatOwner), message.getText().toString());
		message.performClick();
		Intent send = nextStarted();
		assertEquals(SendMessageActivity.class.getName(), send.getComponent().getClassName());
		assertEquals("paul@mail.example", send.getStringExtra("email"));
		screen.findViewById(R.id.adsdetailssetassold).performClick();
		assertEquals(SetAsSoldActivity.class.getName(), nextStarted().getComponent().getClassName());
		screen.findViewById(R.id.adsdetailsdeletead).performClick();
		assertEquals(DeleteAdActivity.class.getName(), nextStarted().getComponent().getClassName());

		// The broadcast is sent while the screen is paused and the main looper is drained before
		// resume, so a deletion seen in the background must still close the screen by the time it
		// returns.
		controller.pause();
		// The id 1 matches the ad on screen.
		app.sendBroadcast(new Intent(Commun.ADS_DELETED_OR_SOLD).putExtra("id", 1));
		shadowOf(android.os.Looper.getMainLooper()).idle();
		controller.resume();
		assertTrue(screen.isFinishing());
	}

	@Test
	public void unfavoriteRemovesTheStoredFavoriteThenLeaves() {
		AdsInfo info = listed(1);
		// Marked and stored as a favorite first, so the screen shows the unfavorite button instead
		// of the favorite one.
		info.isFavorites = true;
		PelraraDataSource store = new PelraraDataSource(RuntimeEnvironment.getApplication());
		store.createFavorite("1");
		AdsDetailsActivity screen = details(info).get();
		assertEquals(View.GONE, screen.findViewById(R.id.adsdetailsfavorites).getVisibility());
		screen.findViewById(R.id.adsdetailsunfavorites).performClick();
		// Confirms removal; the store is already empty before the follow-up dialog is dismissed.
		clickDialogButton(DialogInterface.BUTTON_POSITIVE);
		assertEquals("", store.getAllFavoritesToStringList());
		assertEquals(string(R.string.confDel), dialogMessage());
		// Dismissing the follow-up dialog closes the screen.
		clickDialogButton(DialogInterface.BUTTON_POSITIVE);
		assertTrue(screen.isFinishing());
	}

	@Test
	public void videoIsDownloadedToTheCacheThenPlayedAndCounted() throws Exception {
		AdsInfo info = listed(2);
		AdsDetailsActivity screen = details(info).get();
		screen.findViewById(R.id.adsdetailsplayvideo).performClick();
		Intent[] started = new Intent[1];
		// The download runs in the background, so the player start is polled; the one-element
		// array carries the intent out of the lambda.
		waitUntil(() -> (started[0] = nextStarted()) != null);
		assertEquals(VideoPlayerActivity.class.getName(), started[0].getComponent().getClassName());
		File video = new File(started[0].getStringExtra(Commun.VIDEO_URL));
		// The player gets the cache file advid_<adID>.mp4 as a local path, not a URL.
		assertEquals(new File(Environment.getExternalStorageDirectory(), "pelrara/cache/advid_2.mp4"), video);
		assertTrue(new String(Files.readAllBytes(video.toPath())).startsWith("Placeholder video"));

		// Once cached, the video plays without asking the server
		screen.findViewById(R.id.adsdetailsplayvideo).performClick();
		assertNotNull(nextStarted());

		VideoPlayerActivity player = Robolectric.buildActivity(VideoPlayerActivity.class, started[0]).setup().get();
		// Starting the player is what makes the server count one video view.
		waitUntil(() -> server.ad(2).optInt("videoViews") == 1);
		VideoView view = (VideoView) player.findViewById(R.id.videoplayer_player);
		// A VideoView error shows couldNotPlayVideo, and that dialog's OK button finishes the
		// player.
		shadowOf(view).getOnErrorListener().onError(null, 1, 0);
		assertEquals(string(R.string.couldNotPlayVideo), dialogMessage());
		clickDialogButton(DialogInterface.BUTTON_POSITIVE);
		assertTrue(player.isFinishing());
	}

	@Test
	public void videoUnknownToTheServerShowsTheError() {
		AdsInfo info = listed(2);
		// A hash the server doesn't know makes the video request fail, which shows somWentWrong.
		info.urlHash = "not its hash";
		details(info).get().findViewById(R.id.adsdetailsplayvideo).performClick();
		waitUntil(() -> string(R.string.somWentWrong).equals(dialogMessage()));
	}
}
