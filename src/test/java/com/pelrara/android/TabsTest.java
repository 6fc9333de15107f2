package com.pelrara.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TabHost;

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
	public void validVersionPlacesFourTabsAndRegistersTheDevice() {
		AndroidTabLayoutActivity tabs = Robolectric.buildActivity(AndroidTabLayoutActivity.class).setup().get();
		TabHost host = tabs.getTabHost();
		waitUntil(() -> host.getTabWidget().getTabCount() == 4);
		waitUntil(() -> Commun.locationInfosSent(Commun.getGCMPreferences(tabs), tabs));
		String id = Commun.getIdInTable(Commun.getGCMPreferences(tabs), tabs);
		assertTrue(server.location(id).contains("Douala"));
		assertEquals(4, host.getTabWidget().getTabCount());
	}
}
