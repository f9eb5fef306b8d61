package com.norlero.connect.data;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.norlero.connect.data";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "harrierapps";
  public static final int VERSION_CODE = 8;
  public static final String VERSION_NAME = "1.3.0";
  public static final String API_URL = "https://connect-apps.example/api.php";
}
