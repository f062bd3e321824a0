package com.norreria.iAlert;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.norreria.iAlert";
    public static final String BUILD_TYPE = "release";
    public static final String VERSION_NAME = "3.0.45";
    public static final int VERSION_CODE = 118;
    public static final long TIMESTAMP = 1771668086726L;
}
