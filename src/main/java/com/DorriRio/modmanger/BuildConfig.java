package com.DorriRio.modmanger;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}
