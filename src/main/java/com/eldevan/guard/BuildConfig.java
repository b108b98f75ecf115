package com.eldevan.guard;

/**
 * Auto-generated build-time values.
 */
public final class BuildConfig {
    public static final String APPLICATION_ID = "com.eldevan.guard";
    public static final String BUILD_TYPE = "debug";
    public static final int VERSION_CODE = 1;
    public static final String VERSION_NAME = "0.2.0";
    public static final boolean DEBUG = Boolean.parseBoolean("true");
}
