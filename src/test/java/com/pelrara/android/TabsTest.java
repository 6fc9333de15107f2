/*
 * Checks what AndroidTabLayoutActivity does at start. startTabs waits for the version check to
 * place four tabs. After that, the device registers and sends its location, and menu items switch
 * tabs and show or hide the criteria panel. An outdated version name brings the upgrade dialog
 * with no tabs, and its OK opens the store page and closes the screen. With no network, the error
 * dialog's OK closes the screen.
 */
package com.pelrara.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.view.View;

import com.pelrara.android.shared.Commun;
import com.pelrara.android.tabs.AndroidTabLayoutActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TabsTest extends ServerTestBase {

	@Test
	public void validVersionPlacesFourTabsThenRegistersAndSendsTheLocation() {
		AndroidTabLayoutActivity tabs = startTabs();
		assertEquals(4, tabs.getTabHost().getTabWidget().getTabCount());
		// Registration and sending the location happen after the tabs are placed, so they need
		// their own wait.
		waitUntil(() -> Commun.locationInfosSent(Commun.getGCMPreferences(tabs), tabs));
		String id = Commun.getIdInTable(Commun.getGCMPreferences(tabs), tabs);
		assertTrue(Commun.getRegistrationId(Commun.getGCMPreferences(tabs), tabs).startsWith("stub-"));
		// The server's location record for this device's table id names the seeded city.
		assertTrue(server.location(id).contains("Douala"));

		// Moving to the last tab first makes the search item's switch back to tab 0 observable.
		tabs.getTabHost().setCurrentTab(3);
		assertEquals(string(R.string.moreOnPelrara), tabs.getSupportActionBar().getSubtitle());
		// The search item shows the criteria panel on the Ads tab
		shadowOf(tabs).clickMenuItem(R.id.action_search);
		assertEquals(0, tabs.getTabHost().getCurrentTab());
		assertEquals(string(R.string.numberOne), tabs.getSupportActionBar().getSubtitle());
		View criteria = tabs.getTabHost().getCurrentView().findViewById(R.id.criteria_container);
		assertEquals(View.VISIBLE, criteria.getVisibility());
		// Refresh hides the panel that the search item showed.
		shadowOf(tabs).clickMenuItem(R.id.action_refresh);
		assertEquals(View.GONE, criteria.getVisibility());
	}

	@Test
	public void outdatedVersionAsksForTheUpgradeAndPlacesNoTab() {
		Application app = RuntimeEnvironment.getApplication();
		// Lowering the installed version name makes the version check report an outdated app.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "0.9";
		AndroidTabLayoutActivity tabs = Robolectric.buildActivity(AndroidTabLayoutActivity.class).setup().get();
		waitUntil(() -> string(R.string.upgradeVersion).equals(dialogMessage()));
		assertEquals(0, tabs.getTabHost().getTabWidget().getTabCount());
		clickDialogButton(DialogInterface.BUTTON_POSITIVE);
		// OK starts a market intent for the app's own package.
		assertEquals("market://details?id=com.pelrara.android", nextStarted().getDataString());
		assertTrue(tabs.isFinishing());
	}

	@Test
	public void noReplyShowsTheErrorAndOkCloses() {
		Application app = RuntimeEnvironment.getApplication();
		// With no active network, the version check gets no reply, and the error dialog appears
		// instead of tabs.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		AndroidTabLayoutActivity tabs = Robolectric.buildActivity(AndroidTabLayoutActivity.class).setup().get();
		waitUntil(() -> string(R.string.somWentWrong).equals(dialogMessage()));
		clickDialogButton(DialogInterface.BUTTON_POSITIVE);
		assertTrue(tabs.isFinishing());
	}
}
