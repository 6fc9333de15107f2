/*
 * Drives NameAndEmailActivity in first-run mode. The country spinner fills from the server, and
 * choosing a country loads its cities. Each save click is checked against the next validation
 * message in order: country, city, name, email. A valid save stores the country, city and email
 * through Commun, opens the tabs and finishes. With no network, the first run shows the error
 * dialog and OK closes the screen.
 */
package com.pelrara.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.Spinner;
import android.widget.TextView;

import com.pelrara.android.shared.Commun;
import com.pelrara.android.tabs.AndroidTabLayoutActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ProfileTest extends ServerTestBase {

	private NameAndEmailActivity firstRun() {
		Application app = RuntimeEnvironment.getApplication();
		// The first-time flag is what the launch screen passes; it selects the first-run mode
		// these tests rely on.
		Intent intent = new Intent(app, NameAndEmailActivity.class).putExtra(Commun.FIRST_TIME_SAVING_BASIC_INFOS, true);
		return Robolectric.buildActivity(NameAndEmailActivity.class, intent).setup().get();
	}

	@Test
	public void firstRunFillsCountriesThenCitiesValidatesAndSavesThenOpensTheTabs() {
		NameAndEmailActivity profile = firstRun();
		Spinner countries = (Spinner) profile.findViewById(R.id.nameandemailcountry);
		Spinner cities = (Spinner) profile.findViewById(R.id.nameandemailcity);
		// Waits for the country request to finish; 4 is the number of entries the seeded data
		// gives this spinner.
		waitUntil(() -> countries.getCount() == 4);

		profile.findViewById(R.id.nameandemailsave).performClick();
		assertEquals(string(R.string.chooseYourCountry), dialogMessage());

		// select waits until background requests have settled, so the cities request this choice
		// triggers has been answered before the count is checked.
		select(countries, "Cameroon");
		waitUntil(() -> cities.getCount() == 3);
		profile.findViewById(R.id.nameandemailsave).performClick();
		assertEquals(string(R.string.chooseYourCity), dialogMessage());

		select(cities, "Douala");
		profile.findViewById(R.id.nameandemailsave).performClick();
		assertEquals(string(R.string.nameErr), dialogMessage());

		((TextView) profile.findViewById(R.id.nameandemailname)).setText("Ada");
		((TextView) profile.findViewById(R.id.nameandemailemail)).setText("ada@mail");
		// The name now passes, and an email without a dot in its domain fails the next check.
		profile.findViewById(R.id.nameandemailsave).performClick();
		assertEquals(string(R.string.emailErr), dialogMessage());

		((TextView) profile.findViewById(R.id.nameandemailemail)).setText("ada@mail.example");
		profile.findViewById(R.id.nameandemailsave).performClick();
		// The seeded country and city are saved as ids 1 and 101, with the city's text saved
		// alongside them.
		assertEquals(1, Commun.getCountry(profile));
		assertEquals(101, Commun.getCity(profile));
		assertEquals("Douala", Commun.getCityText(profile));
		assertEquals("ada@mail.example", Commun.getEmail(profile));
		assertEquals(AndroidTabLayoutActivity.class.getName(),
				shadowOf(profile).getNextStartedActivity().getComponent().getClassName());
		assertTrue(profile.isFinishing());
	}

	@Test
	public void withoutConnectionTheFirstRunShowsTheErrorAndOkCloses() {
		Application app = RuntimeEnvironment.getApplication();
		// With no active network, the first-run country request cannot succeed.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		NameAndEmailActivity profile = firstRun();
		waitUntil(() -> string(R.string.somWentWrong).equals(dialogMessage()));
		clickDialogButton(DialogInterface.BUTTON_POSITIVE);
		assertTrue(profile.isFinishing());
	}
}
