/*
 * Opens the favorites tab and checks that stored ad ids are fetched from the server and shown
 * marked as favorites, that a row opens its details, that a NEW_FAVORITES broadcast reloads the
 * list, and that the text line reports no favorites or no connection.
 */
package com.pelrara.android.tabs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.pelrara.android.AdsDetailsActivity;
import com.pelrara.android.R;
import com.pelrara.android.ServerTestBase;
import com.pelrara.android.database.PelraraDataSource;
import com.pelrara.android.shared.AdsInfo;
import com.pelrara.android.shared.Commun;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FavoritesTest extends ServerTestBase {

	private FavoritesActivity openTheTab() {
		AndroidTabLayoutActivity tabs = startTabs();
		// Tab index 2 holds favorites; its activity is looked up by its label.
		tabs.getTabHost().setCurrentTab(2);
		return (FavoritesActivity) tabs.mLocalActivityManager.getActivity(string(R.string.favorites));
	}

	@Test
	public void listsTheStoredFavoritesFromTheServerOpensThemAndReloadsOnNewFavorites() {
		Application app = RuntimeEnvironment.getApplication();
		PelraraDataSource store = new PelraraDataSource(app);
		store.createFavorite("3");
		// Stored newest first, ad 1 heads the list.
		store.createFavorite("1");
		FavoritesActivity favorites = openTheTab();
		ListView list = (ListView) favorites.findViewById(R.id.favorites_listview);
		waitUntil(() -> list.getAdapter().getCount() == 2);
		AdsInfo first = (AdsInfo) list.getAdapter().getItem(0);
		assertEquals("Toyota Corolla 2010", first.title);
		assertTrue(first.isFavorites);

		list.performItemClick(list, 0, 0);
		Intent details = nextStarted();
		assertEquals(AdsDetailsActivity.class.getName(), details.getComponent().getClassName());
		// The details screen gets the ad with its favorite mark kept.
		assertTrue(((AdsInfo) details.getSerializableExtra("info")).isFavorites);

		store.createFavorite("5");
		app.sendBroadcast(new Intent(Commun.NEW_FAVORITES));
		// The broadcast makes the open tab reload and pick up the third favorite.
		waitUntil(() -> list.getAdapter().getCount() == 3);
	}

	@Test
	public void noFavoritesOrNoConnectionSayItInTheTextLine() {
		FavoritesActivity favorites = openTheTab();
		TextView info = (TextView) favorites.findViewById(R.id.favorites_info);
		// With nothing stored, the text is set without waiting for the server.
		assertEquals(string(R.string.noFavorites), info.getText().toString());

		Application app = RuntimeEnvironment.getApplication();
		new PelraraDataSource(app).createFavorite("1");
		// A null active network is how the app sees no connection here; the reload then shows the
		// noConnection text.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		favorites.loadFavorites();
		waitUntil(() -> string(R.string.noConnection).equals(info.getText().toString()) && info.getVisibility() == View.VISIBLE);
	}
}
