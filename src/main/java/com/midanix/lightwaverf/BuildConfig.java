package com.midanix.lightwaverf;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
