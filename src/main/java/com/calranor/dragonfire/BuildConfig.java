package com.calranor.dragonfire;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("false");
    public static final String APPLICATION_ID = "com.calranor.dragonfire";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 257;
    public static final String VERSION_NAME = "5.4.2";
}
