/*
 * Checks the two paths MainActivity can take at launch. On a first launch with the phone-state
 * permission, it stores the line number, creates the cache folder with a .nomedia file and records
 * that the splash was shown. Only after five seconds of looper time does it start
 * NameAndEmailActivity with the first-time flag and finish itself. When the splash flag and a name
 * are already saved, it goes to the tabs screen instead.
 */
package com.pelrara.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import org.robolectric.RuntimeEnvironment;

import com.pelrara.android.shared.Commun;
import com.pelrara.android.tabs.AndroidTabLayoutActivity;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

	@Test
	public void firstLaunchMakesFoldersWaitsFiveSecondsThenOpensTheProfile() {
		Application app = RuntimeEnvironment.getApplication();
		// Without this permission the line number could not be read, so the stored number would
		// not match.
		shadowOf(app).grantPermissions(android.Manifest.permission.READ_PHONE_STATE);
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number("+237699000001");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals("+237699000001", Commun.getPhoneNumber(app));

		assertTrue(new File(Environment.getExternalStorageDirectory(), "pelrara/cache/.nomedia").exists());
		assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("alreadyShowedSplash", false));
		// 4.9 s of simulated time is still short of the five-second delay, so no activity has
		// started yet.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4900));
		assertNull(shadowOf(main).getNextStartedActivity());

		// Another 0.2 s brings the clock to 5.1 s, past the delay, so the profile screen is now
		// started.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(NameAndEmailActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(next.getBooleanExtra(Commun.FIRST_TIME_SAVING_BASIC_INFOS, false));
		assertTrue(main.isFinishing());
	}

	@Test
	public void laterLaunchWithASavedNameGoesStraightToTheTabs() {
		Application app = RuntimeEnvironment.getApplication();
		// commit() writes at once, so the flag is in place before the activity reads it.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("alreadyShowedSplash", true).commit();
		Commun.setName(app, "Ada");

		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Runs the work posted to the main looper so that the start of the tabs is recorded.
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(AndroidTabLayoutActivity.class.getName(),
				shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}
}
