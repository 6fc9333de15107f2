package com.pelrara.android;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.widget.Spinner;
import android.widget.TextView;

import com.pelrara.android.shared.Commun;
import com.pelrara.android.tabs.AndroidTabLayoutActivity;
import com.pelrara.stubs.ReplacementServer;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Starts the server replacement once for the run and gives every test its seeded state. */
public abstract class ServerTestBase {
	protected ReplacementServer server;

	@Before
	public void startServer() throws Exception {
		server = ReplacementServer.start();
		server.reset();
		// The folders MainActivity makes at every launch
		new File(Environment.getExternalStorageDirectory(), "pelrara/cache").mkdirs();
	}

	/**
	 * Runs the main looper, its clock going on with the real time, while requests go on in the
	 * background, until the condition holds.
	 */
	public static void waitUntil(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 15000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			if (condition.getAsBoolean())
				return;
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		fail("timed out, dialog: " + dialogMessage());
	}

	/** Stores this device as registered with the push service and the server under that id. */
	public static void registerAs(String deviceID) {
		Context app = RuntimeEnvironment.getApplication();
		Commun.storeRegistrationId(Commun.getGCMPreferences(app), app, "reg-" + deviceID, deviceID);
	}

	/** Starts the tabs as the app does, and waits until the version check has placed them. */
	public static AndroidTabLayoutActivity startTabs() {
		AndroidTabLayoutActivity tabs = Robolectric.buildActivity(AndroidTabLayoutActivity.class).setup()
				.windowFocusChanged(true).get();
		waitUntil(() -> tabs.getTabHost().getTabWidget().getTabCount() == 4);
		return tabs;
	}

	/** The next activity the app started, anywhere. */
	public static Intent nextStarted() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/** Selects the spinner's entry that reads as given. */
	public static void select(Spinner spinner, String entry) {
		for (int i = 0; i < spinner.getCount(); i++)
			if (entry.equals(spinner.getItemAtPosition(i))) {
				spinner.setSelection(i);
				long settled = System.currentTimeMillis() + 150;
				waitUntil(() -> System.currentTimeMillis() > settled && requestsDone());
				return;
			}
		fail(entry + " not in the spinner");
	}

	/**
	 * True once no request runs in the background and the main looper has handled what they
	 * posted, so a screen that asked for the same data twice has both answers.
	 */
	public static boolean requestsDone() {
		ThreadPoolExecutor requests = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		if (requests.getActiveCount() != 0 || !requests.getQueue().isEmpty())
			return false;
		shadowOf(Looper.getMainLooper()).idle();
		return true;
	}

	public static String string(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	/** Clicks a button of the newest alert dialog and runs what it starts. */
	public static void clickDialogButton(int which) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The message of the newest alert dialog, or null when none is showing. */
	public static String dialogMessage() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		if (dialog == null || !dialog.isShowing())
			return null;
		TextView message = (TextView) dialog.findViewById(android.R.id.message);
		return message == null ? null : message.getText().toString();
	}
}
