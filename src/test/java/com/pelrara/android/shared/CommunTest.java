/*
 * Checks Commun's formatting helpers and request builders on plain inputs. Ages read as whole
 * units cut down, prices are grouped by threes, and times of today read on a 12-hour clock. Every
 * request JSON carries a time and a queryID whose decryption is that time.
 */
package com.pelrara.android.shared;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Application;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CommunTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void agesPricesAndTimesReadAsShown() {
		// Cut-down units: 90 s gives 1 minute, 29 days 4 weeks, 364 days 12 months, 400 days 1
		// year.
		assertEquals("59 seconds ago", Commun.returnDate(59, app));
		assertEquals("1 minutes ago", Commun.returnDate(90, app));
		assertEquals("6 days ago", Commun.returnDate(6 * 86400 + 5, app));
		assertEquals("4 weeks ago", Commun.returnDate(29 * 86400, app));
		assertEquals("12 months ago", Commun.returnDate(364 * 86400, app));
		assertEquals("1 years ago", Commun.returnDate(400 * 86400, app));

		// 1234567 is grouped by spaces into 1 234 567 and suffixed US $.
		assertEquals("1 234 567 US $", Commun.priceFormat(Commun.GOT_PRICE, 1234567, 5000, app));
		assertEquals("123 456", Commun.valueCurrency(123456, 42));
		// The second argument picks the suffix: 42 adds none, 3000 adds Cedis.
		assertEquals("950 Cedis", Commun.valueCurrency(950, 3000));
		assertEquals("Exchange", Commun.priceFormat(Commun.TROC, 0, 0, app));
		// An unknown price type 9 gives null.
		assertNull(Commun.priceFormat(9, 0, 0, app));

		String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
		// A time of today reads as 12-hour clock time; midnight plus 5 minutes is 12:05 AM.
		assertEquals("2:07 PM", Commun.getTime(today, today + " 14:07:30"));
		assertEquals("12:05 AM", Commun.getTime(today, today + " 00:05:00"));
		// Any other day is shown as its date alone.
		assertEquals("2020-01-01", Commun.getTime(today, "2020-01-01 14:07:30"));
		assertEquals(" a b", Commun.removeRetourChariot("a\nb"));
	}

	@Test
	public void requestsCarryTheirFieldsTimeAndQueryID() throws Exception {
		Locale saved = Locale.getDefault();
		// The default locale is restored in finally so later tests keep theirs; Canada French
		// sends only the language code fr.
		Locale.setDefault(Locale.CANADA_FRENCH);
		try {
			assertEquals("fr", Commun.createCountriesJSONObject().getString("lang"));
		} finally {
			Locale.setDefault(saved);
		}
		JSONObject post = Commun.createPostRequestJSONObject(Commun.DEFAULT_USER, 1, 11, 1, 101, Commun.TROC, "", 1000,
				"a@b.example", "Title", "Details", "", 0, "900");
		// A TROC offer is sent with price 0.
		assertEquals(0, post.getInt("price"));
		assertEquals("postOffer", post.getString("action"));
		// The address sent is one of this machine's own
		assertNotNull(NetworkInterface.getByInetAddress(InetAddress.getByName(post.optString("ip", null))));
		assertEquals("1.2--4", Commun.createValidateVersionJSONObject("1.2", "900", "Ada", "a@b.example").getString("versionAndPlatform"));

		JSONObject sent = Commun.addAdditionalInfos(Commun.createPingJSONObject());
		// The queryID must decrypt to the request's own time field.
		assertEquals(sent.getString("time"), Crypto.realDecrypt(sent.getString("queryID")));
		assertEquals(sent.toString(), Crypto.realDecrypt(Crypto.realEncrypt(sent.toString())));
	}

	@Test
	public void pingToKeepAliveOnlyLooksTheServerUp() throws Exception {
		// The timeout makes a ping that never returns fail the test rather than hang it.
		assertNull(new PingToKeepAlive().execute().get(10, TimeUnit.SECONDS));
	}
}
