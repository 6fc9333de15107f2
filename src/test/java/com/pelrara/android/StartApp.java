/*
 * A loop takes each intent the app starts from the application shadow. If the intent's component
 * is in the app package, the loop builds that activity; otherwise it logs the intent as outside
 * the app. Between steps it advances the looper together with real time so that timers and
 * background requests both finish, and then prints the newest screen. Printing walks the decor
 * view recursively and lists visible views that have an id or text, each spinner's items, and the
 * newest dialog if it is showing.
 */
package com.pelrara.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.pelrara.stubs.ReplacementServer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the app, not a test: `mvn -q test -Dtest=StartApp`. Robolectric stands in for the device;
 * the server replacement answers. It launches the manifest's LAUNCHER activity, runs the main
 * looper for -Dpelrara.seconds (default 10), launches each activity the app starts as a device
 * would, and prints what each screen shows once it has settled.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void run() throws Exception {
		ReplacementServer.start();
		Application app = RuntimeEnvironment.getApplication();
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// The deadline is the pelrara.seconds property in seconds times 1000, so the default of 10
		// gives 10000 ms from now.
		long end = System.currentTimeMillis() + 1000L * Long.getLong("pelrara.seconds", 10);
		List<Activity> shown = new ArrayList<Activity>();
		// An intent still waiting keeps the loop going, but the check at the bottom breaks out
		// once the deadline has passed.
		while (intent != null || System.currentTimeMillis() < end) {
			if (intent != null && intent.getComponent() != null
					&& intent.getComponent().getPackageName().equals(app.getPackageName())) {
				Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
				shown.add(Robolectric.buildActivity(screen, intent).setup().get());
				// 1.5 s of looper and real time lets the new screen's timers and requests finish
				// before it is printed.
				run(1500);
				print(shown.get(shown.size() - 1));
			} else if (intent != null)
				System.out.println("== outside the app: " + intent);
			run(100);
			// Each started intent is handed out once; null means none is waiting, and the loop
			// then idles in 100 ms steps until the deadline.
			intent = shadowOf(app).getNextStartedActivity();
			if (System.currentTimeMillis() >= end)
				break;
		}
		System.out.println("== after " + Long.getLong("pelrara.seconds", 10) + " s:");
		print(shown.get(shown.size() - 1));
	}

	/** Lets the clock and the real time go on together, so timers and requests both complete. */
	private static void run(long millis) throws InterruptedException {
		// Steps of 50 ms, so run(1500) makes 30 rounds of looper time and sleep.
		for (long spent = 0; spent < millis; spent += 50) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(50);
		}
	}

	private static void print(Activity activity) {
		System.out.println("== " + activity.getClass().getName() + (activity.isFinishing() ? " (finished)" : ""));
		// The action bar line is printed only for SherlockActivity screens whose bar exists and is
		// showing.
		if (activity instanceof SherlockActivity && ((SherlockActivity) activity).getSupportActionBar() != null
				&& ((SherlockActivity) activity).getSupportActionBar().isShowing())
			System.out.println("   action bar: " + ((SherlockActivity) activity).getSupportActionBar().getTitle() + " | "
					+ ((SherlockActivity) activity).getSupportActionBar().getSubtitle());
		print(activity.getWindow().getDecorView(), "   ");
		// The newest dialog from any source is printed, but only while it is still showing.
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			System.out.println("   dialog:");
			print(dialog.getWindow().getDecorView(), "     ");
		}
	}

	private static void print(View view, String indent) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		// Only positive ids are resolved to their resource entry names; other views get no id.
		String id = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : "";
		String text = "";
		if (view instanceof TextView)
			text = "\"" + ((TextView) view).getText() + "\""
					+ (((TextView) view).getHint() != null ? " hint \"" + ((TextView) view).getHint() + "\"" : "");
		if (view instanceof Spinner) {
			AdapterView<?> spinner = (AdapterView<?>) view;
			List<Object> items = new ArrayList<Object>();
			// The loop condition rechecks the adapter, so a spinner without one lists no items.
			for (int i = 0; spinner.getAdapter() != null && i < spinner.getAdapter().getCount(); i++)
				items.add(spinner.getAdapter().getItem(i));
			text = "selected \"" + spinner.getSelectedItem() + "\" of " + items;
		}
		// A view with neither id nor text is not printed, and its children keep the same indent,
		// so plain wrapper layouts add no nesting.
		if (!id.isEmpty() || !text.isEmpty())
			System.out.println(indent + view.getClass().getSimpleName() + (id.isEmpty() ? "" : " #" + id) + " " + text);
		// A spinner's children are not walked because its items are already listed above.
		if (view instanceof ViewGroup && !(view instanceof Spinner))
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i), indent + (id.isEmpty() && text.isEmpty() ? "" : "  "));
	}
}
