package com.dravira.ecalendar;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final Boolean TEST = false;
    public static final Boolean IS_GOOGLE = true;
    public static final String VERSION_NAME = "3.2.0";
    public static final String APPLICATION_ID = "com.dravira.ecalendar";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "googlePlay";
    public static final int VERSION_CODE = 10;
    public static final String KEY = "YOUR_KEY_HERE";
    public static final String IV = "YOUR_IV_HERE";
}
