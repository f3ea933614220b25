package com.fm1039.taxi.passenger;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
