package com.zendalor.orochi.app.uc;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}
