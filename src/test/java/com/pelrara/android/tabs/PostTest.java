/*
 * Drives the ad-posting tab against the replacement server that the base class exposes as server,
 * using its spinners, text fields and picture buttons. Setup opens tab 1 and waits until the
 * category, country and currency spinners hold 4, 4 and 7 entries, so every test starts with
 * loaded lists. fill chooses each parent spinner before its dependent one and waits for the
 * dependent list to load, so the order of its steps matters. One test checks a full post with two
 * pictures and the form afterwards. The other walks through the validation messages and each
 * server result code.
 */
package com.pelrara.android.tabs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.pelrara.android.R;
import com.pelrara.android.ServerTestBase;
import com.pelrara.android.shared.Commun;
import com.pelrara.android.widgets.TakeOrPickImageActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PostTest extends ServerTestBase {

	private PostActivity post;

	@Before
	public void openThePostTab() {
		// This device is registered with the server as device 900
		registerAs("900");
		AndroidTabLayoutActivity tabs = startTabs();
		tabs.getTabHost().setCurrentTab(1);
		post = (PostActivity) tabs.mLocalActivityManager.getActivity(string(R.string.post));
		waitUntil(() -> spinner(R.id.post_category).getCount() == 4 && spinner(R.id.post_country).getCount() == 4
				&& spinner(R.id.post_currency).getCount() == 7);
	}

	private Spinner spinner(int id) {
		return (Spinner) post.findViewById(id);
	}

	private void type(int id, String text) {
		((TextView) post.findViewById(id)).setText(text);
	}

	private void fill(String title, String email) {
		select(spinner(R.id.post_category), "Vehicles");
		// Waiting for the three subcategory entries before selecting keeps the test from choosing
		// in a list that is still loading; the city spinner below is handled the same way.
		waitUntil(() -> spinner(R.id.post_subcategory).getCount() == 3);
		select(spinner(R.id.post_subcategory), "Cars");
		select(spinner(R.id.post_country), "Cameroon");
		waitUntil(() -> spinner(R.id.post_city).getCount() == 3);
		select(spinner(R.id.post_city), "Douala");
		type(R.id.post_title, title);
		type(R.id.post_details, "Like new");
		type(R.id.post_price, "1500");
		select(spinner(R.id.post_currency), "Fcfa");
		type(R.id.post_email, email);
	}

	private void postAndWaitFor(int message) {
		post.findViewById(R.id.post_send).performClick();
		// The reply dialog is awaited by its text because it comes only after the request round
		// trip; the validation dialogs in the second test are read straight after the click
		// instead.
		waitUntil(() -> string(message).equals(dialogMessage()));
	}

	/** Takes or picks a picture for the slot through TakeOrPickImageActivity, as the buttons do. */
	private void choosePicture(int button, int slot, int color) throws Exception {
		post.findViewById(button).performClick();
		Intent chooser = nextStarted();
		assertEquals(TakeOrPickImageActivity.class.getName(), chooser.getComponent().getClassName());
		assertEquals(slot, chooser.getIntExtra(Commun.ACTION_CODE, 0));
		File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picture" + slot + ".png");
		Bitmap bitmap = Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		try (FileOutputStream out = new FileOutputStream(picture)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// The chooser is built from the exact intent the post tab sent, and RESULT_OK with the
		// file URI as data is fed back as the answer to the activity the chooser started next, the
		// way a camera or gallery would reply.
		TakeOrPickImageActivity taker = Robolectric.buildActivity(TakeOrPickImageActivity.class, chooser).setup().get();
		shadowOf(taker).receiveResult(shadowOf(taker).getNextStartedActivity(), Activity.RESULT_OK,
				new Intent().setData(Uri.fromFile(picture)));
		// Any slot other than 1 is checked on picture3, so the helper fits only slots 1 and 3.
		waitUntil(() -> ((ImageView) post.findViewById(slot == 1 ? R.id.post_picture1 : R.id.post_picture3)).getDrawable() != null);
	}

	@Test
	public void postWithTwoPicturesSendsTheAdAndBothUploadsThenClearsTheForm() throws Exception {
		fill("Peugeot 406", "paul@mail.example");
		select(spinner(R.id.post_pricekind), "Price");
		choosePicture(R.id.post_take1, 1, 0xFF0000FF);
		choosePicture(R.id.post_pick3, 3, 0xFF00FF00);
		postAndWaitFor(R.string.adPosted);

		// 13 is one past the highest adID the server seeds, which is the number it gives the first
		// ad posted in its state.
		assertEquals("Peugeot 406", server.ad(13).getString("title"));
		assertEquals(1500, server.ad(13).getInt("price"));
		assertEquals(1000, server.ad(13).getInt("currency"));
		// post stores hasPic as 0 and each accepted uploadPicture adds one, so 2 proves both
		// uploads reached ad 13.
		assertEquals(2, server.ad(13).getInt("hasPic"));
		assertTrue(server.outbox.get(0).startsWith("MAIL to paul@mail.example: your ad 13"));
		assertEquals("", ((TextView) post.findViewById(R.id.post_title)).getText().toString());
		assertNull(((ImageView) post.findViewById(R.id.post_picture1)).getDrawable());
		assertEquals("paul@mail.example", Commun.getEmail(post));
		assertEquals(1000, Commun.getCurrency(post));
	}

	@Test
	public void validationAndEachResultCodeShowTheirMessage() {
		// Nothing is chosen yet, so the category check fails first; these three validation dialogs
		// are asserted right after the click, with no waiting.
		post.findViewById(R.id.post_send).performClick();
		assertEquals(string(R.string.chooseYourCategory), dialogMessage());
		fill("Peugeot 406", "paul@mail.example");
		type(R.id.post_price, "a lot");
		post.findViewById(R.id.post_send).performClick();
		assertEquals(string(R.string.priceErr), dialogMessage());
		type(R.id.post_price, "1500");
		type(R.id.post_email, "paul");
		post.findViewById(R.id.post_send).performClick();
		assertEquals(string(R.string.emailErr), dialogMessage());

		fill("Peugeot 406", "paul@mail.example");
		postAndWaitFor(R.string.adPosted);
		fill("Peugeot 406", "paul@mail.example");
		// The same device and the same title within 600 seconds of the last post make the server
		// answer -501.
		postAndWaitFor(R.string.similarPostAddedNotLongAgo);
		fill("Peugeot 407", "new.poster@mail.example");
		postAndWaitFor(R.string.adPostedButActivateIt);
		// The title is 12 + 100 = 112 characters, which is over the server's 100-character limit,
		// so it answers -5.
		fill("Peugeot 408 " + "x".repeat(100), "paul@mail.example");
		postAndWaitFor(R.string.postWentWrong);

		// The server answers -500 for a deviceid it has no entry for, and the test expects that of
		// 4242.
		registerAs("4242");
		fill("Peugeot 409", "paul@mail.example");
		postAndWaitFor(R.string.postPermissionDenied);

		fill("Peugeot 410", "paul@mail.example");
		Application app = RuntimeEnvironment.getApplication();
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		postAndWaitFor(R.string.somWentWrong);
	}
}
