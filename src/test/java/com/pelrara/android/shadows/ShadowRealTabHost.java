package com.pelrara.android.shadows;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/** Host-side only: replaces Robolectric's TabHost shadow so the real addTab starts each tab. */
@Implements(TabHost.class)
public class ShadowRealTabHost extends ShadowViewGroup {
}
