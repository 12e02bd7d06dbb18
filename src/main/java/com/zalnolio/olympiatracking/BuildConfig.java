package com.zalnolio.olympiatracking;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.zalnolio.olympiatracking";
    public static final String BUILD_TYPE = "release";
    public static final String PROTOCOL_VERSION = "OlympiaTracking-Android-20200629";
    public static final int VERSION_CODE = 1005012;
    public static final String VERSION_NAME = "1.5.1-2";
}
