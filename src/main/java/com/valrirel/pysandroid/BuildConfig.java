package com.valrirel.pysandroid;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.valrirel.pysandroid";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 52;
  public static final String VERSION_NAME = "2.0.32";
  public static final String BASE_SERVER = "https://server.example";
  public static final String ROLLBAR_ENV = "Android_Production";
}
