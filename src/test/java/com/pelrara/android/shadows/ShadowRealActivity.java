package com.pelrara.android.shadows;

import android.app.Activity;
import android.view.View;
import android.view.Window;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

/**
 * Host-side only: as on a device, a tab child's getParent() gives the real mParent, and
 * getCurrentFocus() the focused view of the activity's window.
 */
@Implements(Activity.class)
public class ShadowRealActivity extends ShadowActivity {
	@RealObject
	private Activity realActivity;

	@Implementation
	@Override
	protected Activity getParent() {
		Activity parent = super.getParent();
		return parent != null ? parent : (Activity) ReflectionHelpers.getField(realActivity, "mParent");
	}

	@Implementation
	@Override
	protected View getCurrentFocus() {
		Window window = realActivity.getWindow();
		return window == null ? null : window.getCurrentFocus();
	}
}
