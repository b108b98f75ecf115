package com.eldevan.guard.common;

public final class BuildConfig {
    public static final String BUILD_TYPE = "debug";
    public static final String LIBRARY_PACKAGE_NAME = "com.eldevan.guard.common";
    public static final String SERVER_URL = "https://api.example";
    public static final boolean DEBUG = Boolean.parseBoolean("true");
}
