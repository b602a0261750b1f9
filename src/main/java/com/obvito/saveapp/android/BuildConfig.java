package com.obvito.saveapp.android;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.obvito.saveapp.android";
    public static final String BUILD_TYPE = "release";
    public static final String VERSION_NAME = "13.3.2021";
    public static final int VERSION_CODE = 1703089;
}
