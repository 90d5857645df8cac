package com.calterel.android.meteoneve;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
