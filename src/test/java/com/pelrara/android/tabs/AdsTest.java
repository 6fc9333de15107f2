/*
 * Drives the ads tab inside AndroidTabLayoutActivity against the test server: paging on scroll,
 * shake refresh, search criteria, opening an ad, long-press actions and exit. startAds fills the
 * shared tabs, ads and list fields, which shown and layOut then read, so it has to run first in
 * each test. A page holds 10 ads, and ad 4, Phone to exchange, is the newest.
 */
package com.pelrara.android.tabs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.pelrara.android.AdsDetailsActivity;
import com.pelrara.android.DeleteAdActivity;
import com.pelrara.android.R;
import com.pelrara.android.SendMessageActivity;
import com.pelrara.android.ServerTestBase;
import com.pelrara.android.SetAsSoldActivity;
import com.pelrara.android.database.PelraraDataSource;
import com.pelrara.android.shared.AdsInfo;
import com.pelrara.android.shared.Commun;
import com.pelrara.android.widgets.AdsArrayAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class AdsTest extends ServerTestBase {

	private AndroidTabLayoutActivity tabs;
	private ListView list;
	private AdsActivity ads;

	private AdsActivity startAds() {
		tabs = startTabs();
		// The tab's activity is looked up by its label string.
		ads = (AdsActivity) tabs.mLocalActivityManager.getActivity(string(R.string.adsList));
		list = (ListView) ads.findViewById(R.id.listview);
		// Waits until the first page of 10 has arrived and no request is still running.
		waitUntil(() -> requestsDone() && list.getAdapter().getCount() == 10);
		return ads;
	}

	private AdsInfo shown(int position) {
		return (AdsInfo) list.getAdapter().getItem(position);
	}

	/** Lays the list out again, as the next frame does. */
	private void layOut() {
		list.requestLayout();
		// Measure then layout at 480 by 800 so rows exist as child views for getChildAt.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
	}

	private static RoboMenuItem contextItem(int itemId, int position) {
		return new RoboMenuItem(itemId) {
			@Override
			public android.view.ContextMenu.ContextMenuInfo getMenuInfo() {
				// The target view is left null and the id equals the position; item ids 0 to 4 are
				// favorite, message, sold, delete and share in the tests below.
				return new AdapterView.AdapterContextMenuInfo(null, position, position);
			}
		};
	}

	@Test
	public void firstPageNewestFirstThenTheNextPageOnScroll() {
		startAds();
		assertEquals("Phone to exchange", shown(0).title);
		assertEquals(10, list.getAdapter().getCount());

		// First visible 2 plus 8 visible reaches the total of 10, which asks for the next page;
		// that page brings 2 more.
		shadowOf(list).getOnScrollListener().onScroll(list, 2, 8, 10);
		waitUntil(() -> list.getAdapter().getCount() == 12);
		assertEquals("Land in Abuja", shown(11).title);

		// An advertising entry takes an empty row
		AdsInfo advertising = new AdsInfo();
		advertising.adID = Commun.PUB_AD;
		((AdsArrayAdapter) list.getAdapter()).insert(advertising, 0);
		layOut();
		// The advertising entry is given zero height; the next row's title carries a leading
		// space.
		assertEquals(0, list.getChildAt(0).getHeight());
		assertEquals(" Phone to exchange", ((TextView) list.getChildAt(1).findViewById(R.id.title)).getText().toString());
	}

	@Test
	public void shakeRefreshesTheList() throws Exception {
		SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sensors).addSensor(accelerometer);
		startAds();
		// Ad 4 is marked sold on the server, so the refreshed first page no longer starts with it.
		server.ad(4).put("sold", true);

		// An acceleration of 40 along x is sent as a shake.
		shadowOf(sensors).sendSensorEventToListeners(
				SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(new float[] { 40, 0, 0 }).build());
		// The emptied list is scrolled while the new page is on its way
		list.scrollListBy(300);
		waitUntil(() -> list.getAdapter().getCount() > 0 && !"Phone to exchange".equals(shown(0).title));
		// The refresh brings a full page of 10 again.
		assertEquals(10, list.getAdapter().getCount());
	}

	@Test
	public void searchWithCriteriaShowsTheResultLineAndSavesCountryAndCity() {
		startAds();
		// The search menu item opens the criteria panel.
		shadowOf(tabs).clickMenuItem(R.id.action_search);
		assertEquals(View.VISIBLE, ads.findViewById(R.id.criteria_container).getVisibility());

		Spinner categories = (Spinner) ads.findViewById(R.id.category_critera);
		Spinner subCategories = (Spinner) ads.findViewById(R.id.subcategory_criteria);
		Spinner countries = (Spinner) ads.findViewById(R.id.country_criteria);
		Spinner cities = (Spinner) ads.findViewById(R.id.city_criteria);
		// The spinners fill from the server after the panel opens, so the test polls their counts.
		waitUntil(() -> categories.getCount() == 4 && countries.getCount() == 4);
		select(categories, "Vehicles");
		// Choosing a category loads its subcategories, and choosing a country loads its cities.
		waitUntil(() -> subCategories.getCount() == 3);
		select(countries, "Cameroon");
		waitUntil(() -> cities.getCount() == 3);
		select(cities, "Douala");
		EditText keywords = (EditText) ads.findViewById(R.id.keywords_criteria);
		keywords.requestFocus();
		keywords.setText("helmet");
		ads.findViewById(R.id.search_criteria).performClick();

		waitUntil(() -> list.getAdapter().getCount() == 1);
		assertEquals("Helmet and gloves", shown(0).title);
		// The result line shows the count and each chosen criterion in upper case.
		assertEquals("1 ads found for \" Category : VEHICLES, Country : CAMEROON, City : DOUALA, Keywords : HELMET \"",
				((TextView) ads.findViewById(R.id.results_infos)).getText().toString());
		// Searching saves country 1 and city Douala for the tabs activity.
		assertEquals(1, Commun.getCountry(tabs));
		assertEquals("Douala", Commun.getCityText(tabs));
		assertEquals(View.GONE, ads.findViewById(R.id.criteria_container).getVisibility());

		// Reset keeps the saved country and city and drops the rest
		shadowOf(tabs).clickMenuItem(R.id.action_search);
		keywords.requestFocus();
		ads.findViewById(R.id.init_criteria).performClick();
		// Without the category and keywords, the saved country and city give 3 ads.
		waitUntil(() -> list.getAdapter().getCount() == 3);
		assertEquals("", keywords.getText().toString());

		// Cancel only hides the panel
		shadowOf(tabs).clickMenuItem(R.id.action_search);
		keywords.requestFocus();
		ads.findViewById(R.id.cancel_criteria).performClick();
		assertEquals(View.GONE, ads.findViewById(R.id.criteria_container).getVisibility());
		assertEquals(3, list.getAdapter().getCount());
	}

	@Test
	public void openingAnAdCountsItsViewOnce() {
		startAds();
		list.performItemClick(list, 0, 0);
		Intent details = nextStarted();
		assertEquals(AdsDetailsActivity.class.getName(), details.getComponent().getClassName());
		assertEquals(4, ((AdsInfo) details.getSerializableExtra("info")).adID);
		// The first opening raises the server's view count of ad 4 to 2.
		waitUntil(() -> server.ad(4).optInt("numberView") == 2);

		list.performItemClick(list, 0, 0);
		assertNotNull(nextStarted());
		// Runs any pending work so a second increment would show before the count is checked
		// again.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, server.ad(4).optInt("numberView"));
	}

	@Test
	public void longPressMenuActions() {
		AdsActivity ads = startAds();
		ads.onContextItemSelected(contextItem(0, 0));
		assertEquals(string(R.string.wellAddedToFavorite), dialogMessage());
		ads.onContextItemSelected(contextItem(0, 0));
		// Adding the same ad twice is refused.
		assertEquals(string(R.string.alreadyAdded), dialogMessage());
		PelraraDataSource store = new PelraraDataSource(ads);
		// These 24 plus ad 4 reach the cap of 25, so adding the ad at position 1 is refused.
		for (int id = 100; id < 124; id++)
			store.createFavorite(String.valueOf(id));
		ads.onContextItemSelected(contextItem(0, 1));
		assertEquals("You cannot keep more than 25 favorites.", dialogMessage());

		ads.onContextItemSelected(contextItem(1, 0));
		Intent message = nextStarted();
		assertEquals(SendMessageActivity.class.getName(), message.getComponent().getClassName());
		assertEquals("joe@mail.example", message.getStringExtra("email"));
		// The message screen gets the ad owner's email and device id.
		assertEquals("903", message.getStringExtra("ownerDeviceID"));
		ads.onContextItemSelected(contextItem(2, 0));
		assertEquals(SetAsSoldActivity.class.getName(), nextStarted().getComponent().getClassName());
		ads.onContextItemSelected(contextItem(3, 0));
		assertEquals(DeleteAdActivity.class.getName(), nextStarted().getComponent().getClassName());
		ads.onContextItemSelected(contextItem(4, 0));
		// Sharing goes through a chooser, and the inner intent holds the ad link with pro=4.
		Intent share = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("http://www.classifieds.example/#!Offers?pro=4", share.getStringExtra(Intent.EXTRA_TEXT));

		ads.sendBroadcast(new Intent(Commun.ADS_DELETED_OR_SOLD).putExtra("id", 4));
		shadowOf(Looper.getMainLooper()).idle();
		// The broadcast removes ad 4's row, leaving 9 with the next ad on top.
		assertEquals(9, list.getAdapter().getCount());
		assertEquals("Two bedroom apartment", shown(0).title);
	}

	@Test
	public void backAsksBeforeLeaving() {
		AdsActivity ads = startAds();
		ads.onBackPressed();
		assertEquals(string(R.string.areYouSureToExit), dialogMessage());
		// Confirming the exit dialog finishes the ads activity.
		clickDialogButton(android.content.DialogInterface.BUTTON_POSITIVE);
		assertTrue(ads.isFinishing());
	}
}
