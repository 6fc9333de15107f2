package com.pelrara.android.shadows;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;

/** Host-side only: lets the real TabSpec.setContent(Intent) run. */
@Implements(TabHost.TabSpec.class)
public class ShadowRealTabSpec {
}
