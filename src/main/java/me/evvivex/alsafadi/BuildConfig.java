package me.evvivex.alsafadi;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("false");
    public static final String APPLICATION_ID = "me.evvivex.alsafadi";
    public static final String BUILD_TYPE = "release";
    public static final String VERSION_NAME = "3.4.0";
    public static final int VERSION_CODE = 4;
}
