package com.pelrara.android;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
