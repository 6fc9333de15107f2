/*
 * Smoke tests for the static screens and for resources. They check the URL the privacy policy web
 * view loads and the intent each of the four social buttons starts. A reflective pass over R then
 * inflates every app layout and loads every app drawable, so a broken resource fails under its own
 * name.
 */
package com.pelrara.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.BitmapFactory;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PagesTest {

	@Test
	public void privacyPolicyLoadsTheEnglishPolicy() {
		PrivacyPolicyActivity policy = Robolectric.buildActivity(PrivacyPolicyActivity.class).setup().get();
		WebView page = (WebView) policy.findViewById(R.id.privacypolicy_webview);
		// The English policy is expected because the test runs under an English default locale.
		assertEquals("http://www.app-docs.example/pelrara/Legal/privacy_policy_en.txt", shadowOf(page).getLastLoadedUrl());
	}

	@Test
	public void socialButtonsOpenTheirPages() {
		SocialMediaActivity social = Robolectric.buildActivity(SocialMediaActivity.class).setup().get();
		// The first child of the content frame is the layout root, and its first child is the
		// column whose buttons follow the order of pages.
		ViewGroup buttons = (ViewGroup) ((ViewGroup) social.findViewById(android.R.id.content)).getChildAt(0);
		ViewGroup column = (ViewGroup) buttons.getChildAt(0);
		String[] pages = { "https://www.facebook.com/exampleapp", "https://twitter.com/exampleapp",
				"http://www.youtube.com/user/exampleapp/videos", "http://blog.exampleapp.example/" };
		for (int i = 0; i < pages.length; i++) {
			column.getChildAt(i).performClick();
			// getNextStartedActivity removes the intent it returns, so each pass reads the intent
			// from this click.
			assertEquals(pages[i], shadowOf(social).getNextStartedActivity().getDataString());
		}
	}

	@Test
	public void everyLayoutInflatesAndEveryDrawableLoads() throws Exception {
		LayoutInflater inflater = LayoutInflater.from(new ContextThemeWrapper(RuntimeEnvironment.getApplication(),
				R.style.Theme_Sherlock_Light));
		// Each field of R.layout holds a resource id, and layouts prefixed abs__ or sherlock_ are
		// skipped. The theme wrapper supplies the attributes the layouts use, and inflating into a
		// throwaway parent with attachToRoot false resolves layout params without attaching the
		// view.
		for (Field layout : R.layout.class.getFields())
			if (!layout.getName().startsWith("abs__") && !layout.getName().startsWith("sherlock_"))
				inflater.inflate(layout.getInt(null), new FrameLayout(RuntimeEnvironment.getApplication()), false);
		// abs__ drawables are skipped. Names starting with rounded are only loaded through
		// getDrawable, which throws if loading fails. Every other drawable must decode to a
		// bitmap, with its name as the assertion message.
		for (Field drawable : R.drawable.class.getFields())
			if (drawable.getName().startsWith("abs__"))
				continue;
			else if (!drawable.getName().startsWith("rounded"))
				assertEquals(drawable.getName(), true,
						BitmapFactory.decodeResource(RuntimeEnvironment.getApplication().getResources(), drawable.getInt(null)) != null);
			else
				RuntimeEnvironment.getApplication().getResources().getDrawable(drawable.getInt(null));
	}
}
